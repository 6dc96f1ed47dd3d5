/*
 * Lists six comparison operators, from less-than through not-equal.
 */
package cn.tallenia.spark_core.gas.tasks

enum class AttributeComparison {
    LESS_THAN,
    LESS_OR_EQUAL,
    GREATER_THAN,
    GREATER_OR_EQUAL,
    EQUAL,
    NOT_EQUAL,
}
