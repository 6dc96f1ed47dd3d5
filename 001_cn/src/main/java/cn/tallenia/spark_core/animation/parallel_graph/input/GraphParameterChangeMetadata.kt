/*
 * Keeps three counters per parameter inside the same parameter map: total changes, falsy-to-truthy
 * transitions and truthy-to-falsy transitions. Callers report each write or clear through
 * recordWrite or recordClear, which build counter keys from a fixed prefix and suffix.
 * sourceParameterName maps such a key back to its parameter name.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

/**
 * Runtime-owned parameter write metadata.
 *
 * Sequence keys live under `spark.__runtime.parameter_change.*` and count changes,
 * falsy-to-truthy and truthy-to-falsy transitions of each written parameter.
 */
public object GraphParameterChangeMetadata {
    private const val PREFIX = "spark.__runtime.parameter_change."
    private const val CHANGE_SUFFIX = ".change_seq"
    private const val TRUTHY_SUFFIX = ".truthy_seq"
    private const val FALSY_SUFFIX = ".falsy_seq"

    public fun isMetadataKey(name: String): Boolean = name.startsWith(PREFIX)

    public fun sourceParameterName(metadataKey: String): String? {
        if (!isMetadataKey(metadataKey)) return null
        val body = metadataKey.removePrefix(PREFIX)
        return when {
            body.endsWith(CHANGE_SUFFIX) -> body.removeSuffix(CHANGE_SUFFIX)
            body.endsWith(TRUTHY_SUFFIX) -> body.removeSuffix(TRUTHY_SUFFIX)
            body.endsWith(FALSY_SUFFIX) -> body.removeSuffix(FALSY_SUFFIX)
            else -> null
        }
    }

    public fun changeSequenceKey(name: String): String = PREFIX + name + CHANGE_SUFFIX

    public fun truthySequenceKey(name: String): String = PREFIX + name + TRUTHY_SUFFIX

    public fun falsySequenceKey(name: String): String = PREFIX + name + FALSY_SUFFIX

    public fun sequenceKeys(name: String): List<String> = listOf(
        changeSequenceKey(name),
        truthySequenceKey(name),
        falsySequenceKey(name),
    )

    public inline fun forEachSequenceKey(name: String, action: (String) -> Unit) {
        action(changeSequenceKey(name))
        action(truthySequenceKey(name))
        action(falsySequenceKey(name))
    }

    public fun recordWrite(parameters: MutableMap<String, Any>, name: String, oldValue: Any?, newValue: Any?) {
        // Writes to counter keys are not counted, so incrementing a counter never feeds more
        // counters.
        if (isMetadataKey(name)) return
        // Comparison uses equals, so Int 1 replacing Long 1 counts as a change. Because both
        // values are truthy, it bumps neither transition counter.
        if (oldValue == newValue) return

        increment(parameters, changeSequenceKey(name))

        val oldTruthy = oldValue.isTruthyParameterValue()
        val newTruthy = newValue.isTruthyParameterValue()
        when {
            // Writing true over false gives change_seq 1 and truthy_seq 1. Writing 2 over 1 bumps
            // only change_seq.
            !oldTruthy && newTruthy -> increment(parameters, truthySequenceKey(name))
            oldTruthy && !newTruthy -> increment(parameters, falsySequenceKey(name))
        }
    }

    public fun recordClear(parameters: MutableMap<String, Any>, name: String, oldValue: Any?) {
        // Clearing an absent value records nothing. Otherwise the clear counts as a write to null,
        // which is falsy.
        if (isMetadataKey(name) || oldValue == null) return
        recordWrite(parameters, name, oldValue, null)
    }

    private fun increment(parameters: MutableMap<String, Any>, key: String) {
        // A missing or non-numeric counter restarts at 1.
        parameters[key] = (parameters[key] as? Number)?.toLong()?.plus(1L) ?: 1L
    }

    /**
     * Numbers above 0.5 are truthy, so 0.5 itself is not. Strings are matched against a fixed word
     * list after lowercasing and trimming.
     */
    private fun Any?.isTruthyParameterValue(): Boolean = when (this) {
        null -> false
        is Boolean -> this
        is Number -> toDouble() > 0.5
        is String -> when (lowercase().trim()) {
            "1", "true", "yes", "on", "accepted", "entered" -> true
            else -> false
        }
        else -> false
    }
}
