/*
 * Converts positions and directions given in world, actor, component, bone or parent-bone space
 * into component space, and component positions back into a bone's local space, for IK and
 * warping. The IK functions read the entity's world matrix, the current PoseData and the OModel
 * bone definitions; when an input they need is null they return the vector unchanged. The warping
 * functions read yaw, entity position, component translation and component rotation from a
 * GraphContext instead. All bone-space work goes through computeBoneWorldMatrix, which rebuilds
 * each bone's matrix on every call, so the object keeps no state between calls.
 */
package cn.tallenia.spark_core.util.math

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.cos
import kotlin.math.sin

/**
 * 空间转换工具类。
 * 提供 world、component、bone 等空间之间的向量转换。
 *
 * 支持的空间类型：
 * - WORLD: 世界空间（世界坐标系）
 * - COMPONENT: 组件空间（相对于模型根节点）
 * - BONE: 骨骼本地空间（相对于骨骼自身坐标系）
 * - PARENT_BONE: 父骨骼本地空间（相对于父骨骼坐标系）
 */
object SpaceConversion {

    /**
     * IK 用到的向量空间枚举。
     * 用于表示 IK 约束中使用的方向/偏移向量所在的参考空间。
     */
    enum class IkVectorSpace {
        WORLD,          // 世界空间
        COMPONENT,      // 组件空间（相对于模型根节点）
        BONE,           // 骨骼本地空间
        PARENT_BONE;    // 父骨骼本地空间

        /**
         * Produces lowercase names that fromString accepts back; "parent_bone" loses its
         * underscore there and maps to PARENT_BONE, so the pair round-trips.
         */
        fun toSerializedString(): String {
            return when (this) {
                WORLD -> "world"
                COMPONENT -> "component"
                BONE -> "bone"
                PARENT_BONE -> "parent_bone"
            }
        }

        companion object {
            fun fromString(value: String?, default: IkVectorSpace = COMPONENT): IkVectorSpace {
                if (value == null) return default
                // Lowercasing and dropping underscores lets "PARENT_BONE", "parent_bone" and
                // "ParentBone" all reach the same branch, and "local" is taken as an alias for
                // COMPONENT.
                val normalized = value.lowercase().replace("_", "")
                return when (normalized) {
                    "world" -> WORLD
                    "component", "local" -> COMPONENT
                    "bone" -> BONE
                    "parentbone" -> PARENT_BONE
                    else -> try {
                        valueOf(value.uppercase())
                    } catch (e: Exception) {
                        // valueOf throws on an unknown constant name, so a string such as "head"
                        // ends here and yields the default, which is COMPONENT unless the caller
                        // passes another.
                        default
                    }
                }
            }
        }
    }

    /**
     * 位置空间转换：将指定空间的位置向量转换到 Component Space。
     *
     * @param position 输入位置向量
     * @param sourceSpace 输入向量所在的空间
     * @param animatable 当前带动画能力的实体（提供世界变换）
     * @param pose 当前骨骼姿态（Component Space 或 Local Space，供 BONE/PARENT_BONE 转换使用）
     * @param model 当前共享模型定义（BONE/PARENT_BONE 空间需要用到骨骼定义）
     * @param referenceBone BONE/PARENT_BONE 空间对应的参考骨骼
     * @return 转换到 Component Space 的位置向量
     */
    fun positionToComponentSpace(
        position: Vec3,
        sourceSpace: IkVectorSpace,
        animatable: IAnimatable<*>? = null,
        pose: PoseData? = null,
        model: OModel? = null,
        referenceBone: String? = null,
    ): Vec3 {
        // Each branch other than COMPONENT needs its own inputs; when they are missing the
        // position is returned as if it were already in component space, so a null argument never
        // throws here.
        return when (sourceSpace) {
            IkVectorSpace.COMPONENT -> position
            IkVectorSpace.WORLD -> {
                if (animatable == null) return position
                worldToComponent(position, animatable)
            }
            IkVectorSpace.BONE -> {
                if (pose == null || model == null || referenceBone == null) return position
                boneToComponent(position, referenceBone, pose, model)
            }
            IkVectorSpace.PARENT_BONE -> {
                if (pose == null || model == null || referenceBone == null) return position
                parentBoneToComponent(position, referenceBone, pose, model)
            }
        }
    }

