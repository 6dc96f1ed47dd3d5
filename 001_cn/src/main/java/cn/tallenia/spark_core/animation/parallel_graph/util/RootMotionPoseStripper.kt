/*
 * Removes root motion from a local-space pose by zeroing masked translation axes, and optionally
 * yaw, on a root bone and each of its ancestors. stripPoseForGraph gets the model origin from the
 * graph context and hands off to stripPose. stripPose walks one or two bone chains through
 * stripBoneChain, applying stripTransform or stripYawOnly to each bone that has a transform.
 * shouldStrip reads a graph parameter to supply the default on/off switch.
 */
package cn.tallenia.spark_core.animation.parallel_graph.util

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.model.origin.OBone
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

import net.minecraft.world.phys.Vec3

object RootMotionPoseStripper {

    fun shouldStrip(
        context: GraphContext,
        defaultValue: Boolean = true
    ): Boolean {
        // The first key that is present wins; if both are absent, defaultValue is returned.
        val raw = context.getGraphParameter("strip_root_motion_pose")
            ?: context.getGraphParameter("spark.strip_root_motion_pose")
            ?: return defaultValue
        // For example, 0.7 gives true, 0.5 gives false, " Yes " gives true, and any other type
        // falls back to defaultValue.
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toDouble() > 0.5
            is String -> raw.trim().lowercase() in setOf("1", "true", "yes", "on")
            else -> defaultValue
        }
    }

    fun stripPoseForGraph(
        pose: PoseData,
        context: GraphContext,
        rootBoneName: String,
        axisMask: AxisMask,
        stripEnabled: Boolean = shouldStrip(context),
        stripYaw: Boolean = axisMask.yaw,
        yawRootBoneName: String? = null
    ): PoseData {
        // With no model loaded, the pose is returned unchanged.
        val modelOrigin = context.modelController.model?.origin ?: return pose
        return stripPose(
            pose = pose,
            modelOrigin = modelOrigin,
            rootBoneName = rootBoneName,
            axisMask = axisMask,
            stripEnabled = stripEnabled,
            stripYaw = stripYaw,
            yawRootBoneName = yawRootBoneName
        )
    }

    fun stripPose(
        pose: PoseData,
        modelOrigin: OModel,
        rootBoneName: String,
        axisMask: AxisMask,
        stripEnabled: Boolean,
        stripYaw: Boolean = axisMask.yaw,
        yawRootBoneName: String? = null
    ): PoseData {
        // Only LOCAL-space poses are stripped, and a blank root bone name turns stripping off.
        if (!stripEnabled || pose.space != PoseSpace.LOCAL || rootBoneName.isBlank()) return pose

        var changed = false
        // Edits go into a copy, so the input pose's map is never mutated.
        val strippedTransforms = pose.boneTransforms.toMutableMap()
        val explicitYawRootBoneName = yawRootBoneName?.takeIf { it.isNotBlank() }
        // With an explicit yaw root, yaw comes off that bone's chain instead of the translation
        // chain. For example, stripYaw with yawRootBoneName "spine" clears positions on the root
        // chain and yaw on the spine chain. Bones shared by both chains lose both.
        val stripYawWithTranslationRoot = stripYaw && explicitYawRootBoneName == null

        changed = stripBoneChain(modelOrigin, rootBoneName, strippedTransforms) { transform ->
            stripTransform(transform, axisMask, stripYawWithTranslationRoot)
        } || changed

        if (stripYaw && explicitYawRootBoneName != null) {
            changed = stripBoneChain(modelOrigin, explicitYawRootBoneName, strippedTransforms) { transform ->
                stripYawOnly(transform)
            } || changed
        }

        // When nothing was stripped, the same pose instance is returned.
        return if (changed) pose.copy(boneTransforms = strippedTransforms) else pose
    }

    private fun stripBoneChain(
        modelOrigin: OModel,
        startBoneName: String,
        transforms: MutableMap<String, KeyAnimData>,
        strip: (KeyAnimData) -> KeyAnimData
    ): Boolean {
        var changed = false
        // An unknown start bone changes nothing. Otherwise the walk climbs parents to the top of
        // the hierarchy.
        var currentBone: OBone? = modelOrigin.getBone(startBoneName) ?: return false
        while (currentBone != null) {
            val current = transforms[currentBone.name]
            // Bones without a transform are skipped rather than added.
            if (current != null) {
                transforms[currentBone.name] = strip(current)
                changed = true
            }
            currentBone = currentBone.parent
        }
        return changed
    }

    fun stripTransform(
        transform: KeyAnimData,
        axisMask: AxisMask,
        stripYaw: Boolean = axisMask.yaw
    ): KeyAnimData {
        val position = transform.position
        // Each masked axis is zeroed. For example, a mask with x and z set turns position (1,2,3)
        // into (0,2,0).
        val strippedPosition = Vec3(
            if (axisMask.x) 0.0 else position.x,
            if (axisMask.y) 0.0 else position.y,
            if (axisMask.z) 0.0 else position.z
        )
        val rotation = transform.rotation
        val strippedRotation = if (stripYaw) {
            // Yaw is the y component of rotation here.
            Vec3(rotation.x, 0.0, rotation.z)
        } else {
            rotation
        }

        return KeyAnimData(
            strippedPosition,
            strippedRotation,
            transform.scale
        )
    }

    private fun stripYawOnly(
        transform: KeyAnimData
    ): KeyAnimData {
        val rotation = transform.rotation
        return KeyAnimData(
            transform.position,
            Vec3(rotation.x, 0.0, rotation.z),
            transform.scale
        )
    }

    fun defaultAxisMask(context: GraphContext): AxisMask {
        return context.animController.rootMotionConfig.axisMask
    }
}
