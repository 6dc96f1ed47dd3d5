/*
 * Turns loosely typed trigger input into an immutable trigger record, and can flatten that record
 * back to an ordered map. fromAny picks a path by runtime type. Maps may wrap the payload under a
 * nested key. fromMap reads each field through alias keys and coerces booleans and longs with
 * fallbacks.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

data class ActiveAnimationTriggerData(
    val triggered: Boolean = false,
    val sequence: Long = 0L,
    val name: String = "",
    val source: String = "",
    val token: String = "",
    val value: Any? = null,
    val tick: Long = Long.MIN_VALUE,
) {
    /**
     * Colon-joined key; a Boolean true input yields "boolean::0:true", since name is empty and
     * sequence is 0.
     */
    val identity: String
        get() = listOf(source, name, sequence.toString(), token).joinToString(":")

    fun toMap(): Map<String, Any?> = linkedMapOf(
        "triggered" to triggered,
        "sequence" to sequence,
        "name" to name,
        "source" to source,
        "token" to token,
        "value" to value,
        "tick" to tick,
        "identity" to identity,
    )

    companion object {
        fun fromAny(raw: Any?): ActiveAnimationTriggerData? {
            return when (raw) {
                is ActiveAnimationTriggerData -> raw
                is Boolean -> ActiveAnimationTriggerData(triggered = raw, source = "boolean", token = raw.toString())
                is Map<*, *> -> {
                    // A nested value that is not a map is ignored, and the outer map is parsed
                    // instead.
                    val nested = raw["trigger"] ?: raw["actionTrigger"] ?: raw["action_trigger"]
                    if (nested is Map<*, *>) fromMap(nested) else fromMap(raw)
                }

                else -> null
            }
        }

        private fun fromMap(raw: Map<*, *>): ActiveAnimationTriggerData {
            // Keys are stringified so non-String keys still match; if two keys stringify alike,
            // the later entry wins.
            val map = raw.entries.associate { it.key.toString() to it.value }
            // Token falls back through token, nonce, id and identity; only a missing identity
            // yields the empty string.
            return ActiveAnimationTriggerData(
                triggered = coerceBoolean(map["triggered"] ?: map["accepted"] ?: map["entered"], default = false),
                sequence = coerceLong(map["sequence"] ?: map["seq"], default = 0L),
                name = map["name"]?.toString().orEmpty(),
                source = map["source"]?.toString().orEmpty(),
                token = map["token"]?.toString()
                    ?: map["nonce"]?.toString()
                    ?: map["id"]?.toString()
                    ?: map["identity"]?.toString().orEmpty(),
                value = map["value"],
                tick = coerceLong(map["tick"] ?: map["physicsTick"] ?: map["physics_tick"], default = Long.MIN_VALUE),
            )
        }

        // A number counts as true only above 0.5, so 1 is true and 0.5 is false; an unrecognized
        // string gives false, not default.
        private fun coerceBoolean(value: Any?, default: Boolean): Boolean = when (value) {
            is Boolean -> value
            is Number -> value.toDouble() > 0.5
            is String -> value.trim().lowercase() in setOf("1", "true", "yes", "on", "accepted", "entered")
            else -> default
        }

        // Fractions truncate toward zero, while a string such as "3.0" fails parsing and returns
        // default.
        private fun coerceLong(value: Any?, default: Long): Long = when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: default
            else -> default
        }
    }
}