    /**
     * 位置空间转换：将 Component Space 的位置向量转换到指定骨骼的本地空间。
     *
     * @param position Component Space 中的位置向量
     * @param boneName 目标骨骼名称
     * @param pose 当前骨骼姿态（用于计算骨骼世界矩阵）
     * @param model 当前共享模型定义（用于查询骨骼静态变换与父子关系）
     * @return 目标骨骼本地空间中的位置向量
     */
    fun componentToBoneSpace(
        position: Vec3,
        boneName: String,
        pose: PoseData,
        model: OModel,
    ): Vec3 {
        // An unknown bone leaves the point unchanged. The steps below invert boneToComponent: that
        // function computes M·(local + pivot), so this one computes M⁻¹·p − pivot; with an
        // identity M and pivot (0,1,0), the component point (0,3,0) becomes (0,2,0), and
        // boneToComponent maps it back to (0,3,0).
        val bone = model.getBone(boneName) ?: return position
        val boneWorldMatrix = computeBoneWorldMatrix(boneName, pose, model)
        val inverted = Matrix4f(boneWorldMatrix).invert()
        val pos = Vector3f(position.x.toFloat(), position.y.toFloat(), position.z.toFloat())
        val result = Vector3f()
        inverted.transformPosition(pos, result)
        val pivot = bone.pivot
        return Vec3(
            (result.x - pivot.x).toDouble(),
            (result.y - pivot.y).toDouble(),
            (result.z - pivot.z).toDouble()
        )
    }

    /**
     * 方向空间转换：将指定空间的方向向量转换到 Component Space。
     *
     * @param direction 输入方向向量
     * @param sourceSpace 输入方向向量所在的空间
     * @param animatable 当前带动画能力的实体（提供世界变换）
     * @param pose 当前骨骼姿态（Component Space 或 Local Space，供 BONE/PARENT_BONE 转换使用）
     * @param model 当前共享模型定义（BONE/PARENT_BONE 空间需要用到骨骼定义）
     * @param referenceBone BONE/PARENT_BONE 空间对应的参考骨骼
     * @return 转换到 Component Space 的方向向量
     */
    fun directionToComponentSpace(
        direction: Vec3,
        sourceSpace: IkVectorSpace,
        animatable: IAnimatable<*>? = null,
        pose: PoseData? = null,
        model: OModel? = null,
        referenceBone: String? = null,
    ): Vec3 {
        // Directions ignore translation, so only the rotation of the chosen frame matters here.
        return when (sourceSpace) {
            IkVectorSpace.COMPONENT -> direction
            IkVectorSpace.WORLD -> {
                if (animatable == null) return direction
                worldDirectionToComponent(direction, animatable)
            }
            IkVectorSpace.BONE, IkVectorSpace.PARENT_BONE -> {
                if (pose == null || model == null || referenceBone == null) return direction
                // For PARENT_BONE this falls back to the reference bone itself when the bone is
                // unknown or has no parent, whereas parentBoneToComponent returns the position
                // unchanged in that case.
                val targetBoneName = when (sourceSpace) {
                    IkVectorSpace.PARENT_BONE -> {
                        val bone = model.getBone(referenceBone)
                        bone?.parentName ?: referenceBone
                    }
                    else -> referenceBone
                }
                boneDirectionToComponent(direction, targetBoneName, pose, model)
            }
        }
    }

    /**
     * 将 Warping 方向从任意空间转换到 Component Space（模型空间）。
     *
     * @param value 输入方向向量
     * @param mode 输入空间模式
     * @param ctx 当前求值阶段上下文
     * @return 转换到 Component Space 的方向向量
     */
    fun warpingDirectionToComponentSpace(
        value: Vec3,
        mode: WarpingVectorMode,
        ctx: GraphContext,
    ): Vec3 {
        // Inputs shorter than about 1e-5 return zero before normalizing, so a degenerate vector
        // never yields a made-up direction; every other result has unit length.
        val inputLen2 = value.lengthSqr()
        if (inputLen2 < 1e-10) return Vec3.ZERO

        return when (mode) {
            WarpingVectorMode.COMPONENT_SPACE -> value.normalize()
            WarpingVectorMode.ACTOR_SPACE -> {
                // Actor Space → World Space：绕 Y 轴旋转 actorYawRad
                val actorYaw = ctx.actorYawRad ?: 0.0f
                val worldDir = rotateYaw(value, actorYaw)
                // World Space → Component Space
                worldToComponentDirection(worldDir, ctx).normalize()
            }
            WarpingVectorMode.WORLD_SPACE -> {
                worldToComponentDirection(value, ctx).normalize()
            }
        }
    }

