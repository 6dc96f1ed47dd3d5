/*
 * Defines the two transition evaluation modes and parses them from case-insensitive text, with
 * aliases.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

/**
 * 过渡评估模式。
 * - PREVIOUS_STATE：描述旧状态输出。
 * - NEXT_STATE：描述新状态输出。
 */
enum class EvaluatorMode {
    PREVIOUS_STATE,
    NEXT_STATE;

    companion object {
        /**
         * The input is lowercased first, so "Source" gives PREVIOUS_STATE; unknown strings throw
         * instead of defaulting.
         */
        fun fromString(str: String): EvaluatorMode = when (str.lowercase()) {
            "previous_state", "previous", "source" -> PREVIOUS_STATE
            "next_state", "next", "destination" -> NEXT_STATE
            else -> throw IllegalArgumentException("Unknown EvaluatorMode '$str', expected 'previous_state' or 'next_state'")
        }
    }
}
