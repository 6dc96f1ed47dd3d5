/*
 * Emits a command that sets or clears a root motion override, but only during the update pass;
 * plain evaluation always outputs false. Clearing is checked first. After that, a disabled node
 * does nothing. A ready-made RootMotionCommandData on "command" is used when present; otherwise
 * one is assembled from the loose inputs. The boolean output is true only when a set command was
 * emitted.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PathData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionCommandData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

import net.minecraft.world.phys.Vec3

class RootMotionOverrideOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    /**
     * Outside the update pass nothing is emitted.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        // A clear is emitted when "clear" is set, or when the node is disabled and
        // clear-on-disable is set. A disabled node without that flag emits nothing.
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearRootMotionOverride(source))
            return NodeOutput.fromBoolean(false)
        }
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)

        // Any value on "command" that is not a RootMotionCommandData falls through to building
        // one. An empty path becomes null, the axis mask defaults to AxisMask(), and vertical
        // ownership and sweep policy default to "host".
        val command = inputAny("command", context) as? RootMotionCommandData ?: run {
            val delta = inputVec3("delta", context)
            val pathData: PathData = inputPath("path", context)
            RootMotionCommandData(
                delta = delta,
                path = pathData.takeIf { it.points.isNotEmpty() },
                axisMask = inputAny("axis_mask", context) as? AxisMask ?: AxisMask(),
                verticalOwnership = inputString("vertical_ownership", context, "host"),
                sweepPolicy = inputString("sweep_policy", context, "host"),
                source = source,
                priority = inputInt("priority", context, 0),
                reason = inputString("reason", context)
            )
        }
        // Ready-made commands are also normalized here. The delta goes through finiteVec3Or with a
        // Vec3.ZERO fallback, and a blank source is replaced by this node's source.
        val payload = command.copy(
            delta = finiteVec3Or(Vec3.ZERO, command.delta),
            source = command.source.ifBlank { source }
        )
        updateContext.commandSink.emit(GraphCommand.SetRootMotionOverride(payload))
        return NodeOutput.fromBoolean(true)
    }
}
