/*
 * Lists the comparison operators, each paired with its symbol text.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

/**
 * 比较模式
 */
enum class ComparisonMode(val symbol: String) {
    GREATER_THAN(">"),
    GREATER_OR_EQUAL(">="),
    LESS_THAN("<"),
    LESS_OR_EQUAL("<="),
    EQUAL("==");

    companion object {
        /**
         * Accepts either the symbol or the lowercase snake_case name and returns null for anything
         * else; matching is case-sensitive, so "Equal" or "=" yields null.
         */
        fun fromString(str: String): ComparisonMode? = when (str) {
            ">" -> GREATER_THAN
            ">=" -> GREATER_OR_EQUAL
            "<" -> LESS_THAN
            "<=" -> LESS_OR_EQUAL
            "==" -> EQUAL
            "greater_than" -> GREATER_THAN
            "greater_or_equal" -> GREATER_OR_EQUAL
            "less_than" -> LESS_THAN
            "less_or_equal" -> LESS_OR_EQUAL
            "equal" -> EQUAL
            else -> null
        }
    }
}
