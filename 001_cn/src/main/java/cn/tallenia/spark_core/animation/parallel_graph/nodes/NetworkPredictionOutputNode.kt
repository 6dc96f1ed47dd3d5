/*
 * During update evaluation, emits a SetPredictionChannel command and returns true. When disabled,
 * or during plain evaluation, it returns false and emits nothing. The payload is either a
 * PredictionChannelData taken from the "channel" input or one built from separate inputs: names,
 * authority (default "server"), preserve flag, timeout, source and reason. Both kinds are
 * normalised the same way before they are sent.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PredictionChannelData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class NetworkPredictionOutputNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    /**
     * Plain evaluation never emits a command, so it always reports false.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)
        val source = inputSource(context)
        // A "channel" value of any other type is ignored, and the payload is built from the
        // individual inputs instead.
        val payload = inputAny("channel", context) as? PredictionChannelData
            ?: PredictionChannelData(
                channelNames = inputAnyList("names", context)
                    .mapNotNull { value -> value?.toString()?.trim()?.takeIf { it.isNotBlank() } },
                authority = inputString("authority", context, "server"),
                preserveLocal = inputBool("preserve_local", context),
                timeoutSeconds = nonNegativeFloat(inputFloat("timeout_seconds", context, 0.0f)),
                source = source,
                reason = inputString("reason", context),
            )
        // The supplied payload may not be normalised, so names are trimmed, blanks dropped and
        // duplicates removed again here. For example, [" a", "a", ""] becomes ["a"]. The timeout
        // is clamped to be non-negative, and a blank source takes the node's source.
        updateContext.commandSink.emit(
            GraphCommand.SetPredictionChannel(
                payload.copy(
                    channelNames = payload.channelNames.map { it.trim() }.filter { it.isNotBlank() }.distinct(),
                    timeoutSeconds = nonNegativeFloat(payload.timeoutSeconds),
                    source = payload.source.ifBlank { source },
                )
            )
        )
        return NodeOutput.fromBoolean(true)
    }
}
