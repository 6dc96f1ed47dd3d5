/*
 * Contract for nodes that take a pre-update command callback, receiving both the graph context and
 * the update context.
 */
package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext

interface PreUpdateCommandNode {
    fun onPreUpdateCommand(context: GraphContext, updateContext: UpdateContext)
}