    /**
     * 将 Warping 位置向量转换到 Component Space。
     * Actor Space 会先经 actorYawRad 旋转并加上实体位置得到 World Space，再转到 Component Space。
     */
    fun warpingPositionToComponentSpace(
        value: Vec3,
        mode: WarpingVectorMode,
        ctx: GraphContext,
    ): Vec3 {
        return when (mode) {
            // Positions are not normalized, unlike the direction variant, because their length is
            // a distance.
            WarpingVectorMode.COMPONENT_SPACE -> value
            WarpingVectorMode.ACTOR_SPACE -> {
                val actorYaw = ctx.actorYawRad ?: 0.0f
                // Example: value (0,0,1), yaw 0 and entity position (10,64,5) give world point
                // (10,64,6) before the component conversion.
                val actorPos = ctx.entityPosition ?: Vec3.ZERO
                val rotated = rotateYaw(value, actorYaw).add(actorPos)
                worldToComponentPosition(rotated, ctx)
            }
            WarpingVectorMode.WORLD_SPACE -> worldToComponentPosition(value, ctx)
        }
    }

    /**
     * 将向量 v 绕 Y 轴旋转 yawRad 弧度。
     */
    private fun rotateYaw(v: Vec3, yawRad: Float): Vec3 {
        val x = v.x; val y = v.y; val z = v.z
        val cos = cos(yawRad.toDouble())
        val sin = sin(yawRad.toDouble())
        // Example: yaw π/2 with v = (1,0,0) gives x = 0 and z = 1, so +X turns toward +Z; y is
        // never changed.
        return Vec3(
            x * cos - z * sin,
            y,
            x * sin + z * cos
        )
    }

    /**
     * 世界空间位置 → 组件空间位置。
     */
    private fun worldToComponent(worldPos: Vec3, animatable: IAnimatable<*>): Vec3 {
        val worldMatrix = animatable.getWorldPositionMatrix()
        val inv = Matrix4f(worldMatrix).invert()
        val pos = Vector3f(worldPos.x.toFloat(), worldPos.y.toFloat(), worldPos.z.toFloat())
        val localPos = Vector3f()
        // transformPosition uses w = 1, so the inverse matrix removes the entity's translation as
        // well as its rotation.
        inv.transformPosition(pos, localPos)
        return Vec3(localPos.x.toDouble(), localPos.y.toDouble(), localPos.z.toDouble())
    }

    /**
     * 世界空间方向 → 组件空间方向（仅旋转，不包含平移）。
     */
    private fun worldDirectionToComponent(worldDir: Vec3, animatable: IAnimatable<*>): Vec3 {
        val worldMatrix = animatable.getWorldPositionMatrix()
        val inv = Matrix4f(worldMatrix).invert()
        val dir = Vector3f(worldDir.x.toFloat(), worldDir.y.toFloat(), worldDir.z.toFloat())
        val localDir = Vector3f()
        // transformDirection uses w = 0 and skips translation; normalizing afterwards also drops
        // any scale the world matrix applies to length.
        inv.transformDirection(dir, localDir)
        return Vec3(localDir.x.toDouble(), localDir.y.toDouble(), localDir.z.toDouble()).normalize()
    }

