/*
 * Filters the items list by one of several predicates chosen by the mode parameter, testing each
 * item on its own and keeping the survivors in their original order. Map-based modes read the
 * value stored under the key parameter. Comparison values come from the expected, min and max
 * ports first, and from parameters of the same names second.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * List filter by bool list or map predicate.
 *
 * Notes:
 * - `MAP_KEY_BOOLEAN_TRUE`：按 `key` 取布尔值并输出为真的项。
 * - `MAP_KEY_EQUALS`：按 `key` 比较 `expected`，相等才输出。
 * - `MAP_KEY_IN_RANGE`：按 `key` 检查是否落在 `min` 到 `max` 范围内；未提供的边界视为开放。
 * - `MAP_KEY_GREATER_OR_EQUAL`：按 `key` 检查值是否 `>= expected`，未提供 `expected` 时使用 `min`。
 * - `BOOLEAN_TRUE`：直接筛选布尔项。
 * - `NOT_NULL`：过滤空值。
 * Performance:
 * - Pure Ready-stage list transform; the cost is O(n) in the incoming list size.
 */
open class ListFilterNode : NodeInstance() {
    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition(name = "items", dataType = DataType.ANY, false),
            PortDefinition(name = "expected", dataType = DataType.ANY, false),
            PortDefinition(name = "min", dataType = DataType.ANY, false),
            PortDefinition(name = "max", dataType = DataType.ANY, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition(name = "items", dataType = DataType.ANY, false)
        )
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val items = UpdateNodeSupport.asList(getInputOrNull("items"))
        // The mode is upper-cased, so "not_null" also works; an unknown mode behaves like
        // MAP_KEY_BOOLEAN_TRUE.
        val mode = getStringParameter("mode", "MAP_KEY_BOOLEAN_TRUE", context).uppercase()
        val key = getStringParameter("key", "", context)
        // A port value takes precedence over the parameter of the same name.
        val expected = UpdateNodeSupport.readAny(getInputOrNull("expected")) ?: getParameter("expected", context)
        val minimum = UpdateNodeSupport.readAny(getInputOrNull("min")) ?: getParameter("min", context)
        val maximum = UpdateNodeSupport.readAny(getInputOrNull("max")) ?: getParameter("max", context)
        val filtered = items.filter { item ->
            when (mode) {
                "NOT_NULL" -> item != null
                "BOOLEAN_TRUE" -> UpdateNodeSupport.coerceBoolean(item)
                "MAP_KEY_EQUALS" -> {
                    // A non-map item reads as null, and a comparison that yields null never counts
                    // as equal.
                    val value = (item as? Map<*, *>)?.get(key)
                    UpdateNodeSupport.compareValues(value, expected) == 0
                }
                "MAP_KEY_IN_RANGE" -> {
                    val value = (item as? Map<*, *>)?.get(key)
                    // An incomparable value fails whichever bound is set, while a missing bound
                    // always passes.
                    val minimumOk = minimum == null || (UpdateNodeSupport.compareValues(value, minimum) ?: -1) >= 0
                    val maximumOk = maximum == null || (UpdateNodeSupport.compareValues(value, maximum) ?: 1) <= 0
                    minimumOk && maximumOk
                }
                "MAP_KEY_GREATER_OR_EQUAL" -> {
                    val value = (item as? Map<*, *>)?.get(key)
                    // Compares against expected, or min when expected is absent; a comparison that
                    // yields null fails.
                    val target = expected ?: minimum
                    (UpdateNodeSupport.compareValues(value, target) ?: -1) >= 0
                }
                else -> {
                    val value = (item as? Map<*, *>)?.get(key)
                    UpdateNodeSupport.coerceBoolean(value)
                }
            }
        }
        return NodeOutput.fromAny(filtered)
    }
}
