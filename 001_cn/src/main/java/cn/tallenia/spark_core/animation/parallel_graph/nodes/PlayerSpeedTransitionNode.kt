/*
 * Passes the incoming pose through unchanged. During update evaluation it also sends a movement
 * speed transition request for a player animatable to PlayerMovementSpeedTransitionControl. The
 * last request sent is remembered, so the control is called again only when one of the four input
 * values changes. Activation, deactivation, a non-player animatable or a false enabled input clear
 * that memory, so the next enabled update sends the transition again. Plain evaluation only passes
 * the pose through and never touches speed.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.velvatec.npc.player.PlayerMovementSpeedTransitionControl
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import net.minecraft.world.entity.player.Player

/**
 * 驱动玩家移动速度过渡。
 *
 * 输入：
 * - `inputPose` / `pose`：透传的姿势
 * - `enabled`：布尔
 * - `speed_id`：字符串
 * - `start_multiplier`：数字
 * - `end_multiplier`：数字
 * - `duration_seconds`：数字
 */
class PlayerSpeedTransitionNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    /**
     * Snapshot of the values sent to the control. Data class equality compares all four fields,
     * and the change check relies on that.
     */
    private data class AppliedRequest(
        val speedId: String,
        val startMultiplier: Double,
        val endMultiplier: Double,
        val durationSeconds: Double,
    )

    private var lastApplied: AppliedRequest? = null

    override fun onActivate() {
        lastApplied = null
    }

    override fun onDeactivate() {
        lastApplied = null
    }

    override fun onEvaluate(context: GraphContext): NodeOutput = passThroughPose()

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val output = passThroughPose()
        val player = context.animatable.animatable as? Player
        // Clearing here means that re-enabling with identical inputs starts the transition anew
        // instead of treating it as already applied.
        if (player == null || !inputBool("enabled", context, true)) {
            lastApplied = null
            return output
        }

        val request = AppliedRequest(
            speedId = inputString("speed_id", context, "default"),
            startMultiplier = inputDouble("start_multiplier", context, 0.6),
            endMultiplier = inputDouble("end_multiplier", context, 1.0),
            durationSeconds = inputDouble("duration_seconds", context, 0.3),
        )
        // Example: start 0.6, end 1.0 and duration 0.3 held every frame cause one call; changing
        // duration to 0.5 causes exactly one more.
        if (request != lastApplied) {
            PlayerMovementSpeedTransitionControl.setTransition(
                player = player,
                speedId = request.speedId,
                startMultiplier = request.startMultiplier,
                endMultiplier = request.endMultiplier,
                durationSeconds = request.durationSeconds,
            )
            lastApplied = request
        }
        return output
    }

    private fun passThroughPose(): NodeOutput {
        // inputPose takes precedence over pose. A missing input, or an input without a pose,
        // yields an empty output.
        val input = getInputOrNull("inputPose") ?: getInputOrNull("pose") ?: return NodeOutput.empty()
        val pose = input.pose ?: return NodeOutput.empty()
        return NodeOutput.fromPoseWithRootMotionSource(
            pose = pose,
            rootMotion = input.rootMotion,
            source = input,
        )
    }
}
