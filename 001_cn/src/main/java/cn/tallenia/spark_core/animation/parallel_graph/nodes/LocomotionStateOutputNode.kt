/*
 * During update evaluation, sends a locomotion state command to the command sink, either clearing
 * the state for this source or setting it from a ready LocomotionStateData input or from separate
 * inputs. Plain evaluation only returns false. The boolean output is true only when a state was
 * set.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.LocomotionStateData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class LocomotionStateOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        // Clearing comes first: an explicit clear, or disabled with clear-on-disable, emits
        // ClearLocomotionState for this source.
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearLocomotionState(source))
            return NodeOutput.fromBoolean(false)
        }
        // Disabled without clear-on-disable emits no command at all.
        if (!inputEnabled(context)) {
            return NodeOutput.fromBoolean(false)
        }

        val raw = inputAny("state", context)
        // A state input of any other type, or none, is ignored, and the state is built from the
        // separate ports; an empty path becomes null.
        val stateData = raw as? LocomotionStateData ?: LocomotionStateData(
            active = inputBool("active", context),
            phase = inputString("phase", context),
            progress = unitFloat(inputFloat("progress", context)),
            path = inputPath("path", context).takeIf { it.points.isNotEmpty() },
            reason = inputString("reason", context),
            source = source,
            metadata = inputMap("metadata", context),
        )
        // Progress goes through unitFloat again because a ready-made state skips the earlier call,
        // and a blank source is replaced by this node's source input.
        val normalized = stateData.copy(
            progress = unitFloat(stateData.progress),
            source = stateData.source.ifBlank { source },
        )
        updateContext.commandSink.emit(GraphCommand.SetLocomotionState(normalized))
        return NodeOutput.fromBoolean(true)
    }
}
