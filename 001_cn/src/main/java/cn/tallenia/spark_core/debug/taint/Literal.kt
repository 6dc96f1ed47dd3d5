/*
 * Closed set of literal value types used in condition expressions.
 */
package cn.tallenia.spark_core.debug.taint

/**
 * 字面量（条件表达式中的值类型）
 */
sealed interface Literal {
    /**
     * All numbers are held as Double.
     */
    data class NumberLiteral(val value: Double) : Literal
    data class BooleanLiteral(val value: Boolean) : Literal
    data class StringLiteral(val value: String) : Literal
    object NullLiteral : Literal
}
