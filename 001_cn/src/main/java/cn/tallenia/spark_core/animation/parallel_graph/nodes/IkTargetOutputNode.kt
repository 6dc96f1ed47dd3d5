/*
 * Turns an IK target input into set or clear commands during update evaluation. Plain evaluation
 * sends nothing and returns false. The output is true only when a SetIkTarget command was sent, so
 * downstream nodes can tell whether a target is active.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class IkTargetOutputNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> =
        setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(
        context: GraphContext,
        updateContext: UpdateContext
    ): NodeOutput {
        val source = inputSource(context)
        val target = coerceIkTarget(inputAny("target", context))
        // The "side" input defaults to the target's own side, or to an empty string when there is
        // no target.
        val side = inputString("side", context, target?.side.orEmpty())
        // Clearing is checked before the enabled check. An explicit clear, or a disable with
        // clear-on-disable, sends ClearIkTarget, while a plain disable sends nothing.
        if (
            inputClear(context) ||
            (!inputEnabled(context) && inputClearOnDisable(context))
        ) {
            updateContext.commandSink.emit(
                GraphCommand.ClearIkTarget(
                    side = side,
                    source = source
                )
            )
            return NodeOutput.fromBoolean(false)
        }
        if (!inputEnabled(context)) {
            return NodeOutput.fromBoolean(false)
        }
        if (target == null) {
            // A missing or unusable target clears the side by default, unless "clear_missing" is
            // false.
            if (inputBool("clear_missing", context, true)) {
                updateContext.commandSink.emit(
                    GraphCommand.ClearIkTarget(
                        side = side,
                        source = source
                    )
                )
            }
            return NodeOutput.fromBoolean(false)
        }
        // A blank side or source on the target is filled from this node's inputs, and alpha is
        // passed through unitFloat with a default of 1.0.
        updateContext.commandSink.emit(
            GraphCommand.SetIkTarget(
                target.copy(
                    side = target.side.ifBlank { side },
                    alpha = unitFloat(target.alpha, 1.0f),
                    source = target.source.ifBlank { source }
                )
            )
        )
        return NodeOutput.fromBoolean(true)
    }
}
