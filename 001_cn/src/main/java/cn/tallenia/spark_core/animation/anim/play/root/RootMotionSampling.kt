/*
 * Samples a root motion transform for one bone, from an animation track at a given time or from an
 * already evaluated pose. Bones named rootMotion or motion_root skip the parent chain and only get
 * their X position negated. Other bones are read as a bare local track when no model is given.
 * When a model is given, they are resolved to a global transform through IKSpaceSolver over the
 * bone and its ancestors. Global rotations are returned as Euler angles in a KeyAnimData.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.origin.OBoneAnimation
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.origin.OBone
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.util.math.toEuler
import cn.tallenia.spark_core.util.math.toVec3
import net.minecraft.world.phys.Vec3

/**
 * Root motion 采样辅助函数。
 */
object RootMotionSampling {

    /**
     * 从动画轨道中采样 root motion 变换。
     *
     * 规则：
     * - `rootMotion` / `motion_root` 视为专用根运动轨道，直接按约定方向翻转
     * - 普通骨骼无模型时回退到局部 pose 采样
     * - 有模型时走父链链路空间求值，拿到全局位姿
     */
    fun sampleRootMotionTransform(
        instance: AnimInstance,
        boneName: String,
        time: Float,
        model: OModel?
    ): KeyAnimData? {
        val animation = instance.origin
        // Returns null when the animation has no track for this bone, even if the model has the
        // bone.
        val rootAnimation = animation.bones[boneName] ?: return null
        // The dedicated check runs before the model check, so these bones never go through the
        // parent chain, even when a model exists.
        if (isDedicatedRootMotionBone(boneName)) return sampleDedicatedRootMotionTransform(rootAnimation, instance, time)
        if (model == null) return sampleLocalTransform(rootAnimation, instance, time)

        // Returns null when the model lacks the bone.
        val targetBone = model.getBone(boneName) ?: return null
        val localPose = buildPoseForChain(animation, instance, targetBone, time)
        // A new empty map is passed on each call, so nothing from earlier calls carries into this
        // evaluation. A null global result propagates as null.
        val globalTransform = IKSpaceSolver.computeGlobalTransform(localPose, boneName, model, LinkedHashMap()) ?: return null

        // The global rotation is turned into Euler angles so the result has the same
        // position/rotation/scale vector shape as the local samples.
        val rotEuler = globalTransform.rotation.toEuler()
        return KeyAnimData(
            globalTransform.pivotPosition,
            rotEuler.toVec3(),
            globalTransform.scale
        )
    }

    /**
     * 从已经求值完成的 PoseData 中采样 root motion 变换。
     *
     * 如果姿态在 component space，会先转换到 local space 再解析。
     */
    fun sampleRootMotionTransformFromPose(
        pose: PoseData,
        boneName: String,
        model: OModel?
    ): KeyAnimData? {
        // A component-space pose can only be converted when a model is present. Without one, the
        // pose is used as it is.
        val localPose = if (pose.space == PoseSpace.COMPONENT && model != null) {
            pose.toLocalSpace(model)
        } else {
            pose
        }
        // Without a model there is no hierarchy, so the bone's own entry in the pose is returned
        // directly.
        if (model == null) return localPose.getBoneTransform(boneName)

        val globalTransform = IKSpaceSolver.computeGlobalTransform(localPose, boneName, model, LinkedHashMap()) ?: return null
        val rotEuler = globalTransform.rotation.toEuler()
        return KeyAnimData(
            globalTransform.pivotPosition,
            rotEuler.toVec3(),
            globalTransform.scale
        )
    }

    /**
     * 为指定目标骨骼构建一条最小链路的 pose。
     *
     * 只填充目标骨与其祖先链。
     */
    private fun buildPoseForChain(
        animation: OAnimation,
        instance: AnimInstance,
        bone: OBone,
        time: Float
    ): PoseData {
        // Insertion order runs from the target bone up to the root.
        val boneTransforms = LinkedHashMap<String, KeyAnimData>()
        var current: OBone? = bone
        while (current != null) {
            val boneAnim = animation.bones[current.name]
            // Ancestors with no track in this animation are left out of the pose rather than given
            // a default entry.
            if (boneAnim != null) {
                boneTransforms[current.name] = sampleLocalTransform(boneAnim, instance, time)
            }
            current = current.parent
        }
        return PoseData(boneTransforms = boneTransforms)
    }

    /**
     * 返回动画轨道里的“局部最终位置”。
     *
     * 注意：这不是最终根骨变换，最终变换仍需走父链空间求值。
     */
    internal fun sampleRootMotionTrackPosition(
        instance: AnimInstance,
        boneName: String,
        time: Float
    ): Vec3? {
        val animation = instance.origin
        // This looks the track up through getBoneAnimation rather than indexing the bones map as
        // the other methods do.
        val boneAnim = animation.getBoneAnimation(boneName) ?: return null
        val pos = boneAnim.getAnimPosAt(time, instance)
        val local = Vec3(pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble())
        // Only the dedicated bones get the axis conversion. Ordinary bones return the raw local
        // track position.
        if (isDedicatedRootMotionBone(boneName)) return convertPosePositionToDedicatedRootMotion(local)
        return local
    }

    /**
     * 把动画里的特殊根骨位置转换为 root motion 坐标系。
     */
    internal fun convertPosePositionToDedicatedRootMotion(position: Vec3): Vec3 {
        // Only X is negated: for example, (1, 2, 3) becomes (-1, 2, 3).
        return Vec3(-position.x, position.y, position.z)
    }

    /**
     * 是否为约定好的专用 root motion 骨骼名。
     */
    internal fun isDedicatedRootMotionBone(boneName: String): Boolean {
        return boneName == "rootMotion" || boneName == "motion_root"
    }

    /**
     * 采样专用 root motion 变换。
     *
     * 只对位置的 X 分量取反，统一到运行时约定的 root motion 坐标系。
     */
    private fun sampleDedicatedRootMotionTransform(
        boneAnim: OBoneAnimation,
        instance: AnimInstance,
        time: Float
    ): KeyAnimData {
        // Rotation and scale are only widened to doubles, with no sign change.
        val pos = boneAnim.getAnimPosAt(time, instance)
        val local = Vec3(pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble())
        val rot = boneAnim.getAnimRotAt(time, instance)
        val scale = boneAnim.getAnimScaleAt(time, instance)
        return KeyAnimData(
            convertPosePositionToDedicatedRootMotion(local),
            Vec3(rot.x.toDouble(), rot.y.toDouble(), rot.z.toDouble()),
            Vec3(scale.x.toDouble(), scale.y.toDouble(), scale.z.toDouble())
        )
    }

    /**
     * 采样普通骨骼的局部变换（位置/旋转/缩放）。
     */
    private fun sampleLocalTransform(
        boneAnim: OBoneAnimation,
        instance: AnimInstance,
        time: Float
    ): KeyAnimData {
        // Each channel is sampled at the same time and instance, then widened component by
        // component from float to double.
        val pos = boneAnim.getAnimPosAt(time, instance)
        val rot = boneAnim.getAnimRotAt(time, instance)
        val scale = boneAnim.getAnimScaleAt(time, instance)
        return KeyAnimData(
            Vec3(pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble()),
            Vec3(rot.x.toDouble(), rot.y.toDouble(), rot.z.toDouble()),
            Vec3(scale.x.toDouble(), scale.y.toDouble(), scale.z.toDouble())
        )
    }
}
