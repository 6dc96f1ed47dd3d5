package cn.velvatec.action.input

/**
 * A route fires on a mapped input tag or on a named action event.
 */
enum class ActionRouteTriggerSource {
    /**
     * INPUT is the fallback for missing or unknown serialized values.
     */
    INPUT,
    EVENT;

    companion object {
        /**
         * Case is ignored; a missing or unknown value reads as INPUT.
         */
        fun fromSerialized(raw: String?): ActionRouteTriggerSource =
            entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: INPUT
    }
}
