/*
 * Turns graph inputs into stride-scale commands sent to the update context's command sink. The
 * node either clears the scale for a scope and source, or sets a scale taken from a ready-made
 * command or built from separate inputs. Plain evaluation emits nothing and returns false. The
 * update pass returns true only when a set command went out.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.StrideScaleCommandData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class StrideScaleOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        val scope = normalizedScope(inputString("scope", context))
        // Clearing comes first, and a disabled node clears only when clear-on-disable is set.
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearStrideScale(scope = scope, source = source))
            return NodeOutput.fromBoolean(false)
        }
        // A disabled node without clear-on-disable emits nothing at all and reports false.
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)

        // A ready-made command wins; otherwise "scale" is read, then "stride_scale" (the output of
        // stride_scale_from_target), then 1.
        val command = inputAny("command", context) as? StrideScaleCommandData ?: StrideScaleCommandData(
            scope = scope,
            scale = inputFloat("scale", context, inputFloat("stride_scale", context, 1f)),
            mode = inputString("mode", context, "manual"),
            source = source,
            priority = inputInt("priority", context, 0),
            reason = inputString("reason", context)
        )
        // Whatever nonNegativeFloat returns, min is capped at 4 and max is held between min and 4,
        // so the coerceIn below always gets a valid range.
        val min = nonNegativeFloat(inputFloat("min_scale", context, 0f), 0f).coerceAtMost(4f)
        val max = nonNegativeFloat(inputFloat("max_scale", context, 4f), 4f).coerceIn(min, 4f)
        // The command's scope is normalized again because a ready-made command may carry any
        // scope. A non-finite scale becomes 1 before clamping, and a blank source falls back to
        // the node's own source.
        updateContext.commandSink.emit(
            GraphCommand.SetStrideScale(
                command.copy(
                    scope = normalizedScope(command.scope),
                    scale = finiteOr(1f, command.scale).coerceIn(min, max),
                    source = command.source.ifBlank { source }
                )
            )
        )
        return NodeOutput.fromBoolean(true)
    }
}
