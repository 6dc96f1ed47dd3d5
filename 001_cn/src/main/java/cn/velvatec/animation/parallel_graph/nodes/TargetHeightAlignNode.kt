/*
 * Tilts a pose's body and head bones toward a target pitch from graph parameters, easing one
 * stored angle across evaluations. Each evaluation clamps the target, moves the stored angle a
 * fraction toward it and adds a weighted X rotation per bone; root motion passes through, and
 * deactivation clears the angle.
 */
package cn.velvatec.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationGraphInputParameters
import cn.tallenia.spark_core.animation.parallel_graph.nodes.PrimitiveNode
import net.minecraft.world.phys.Vec3

/**
 * 目标高度对齐节点（dbe_npc:target_height_align）
 *
 * 读取图参数 `targetHeightPitch`（度，目标在上方为负）与 `targetHeightAlignActive`，
 * 把俯仰角夹在 [-max_up_angle_deg, max_down_angle_deg] 内并按 interp_speed 逐帧趋近，
 * 再按 body_weight / head_weight 分配到身体与头部骨骼的 X 轴旋转上。
 * 未激活时俯仰角回到 0，姿态与根运动原样透传。
 */
class TargetHeightAlignNode : PrimitiveNode() {

    /** Smoothed pitch in degrees, in the Minecraft sense: negative looks up. */
    private var currentPitchDeg = 0f

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInputOrNull("inputPose") ?: return NodeOutput.empty()
        val pose = input.pose ?: return NodeOutput.empty()
        // Negative limits become 0, which closes that side of the range instead of flipping it.
        val maxUp = inputFloat("max_up_angle_deg", context, 10f).coerceAtLeast(0f)
        val maxDown = inputFloat("max_down_angle_deg", context, 18f).coerceAtLeast(0f)
        val active = context.getBooleanParameter(AnimationGraphInputParameters.TARGET_HEIGHT_ALIGN_ACTIVE, false)
        val targetPitch = if (active) {
            // A NaN or infinite pitch counts as 0, so it cannot corrupt the stored angle.
            context.getFloatParameter(AnimationGraphInputParameters.TARGET_HEIGHT_PITCH, 0f)
                .takeIf { it.isFinite() }?.coerceIn(-maxUp, maxDown) ?: 0f
        } else {
            0f
        }
        val interpSpeed = inputFloat("interp_speed", context, 0.22f).coerceIn(0f, 1f)
        // With target 18, stored 0 and speed 0.22, the angle goes to 3.96, then to 7.05; speed 0
        // freezes it and speed 1 jumps straight to the target.
        currentPitchDeg += (targetPitch - currentPitchDeg) * interpSpeed
        // Near-zero angles snap to 0 and the pose passes through without bone edits.
        if (kotlin.math.abs(currentPitchDeg) < 1.0e-4f) {
            currentPitchDeg = 0f
            return NodeOutput.fromPoseWithRootMotionSource(pose, input.rootMotion, input)
        }
        // Bone X rotation is the negated Minecraft pitch (as for the head rotation the turn system
        // publishes), in radians.
        val boneDeltaRad = Math.toRadians(-currentPitchDeg.toDouble())
        var aligned = pose
        listOf(
            inputString("body_bone", context, "spine") to inputFloat("body_weight", context, 0.28f),
            inputString("head_bone", context, "head") to inputFloat("head_weight", context, 0.60f),
        ).forEach { (boneName, weight) ->
            if (boneName.isBlank() || weight == 0f) return@forEach
            val transform = aligned.getBoneTransform(boneName) ?: return@forEach
            // The delta adds to the existing rotation; pitch -10 with weight 0.6 adds about 0.105
            // rad to the head's X rotation.
            aligned = aligned.withBoneTransform(
                boneName,
                transform.copy(rotation = transform.rotation.add(Vec3(boneDeltaRad * weight, 0.0, 0.0))),
            )
        }
        return NodeOutput.fromPoseWithRootMotionSource(aligned, input.rootMotion, input)
    }

    override fun onDeactivate() {
        super.onDeactivate()
        // Clears the smoothing so reactivation starts level instead of from the last angle.
        currentPitchDeg = 0f
    }
}