    /**
     * 世界空间方向 → 组件空间方向（通过四元数逆变换）。
     */
    private fun worldToComponentDirection(worldDir: Vec3, context: GraphContext): Vec3 {
        // Without a component rotation, component axes are taken to be aligned with world axes.
        val rot = context.componentRotation ?: return worldDir
        val invRot = Quaternionf(rot).invert()
        val vx = worldDir.x.toFloat()
        val vy = worldDir.y.toFloat()
        val vz = worldDir.z.toFloat()
        // These three expressions write out the rotation of v by invRot (q·v·q conjugate) term by
        // term; when rot has unit length this undoes the component rotation and keeps the vector's
        // length.
        val x = invRot.w * invRot.w * vx + 2 * invRot.y * invRot.w * vz - 2 * invRot.z * invRot.w * vy +
                invRot.x * invRot.x * vx + 2 * invRot.y * invRot.x * vy + 2 * invRot.z * invRot.x * vz -
                invRot.z * invRot.z * vx - invRot.y * invRot.y * vx
        val y = 2 * invRot.x * invRot.y * vx + invRot.y * invRot.y * vy + 2 * invRot.z * invRot.y * vz +
                2 * invRot.w * invRot.z * vx - invRot.z * invRot.z * vy + invRot.w * invRot.w * vy -
                2 * invRot.x * invRot.w * vz - invRot.x * invRot.x * vy
        val z = 2 * invRot.x * invRot.z * vx + 2 * invRot.y * invRot.z * vy + invRot.z * invRot.z * vz -
                2 * invRot.w * invRot.y * vx - invRot.y * invRot.y * vz + 2 * invRot.w * invRot.x * vy -
                invRot.x * invRot.x * vz + invRot.w * invRot.w * vz
        return Vec3(x.toDouble(), y.toDouble(), z.toDouble())
    }

    /**
     * 世界空间位置 → 组件空间位置（含平移）。
     */
    private fun worldToComponentPosition(worldPos: Vec3, context: GraphContext): Vec3 {
        // Translation is taken from componentTranslation, else the entity position, else the
        // origin. Subtracting before rotating undoes a rotate-then-translate mapping: translation
        // (10,64,5), no rotation and world (11,64,5) give (1,0,0).
        val translation = context.componentTranslation ?: context.entityPosition ?: Vec3.ZERO
        val relativePos = worldPos.subtract(translation)
        return worldToComponentDirection(relativePos, context)
    }

    /**
     * 将指定骨骼本地空间的位置向量转换到 Component Space。
     * 借助骨骼静态变换、pivot 与当前姿态矩阵计算骨骼世界位置。
     */
    private fun boneToComponent(
        localPos: Vec3,
        boneName: String,
        pose: PoseData,
        model: OModel,
    ): Vec3 {
        // Bone-local coordinates are offsets from the pivot: pivot (0,12,0), local (0,2,0) and an
        // identity pose give (0,14,0).
        val bone = model.getBone(boneName) ?: return localPos
        val boneMatrix = computeBoneWorldMatrix(boneName, pose, model)
        // 局部点应该沿物体自身朝向偏移，而非世界轴向加减
        // 对其先进行自身旋转矩阵变换，然后平移至骨骼世界坐标系
        val pos = Vector3f(
            (localPos.x + bone.pivot.x).toFloat(),
            (localPos.y + bone.pivot.y).toFloat(),
            (localPos.z + bone.pivot.z).toFloat()
        )
        val result = Vector3f()
        boneMatrix.transformPosition(pos, result)
        return Vec3(result.x.toDouble(), result.y.toDouble(), result.z.toDouble())
    }

    /**
     * 将父骨骼本地空间的位置向量转换到 Component Space。
     * 先找到 referenceBone 的父骨骼，再按父骨骼空间解释输入位置。
     */
    private fun parentBoneToComponent(
        localPos: Vec3,
        referenceBoneName: String,
        pose: PoseData,
        model: OModel,
    ): Vec3 {
        val bone = model.getBone(referenceBoneName)
        // An unknown reference bone or a root bone without a parent returns the input unchanged.
        val parentName = bone?.parentName ?: return localPos
        return boneToComponent(localPos, parentName, pose, model)
    }

