/*
 * Re-emits an incoming pose with its root motion filtered by per-axis flags, plus a
 * RootMotionConfig built from the node's inputs. The pose comes from "inputPose", or from "pose"
 * if that is not connected. When the resulting config is enabled, the pose goes through
 * RootMotionPoseStripper for the configured root bone. Otherwise the source pose passes through
 * unchanged with zero motion. The input's playback state is attached to the output last.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionMode
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.util.RootMotionPoseStripper

import net.minecraft.world.phys.Vec3

import org.joml.Quaternionf

/**
 * 将 Root Motion 显式应用到位姿数据。
 */
class RootMotionApplyNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // "inputPose" takes precedence over "pose". With neither connected, or below when the
        // output carries no pose, the node yields NodeOutput.empty().
        val inputPose = getInputOrNull("inputPose") ?: getInputOrNull("pose") ?: return NodeOutput.empty()
        // Inputs for which isPrecomposedRootMotionOwned holds are returned as they are, skipping
        // filtering, config building and stripping.
        if (isPrecomposedRootMotionOwned(inputPose)) return inputPose
        val sourcePose = inputPose.pose ?: return NodeOutput.empty()

        val enabled = inputBool("enabled", context, true)
        // Both values are clamped to [0, 1]: 1.5 becomes 1 and -0.2 becomes 0, so "weight <= 0f"
        // below only matches a clamped zero.
        val weight = inputFloat("root_motion_weight", context, 1f).coerceIn(0f, 1f)
        val vanillaMovementRetention = inputFloat("vanilla_movement_retention", context, 1f).coerceIn(0f, 1f)
        // By default X and Z translation are kept, while Y and yaw are dropped unless the graph
        // turns them on.
        val axisMask = AxisMask(
            inputBool("axis_x", context, true),
            inputBool("axis_y", context, false),
            inputBool("axis_z", context, true),
            inputBool("axis_yaw", context, false)
        )

        val sourceRootMotion = inputPose.rootMotion ?: RootMotionData.ZERO
        // Disabled or zero weight gives zero motion with AxisMask.NONE. Otherwise masked axes are
        // zeroed: with the default mask, translation (1, 2, 3) becomes (1, 0, 3) and rotation
        // becomes the identity quaternion. Weight here is fixed at 1 and the source blendWeight is
        // kept; the clamped node weight is carried in the config's blendWeight instead.
        val filteredRootMotion = if (!enabled || weight <= 0f) {
            RootMotionData.ZERO.copy(axisMask = AxisMask.NONE)
        } else {
            val sourceTranslation = sourceRootMotion.translation
            RootMotionData(
                translation = Vec3(
                    if (axisMask.x) sourceTranslation.x else 0.0,
                    if (axisMask.y) sourceTranslation.y else 0.0,
                    if (axisMask.z) sourceTranslation.z else 0.0
                ),
                rotation = if (axisMask.yaw) sourceRootMotion.rotation else Quaternionf(),
                weight = 1f,
                blendWeight = sourceRootMotion.blendWeight,
                axisMask = axisMask
            )
        }
        // A blank root_bone falls back to "root". A NaN, infinite or negative rotation_scale falls
        // back to 1.0, so -2 gives 1.0 while 0.5 stays 0.5. The mode is EVERYTHING only when
        // enabled with a positive weight.
        val runtimeConfig = RootMotionConfig(
            enabled = enabled && weight > 0f,
            rootBoneName = inputString("root_bone", context, "root").ifBlank { "root" },
            axisMask = axisMask,
            blendWeight = weight.toDouble(),
            rotationScale = inputFloat("rotation_scale", context, 1f).takeIf { it.isFinite() && it >= 0f }?.toDouble() ?: 1.0,
            vanillaMovementRetention = vanillaMovementRetention.toDouble(),
            rootMotionMode = if (enabled && weight > 0f) RootMotionMode.EVERYTHING else RootMotionMode.NONE
        )
        // The strip flag is always looked up but only matters when the config is enabled. Yaw is
        // stripped only when the yaw axis is kept in the mask.
        val stripRootMotion = RootMotionPoseStripper.shouldStrip(context, true)
        val pose = if (runtimeConfig.enabled) {
            RootMotionPoseStripper.stripPoseForGraph(
                pose = sourcePose,
                context = context,
                rootBoneName = runtimeConfig.rootBoneName,
                axisMask = axisMask,
                stripEnabled = stripRootMotion,
                stripYaw = axisMask.yaw
            )
        } else sourcePose

        // rootMotionAuthorized always equals runtimeConfig.enabled, so a disabled node passes zero
        // motion that is marked unauthorized.
        return NodeOutput.fromPose(
            pose = pose,
            rootMotion = filteredRootMotion,
            rootMotionAuthorized = runtimeConfig.enabled,
            rootMotionConfig = runtimeConfig
        ).withPlaybackFrom(inputPose)
    }
}
