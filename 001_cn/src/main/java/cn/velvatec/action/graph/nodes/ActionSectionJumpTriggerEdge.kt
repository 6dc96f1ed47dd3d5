package cn.velvatec.action.graph.nodes

/**
 * Which change of the trigger input fires a section jump: going high (RISING) or going low (FALLING).
 */
enum class ActionSectionJumpTriggerEdge {
    RISING,
    FALLING;

    companion object {
        /**
         * Case is ignored; an unknown value reads as RISING.
         */
        fun parse(raw: String): ActionSectionJumpTriggerEdge =
            entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) } ?: RISING
    }
}