    /**
     * 将指定骨骼本地空间的方向向量转换到 Component Space。
     */
    private fun boneDirectionToComponent(
        localDir: Vec3,
        boneName: String,
        pose: PoseData,
        model: OModel? = null,
    ): Vec3 {
        // Only rotation is used here (animation rotation plus static rotation, and for local-space
        // poses the parent rotations). Bone position and pivot do not affect directions.
        val boneTransform = pose.getBoneTransform(boneName) ?: return localDir
        // With no model only the animated rotation is used, and the parent chain is skipped below.
        val bone = model?.getBone(boneName)
        val localRot = Vec3(boneTransform.rotation.x, boneTransform.rotation.y, boneTransform.rotation.z)
        val staticRot = if (bone != null) Vec3(bone.rotation.x, bone.rotation.y, bone.rotation.z) else Vec3.ZERO
        val combinedRot = localRot.add(staticRot)
        // rotateZYX builds Rz·Ry·Rx, so X is applied first; this is the same order as in
        // computeBoneWorldMatrix, so directions match the bone matrices. The angles are read as
        // radians.
        val rot = Quaternionf().rotateZYX(
            combinedRot.z.toFloat(),
            combinedRot.y.toFloat(),
            combinedRot.x.toFloat()
        )
        val dir = Vector3f(localDir.x.toFloat(), localDir.y.toFloat(), localDir.z.toFloat())
        rot.transform(dir)
        val parentName = bone?.parentName
        // Local-space poses also need the parents' rotations; the parent's full matrix is used,
        // but transformDirection ignores its translation. Component-space poses already hold the
        // final rotation.
        if (pose.space != PoseSpace.COMPONENT && model != null && parentName != null) {
            computeBoneWorldMatrix(parentName, pose, model).transformDirection(dir)
        }
        return Vec3(dir.x.toDouble(), dir.y.toDouble(), dir.z.toDouble()).normalize()
    }

    /**
     * 计算指定骨骼的世界矩阵。
     * 组合骨骼的静态变换与当前动画变换得到骨骼在组件空间中的矩阵。
     */
    private fun computeBoneWorldMatrix(
        boneName: String,
        pose: PoseData,
        model: OModel,
    ): Matrix4f {
        val bone = model.getBone(boneName)
        // A bone with no transform in the pose gets zero position and rotation; the scale in
        // KeyAnimData is not applied to the matrix.
        val boneTransform = pose.getBoneTransform(boneName) ?: KeyAnimData(Vec3.ZERO, Vec3.ZERO, Vec3(1.0, 1.0, 1.0))

        // An unknown bone yields the identity matrix, so callers see no transform for it.
        if (bone == null) return Matrix4f()

        // 本地旋转：合并骨骼静态旋转与动画旋转
        val localRot = Vec3(boneTransform.rotation.x, boneTransform.rotation.y, boneTransform.rotation.z)
        val staticRot = Vec3(bone.rotation.x, bone.rotation.y, bone.rotation.z)
        val combinedRot = localRot.add(staticRot)

        // 构建本地变换矩阵
        // 将 pivot 作为关节中心：先平移到 pivot，应用动画平移，应用旋转，再平移回去
        val pivot = Vector3f(bone.pivot.x.toFloat(), bone.pivot.y.toFloat(), bone.pivot.z.toFloat())
        // For a point p this subtracts the pivot, rotates, adds the animated offset and then adds
        // the pivot back. Example: pivot (0,1,0), no rotation, offset (2,0,0) maps (0,1,0) to
        // (2,1,0).
        val localMatrix = Matrix4f()
            .translate(pivot)
            .translate(boneTransform.position.x.toFloat(), boneTransform.position.y.toFloat(), boneTransform.position.z.toFloat())
            .rotateZYX(combinedRot.z.toFloat(), combinedRot.y.toFloat(), combinedRot.x.toFloat())
            .translate(Vector3f(pivot).negate())

        // 若姿态已是组件空间，则无需乘父级
        if (pose.space == PoseSpace.COMPONENT) {
            // In a component-space pose each transform is already relative to the model root, so
            // no parent is multiplied in.
            return localMatrix
        }

        // 递归计算父骨骼矩阵
        val parentName = bone.parentName
        return if (parentName != null) {
            // The recursion walks up to the root, so the product is root·…·parent·local. mul
            // writes into parentMatrix, which the recursive call creates fresh, so nothing shared
            // is changed.
            val parentMatrix = computeBoneWorldMatrix(parentName, pose, model)
            parentMatrix.mul(localMatrix)
        } else {
            localMatrix
        }
    }

    /**
     * Warping 向量所在的空间模式
     */
    enum class WarpingVectorMode {
        /**
         * COMPONENT_SPACE passes values through; ACTOR_SPACE is rotated by the actor's yaw, and
         * for positions also offset by the entity position; WORLD_SPACE goes straight through the
         * context's component translation and rotation.
         */
        COMPONENT_SPACE,
        ACTOR_SPACE,
        WORLD_SPACE,
    }
}
