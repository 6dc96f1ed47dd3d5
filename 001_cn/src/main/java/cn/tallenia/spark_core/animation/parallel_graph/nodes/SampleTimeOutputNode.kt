/*
 * Emits commands that set or clear a sample time for a scope, only during the update pass; plain
 * evaluation outputs false. Clearing takes priority over setting. A ready-made
 * SampleTimeCommandData on "command" is used as-is; otherwise one is built from the loose inputs.
 * Either way, the command is normalized before it is emitted.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.SampleTimeCommandData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class SampleTimeOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        // The scope is normalized before the clear check so that clear and set commands use the
        // same scope form.
        val scope = normalizedScope(inputString("scope", context))
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearSampleTime(scope, source))
            return NodeOutput.fromBoolean(false)
        }
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)

        // A non-numeric or missing "sample_time" or "phase" input stays null rather than becoming
        // zero.
        val command = inputAny("command", context) as? SampleTimeCommandData ?: run {
            SampleTimeCommandData(
                scope = scope,
                sampleTime = inputAny("sample_time", context)?.let(UpdateNodeSupport::coerceFloat),
                phase = inputAny("phase", context)?.let(UpdateNodeSupport::coerceFloat),
                blendAlpha = unitFloat(inputFloat("blend_alpha", context, 1f), 1f),
                source = source,
                priority = inputInt("priority", context, 0),
                reason = inputString("reason", context)
            )
        }
        // Prebuilt commands are normalized too. sampleTime passes through nonNegativeFloat and is
        // capped at 86400, so 90000 becomes 86400. Phase goes through unitFloat, and blendAlpha
        // goes through unitFloat with a fallback of 1.
        val normalized = command.copy(
            scope = normalizedScope(command.scope),
            sampleTime = command.sampleTime?.let { nonNegativeFloat(it) }?.coerceAtMost(86_400f),
            phase = command.phase?.let { unitFloat(it) },
            blendAlpha = unitFloat(command.blendAlpha, 1f),
            source = command.source.ifBlank { source }
        )
        // A command with neither a sample time nor a phase is dropped, and the node outputs false.
        if (normalized.sampleTime == null && normalized.phase == null) return NodeOutput.fromBoolean(false)
        updateContext.commandSink.emit(GraphCommand.SetSampleTime(normalized))
        return NodeOutput.fromBoolean(true)
    }
}
