/*
 * Holds a pose as a map from bone name to TRS transform, tagged with the space it is expressed in.
 * Every operation returns a new PoseData and leaves the receiver unchanged: blending, per-bone
 * edits and single-bone overrides. Space conversion walks each bone's parent chain in the given
 * model and looks up the ancestor transforms in this same map. Bones the model does not know pass
 * through unchanged. Blending needs both poses in one space, so callers convert first.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.model.origin.OBone
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import net.minecraft.world.phys.Vec3

/**
 * 姿态数据 - 表示骨骼的 TRS 变换
 *
 * 复用 [KeyAnimData] 存储实际的位移/旋转/缩放数据
 */
data class PoseData(
    /**
     * 姿态空间类型
     */
    val space: PoseSpace = PoseSpace.LOCAL,

    /**
     * 每个骨骼的 TRS 变换数据
     * key: 骨骼名, value: KeyAnimData(pos, rot, scale)
     */
    val boneTransforms: Map<String, KeyAnimData>,

    /**
     * 额外元数据（用于调试和扩展）
     */
    val metadata: Map<String, Any> = emptyMap()
) {
    companion object {
        /**
         * 创建空姿态数据
         */
        fun empty(): PoseData = PoseData(boneTransforms = emptyMap())

        /**
         * 创建 T 姿态数据（用于默认姿态）
         */
        fun tPose(modelOrigin: OModel? = null): PoseData {
            // Without a model the result has no bones and no "type" metadata, so it equals
            // empty().
            if (modelOrigin == null) return PoseData(boneTransforms = emptyMap())

            val tPoseTransforms = mutableMapOf<String, KeyAnimData>()
            // Every bone of the model gets the identity transform: zero position, zero rotation
            // and unit scale.
            modelOrigin.bones.values.forEach { bone ->
                tPoseTransforms[bone.name] = KeyAnimData(
                    position = Vec3.ZERO,
                    rotation = Vec3.ZERO,
                    scale = Vec3(1.0, 1.0, 1.0)
                )
            }

            return PoseData(
                space = PoseSpace.LOCAL,
                boneTransforms = tPoseTransforms,
                metadata = mapOf("type" to "t-pose")
            )
        }
    }

    /**
     * 混合两个姿态
     *
     * @param other 目标姿态
     * @param alpha 混合权重 (0 = this, 1 = other)
     * @return 混合后的姿态
     */
    fun blend(other: PoseData, alpha: Float): PoseData {
        // Throws IllegalArgumentException when the spaces differ, so convert one pose first.
        require(this.space == other.space) {
            "Cannot blend poses in different spaces: ${this.space} vs ${other.space}"
        }

        val blendedTransforms = mutableMapOf<String, KeyAnimData>()

        // 遍历当前骨骼
        boneTransforms.forEach { (boneName, thisTransform) ->
            val otherTransform = other.boneTransforms[boneName]
            if (otherTransform != null) {
                // Alpha goes to lerp as a Double without clamping; for example, 0.25 weights this
                // pose three quarters and other one quarter.
                blendedTransforms[boneName] = thisTransform.lerp(otherTransform, alpha.toDouble())
            } else {
                // 如果 other 没有这个骨骼，使用当前值
                blendedTransforms[boneName] = thisTransform.copy()
            }
        }

        // 添加 other 独有的骨骼
        other.boneTransforms.forEach { (boneName, otherTransform) ->
            if (!blendedTransforms.containsKey(boneName)) {
                // A bone present in only one pose is copied unblended whatever alpha is, so even
                // alpha 1 keeps bones that only this pose has.
                blendedTransforms[boneName] = otherTransform.copy()
            }
        }

        // Metadata from both inputs is dropped, and the result gets the default empty map.
        return PoseData(
            space = this.space,
            boneTransforms = blendedTransforms
        )
    }

    /**
     * 应用修改函数到每个骨骼
     *
     * @param modifier 修改函数，接收骨骼名和当前变换，返回新变换
     * @return 修改后的姿态
     */
    fun applyModifier(modifier: (String, KeyAnimData) -> KeyAnimData): PoseData {
        // mapValues keeps the key set, so the modifier can change transforms but cannot add or
        // remove bones.
        val modifiedTransforms = boneTransforms.mapValues { (boneName, transform) ->
            modifier(boneName, transform)
        }
        return copy(boneTransforms = modifiedTransforms)
    }

    /**
     * 获取指定骨骼的变换
     */
    fun getBoneTransform(boneName: String): KeyAnimData? = boneTransforms[boneName]

    /**
     * 设置指定骨骼的变换
     */
    fun withBoneTransform(boneName: String, transform: KeyAnimData): PoseData {
        // Copies the map so the receiver keeps its old entry; an existing entry for the bone is
        // replaced.
        val newTransforms = boneTransforms.toMutableMap()
        newTransforms[boneName] = transform
        return copy(boneTransforms = newTransforms)
    }

    /**
     * 深拷贝
     */
    fun deepCopy(): PoseData {
        // Unlike the data-class copy(), which shares the KeyAnimData instances, each transform is
        // copied as well.
        val copiedTransforms = boneTransforms.mapValues { (_, transform) ->
            transform.copy()
        }
        return PoseData(
            space = space,
            boneTransforms = copiedTransforms,
            metadata = metadata.toMap()
        )
    }

    /**
     * 转换为组件空间（相对于根骨骼）
     *
     * @param modelOrigin 模型原始数据
     * @return 组件空间姿态
     */
    fun toComponentSpace(modelOrigin: OModel): PoseData {
        // A pose already in component space is returned as the same instance.
        if (space == PoseSpace.COMPONENT) return this

        val componentTransforms = mutableMapOf<String, KeyAnimData>()

        boneTransforms.forEach { (boneName, localTransform) ->
            val bone = modelOrigin.getBone(boneName)
            if (bone == null) {
                // 模型中没有该骨骼时保留原变换
                componentTransforms[boneName] = localTransform
                return@forEach
            }

            // 沿父骨骼链累积变换，从局部空间得到组件空间
            var accumulatedTransform = localTransform
            // Starts at the parent, because the bone's own local transform is the starting value.
            var currentBone: OBone? = bone.parent

            while (currentBone != null) {
                val parentTransform = boneTransforms[currentBone.name]
                // Ancestors missing from the pose are skipped, and the walk goes on to the root.
                // The nearest parent is applied first, so for hand, arm and root the arm is
                // applied before the root.
                if (parentTransform != null) {
                    accumulatedTransform = accumulatedTransform.applyParentTransform(parentTransform)
                }
                currentBone = currentBone.parent
            }

            // Ancestor values come from the original local map, not from already converted
            // results, so the order of iteration does not matter.
            componentTransforms[boneName] = accumulatedTransform
        }

        return PoseData(
            space = PoseSpace.COMPONENT,
            boneTransforms = componentTransforms,
            metadata = metadata
        )
    }

    /**
     * 从组件空间转换为局部空间
     *
     * @param modelOrigin 模型原始数据
     * @return 局部空间姿态
     */
    fun toLocalSpace(modelOrigin: OModel): PoseData {
        if (space == PoseSpace.LOCAL) return this

        val localTransforms = mutableMapOf<String, KeyAnimData>()

        boneTransforms.forEach { (boneName, componentTransform) ->
            val bone = modelOrigin.getBone(boneName)
            if (bone == null) {
                // 模型中没有该骨骼时保留原变换
                localTransforms[boneName] = componentTransform
                return@forEach
            }

            // 计算从组件空间到局部空间的变换（反向过程）
            var localTransform = componentTransform
            var currentBone: OBone? = bone.parent

            while (currentBone != null) {
                val parentTransform = boneTransforms[currentBone.name]
                if (parentTransform != null) {
                    // 移除父变换（反向应用）
                    localTransform = localTransform.removeParentTransform(parentTransform)
                    // Only the nearest ancestor present in the pose is removed before the walk
                    // stops, unlike the full chain applied in toComponentSpace.
                    break
                }
                currentBone = currentBone.parent
            }

            localTransforms[boneName] = localTransform
        }

        // The metadata map is passed on as-is, not copied.
        return PoseData(
            space = PoseSpace.LOCAL,
            boneTransforms = localTransforms,
            metadata = metadata
        )
    }
}
