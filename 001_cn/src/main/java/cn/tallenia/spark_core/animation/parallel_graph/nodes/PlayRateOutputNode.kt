/*
 * Turns graph inputs into play-rate commands on the update context's sink during update
 * evaluation. A clear request is handled first, a disabled node stops next, and only then is a
 * SetPlayRate built, sanitized and emitted.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PlayRateCommandData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class PlayRateOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    /**
     * Plain evaluation emits nothing and reports false; commands go out only from
     * onUpdateEvaluate.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(
        context: GraphContext,
        updateContext: UpdateContext
    ): NodeOutput {
        val source = inputSource(context)
        val scope = normalizedScope(inputString("scope", context))
        val clear = inputClear(context)

        // An explicit clear wins even when enabled; a disabled node clears only if
        // clear_on_disable is set, and otherwise just returns false below.
        if (clear || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearPlayRate(scope = scope, source = source))
            return NodeOutput.fromBoolean(false)
        }

        if (!inputEnabled(context)) {
            return NodeOutput.fromBoolean(false)
        }

        // A connected command of type PlayRateCommandData is used as is; anything else falls back
        // to one built from the separate inputs.
        val command = inputAny("command", context) as? PlayRateCommandData ?: PlayRateCommandData(
            scope = scope,
            playRate = inputFloat("play_rate", context, 1f),
            min = inputFloat("min", context, 0f),
            max = inputFloat("max", context, 10f),
            source = source,
            priority = inputInt("priority", context, 0),
            reason = inputString("reason", context)
        )
        // min is capped at 10 and max held between min and 10, so min 4 with max 3 gives max 4.
        val min = nonNegativeFloat(command.min, 0f).coerceAtMost(10f)
        val max = nonNegativeFloat(command.max, 10f).coerceIn(min, 10f)
        // A non-finite rate becomes 1 before clamping to [min, max], and a blank source takes the
        // node's source.
        updateContext.commandSink.emit(
            GraphCommand.SetPlayRate(
                command.copy(
                    scope = normalizedScope(command.scope),
                    playRate = finiteOr(1f, command.playRate).coerceIn(min, max),
                    min = min,
                    max = max,
                    source = command.source.ifBlank { source }
                )
            )
        )
        // True means a SetPlayRate was emitted on this update.
        return NodeOutput.fromBoolean(true)
    }
}
