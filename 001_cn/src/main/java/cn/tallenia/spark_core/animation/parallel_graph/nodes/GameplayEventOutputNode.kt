/*
 * On update ticks, emits at most one gameplay event command into the update context's command sink
 * and outputs whether it did. Plain evaluation always outputs false and emits nothing.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.GameplayEventCommandData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class GameplayEventOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // A disabled node or emit=false stops here, so nothing reaches the sink.
        if (!inputEnabled(context) || !inputBool("emit", context, true)) {
            return NodeOutput.fromBoolean(false)
        }

        val source = inputSource(context)
        // A ready-made event on the "event" input wins. Otherwise one is built from tag, payload,
        // prediction (default "server") and reason.
        val event = inputAny("event", context) as? GameplayEventCommandData
            ?: GameplayEventCommandData(
                tag = inputString("tag", context),
                payload = inputMap("payload", context),
                prediction = inputString("prediction", context, "server"),
                source = source,
                reason = inputString("reason", context)
            )
        // Only a blank source is replaced with this node's source. All other event fields are kept
        // unchanged by the copy.
        val normalizedEvent = event.copy(source = event.source.ifBlank { source })
        // An event with a blank tag is dropped without emitting and reports false.
        if (normalizedEvent.tag.isBlank()) {
            return NodeOutput.fromBoolean(false)
        }
        updateContext.commandSink.emit(GraphCommand.EmitGameplayEvent(normalizedEvent))
        return NodeOutput.fromBoolean(true)
    }
}
