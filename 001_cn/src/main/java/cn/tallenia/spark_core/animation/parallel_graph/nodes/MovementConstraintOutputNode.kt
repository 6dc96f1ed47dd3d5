/*
 * Graph node that, on update evaluation, emits a command through the update context's command sink
 * to set or clear a movement constraint. It returns true only when a constraint was set. The
 * constraint either comes whole from the "constraint" input or is assembled from individual
 * inputs, and its step height and source are adjusted before emission.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.MovementConstraintData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class MovementConstraintOutputNode(): PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    /**
     * Plain evaluation has no effect and reports false; the work happens only in onUpdateEvaluate.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        // An explicit clear wins over enabled. Disabling clears the constraint only when
        // clear_on_disable is set; otherwise no command is emitted.
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearMovementConstraint(source))
            return NodeOutput.fromBoolean(false)
        }
        if (!inputEnabled(context)) {
            return NodeOutput.fromBoolean(false)
        }
        // A supplied MovementConstraintData is used as is. Otherwise one is built from the
        // separate inputs, with max_step_height null when that input is absent and priority
        // defaulting to 0.
        val payload = (inputAny("constraint", context) as? MovementConstraintData)
            ?: MovementConstraintData(
                suppressVanillaStepUp = inputBool("suppress_vanilla_step_up", context),
                freezeX = inputBool("freeze_x", context),
                freezeY = inputBool("freeze_y", context),
                freezeZ = inputBool("freeze_z", context),
                customSweep = inputBool("custom_sweep", context),
                maxStepHeight = inputAny("max_step_height", context)?.let { UpdateNodeSupport.coerceDouble(it).nonNegativeDouble() },
                source = source,
                priority = inputInt("priority", context, 0),
                reason = inputString("reason", context),
            )
        // Also runs a supplied payload's max step height through nonNegativeDouble, and replaces a
        // blank source with this node's source input.
        val sanitizedPayload = payload.copy(
            maxStepHeight = payload.maxStepHeight?.nonNegativeDouble(),
            source = payload.source.ifBlank { source }
        )
        updateContext.commandSink.emit(GraphCommand.SetMovementConstraint(sanitizedPayload))
        return NodeOutput.fromBoolean(true)
    }
}
