/*
 * Turns raw notify names into lowercase snake-case keys and builds the event names they are
 * published under. These are a generic name and a per-key-and-phase name, plus a bare per-key name
 * for point phases.
 */
package cn.tallenia.spark_core.animation.anim

object AnimNotifyEventNames {

    const val GENERIC_EVENT: String = "anim.notify"

    @JvmStatic
    fun normalized(rawName: String): String = notifyKey(rawName)

    @JvmStatic
    fun notifyKey(rawName: String): String {
        val out = StringBuilder()
        var previousWasUnderscore = false
        val trimmed = rawName.trim()
        for (index in trimmed.indices) {
            val char = trimmed[index]
            val previous = trimmed.getOrNull(index - 1)
            val next = trimmed.getOrNull(index + 1)
            // Splits camel case before an uppercase letter that follows a letter or digit. It does
            // not split when the previous letter is also uppercase and the next is not lowercase.
            // So "PlayFX sound" gives play_fx_sound and "HTTPServer" gives http_server.
            val shouldSeparateCamel =
                char.isUpperCase() &&
                        previous?.isLetterOrDigit() == true &&
                        !previousWasUnderscore &&
                        (previous?.isUpperCase() != true || next?.isLowerCase() == true)
            if (shouldSeparateCamel && out.isNotEmpty()) {
                out.append('_')
                previousWasUnderscore = true
            }
            when {
                char.isLetterOrDigit() -> {
                    out.append(char.lowercaseChar())
                    previousWasUnderscore = false
                }
                !previousWasUnderscore && out.isNotEmpty() -> {
                    out.append('_')
                    previousWasUnderscore = true
                }
            }
        }
        // Drops the trailing underscore left by trailing separators; a name with no letters or
        // digits becomes notify.
        return out.toString().trim('_').ifBlank { "notify" }
    }

    @JvmStatic
    fun eventNames(rawNotifyKey: String, phase: AnimNotifyPhase): List<String> {
        val normalized = notifyKey(rawNotifyKey)
        val names = mutableListOf(GENERIC_EVENT, "$GENERIC_EVENT.$normalized.${phase.id}")
        if (phase == AnimNotifyPhase.POINT) names.add("$GENERIC_EVENT.$normalized")
        return names
    }

    @JvmStatic
    fun suggestionNames(rawName: String): List<String> {
        val normalized = notifyKey(rawName)
        val descriptor = AnimNotifyCatalog.descriptor(rawName)
        // Names missing from the catalog get both the point and the begin/end forms, but no tick
        // form.
        return when (descriptor?.kind) {
            AnimNotifyKind.STATE -> listOf(
                "$GENERIC_EVENT.$normalized.begin",
                "$GENERIC_EVENT.$normalized.tick",
                "$GENERIC_EVENT.$normalized.end",
            )
            AnimNotifyKind.POINT -> listOf(
                "$GENERIC_EVENT.$normalized",
                "$GENERIC_EVENT.$normalized.point",
            )
            null -> listOf(
                "$GENERIC_EVENT.$normalized",
                "$GENERIC_EVENT.$normalized.point",
                "$GENERIC_EVENT.$normalized.begin",
                "$GENERIC_EVENT.$normalized.end",
            )
        }
    }
}
