/*
 * Resolves one winning writer per scope from a list of writer maps and reports the scopes where
 * several active writers compete. Output holds winners by scope, the conflict map and its size.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class SingleWriterResolverNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val writers = inputAnyList("writers", context)
        // Writers without an "active" key count as active.
        val activeWriters = writers.filter { UpdateNodeSupport.coerceBoolean(coerceMap(it)["active"], true) }
        // Writers without a "scope" fall into the node's scope input, or "default".
        val grouped = activeWriters.groupBy { coerceMap(it)["scope"]?.toString() ?: inputString("scope", context, "default") }
        val winners = grouped.mapValues { (_, items) ->
            items.maxWithOrNull(
                compareBy<Any?> { UpdateNodeSupport.coerceInt(coerceMap(it)["priority"], 0) }
                    .thenBy { coerceMap(it)["source"]?.toString().orEmpty() }
            )
        }.filterValues { it != null }
        // Only active writers are counted, so an inactive duplicate causes no conflict.
        val conflicts = grouped.filterValues { it.size > 1 }.mapValues { (_, items) ->
            items.map { coerceMap(it)["source"]?.toString().orEmpty() }
        }
        return NodeOutput.fromAny(
            linkedMapOf(
                "winners" to winners,
                "conflict_count" to conflicts.size,
                "conflicts" to conflicts
            )
        )
    }
}
