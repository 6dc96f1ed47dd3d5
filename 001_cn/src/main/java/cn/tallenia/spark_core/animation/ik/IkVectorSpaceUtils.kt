/*
 * Converts IK positions, directions and Euler rotations from world, bone or parent-bone space into
 * component space before an IK solve. Each public method switches on IkVectorSpace and returns its
 * input unchanged when the context that space needs is null. World conversions invert the
 * animatable's capsule world matrix. Bone conversions build a pivot-based matrix for each bone
 * from PoseData and OModel, and chain parent matrices when the pose is not in component space. The
 * math runs in JOML floats, so results lose double precision.
 */
package cn.tallenia.spark_core.animation.ik

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.util.math.SpaceConversion.IkVectorSpace

import net.minecraft.world.phys.Vec3

import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * IK向量空间工具类
 * 负责三种向量空间（骨骼/部件/世界）在IK计算前到部件空间的转换
 */
object IkVectorSpaceUtils {

    /**
     * 将点向量从指定空间转换到部件空间（坐标空间）
     *
     * @param position 原始位置向量
     * @param sourceSpace 源空间类型
     * @param animatable 动画对象（用于世界空间转换）
     * @param pose 当前姿态（用于骨骼空间转换）
     * @param model 模型（用于获取骨骼 pivot）
     * @param referenceBone 参考骨骼（可选，用于骨骼空间转换）
     * @return 转换到部件空间的向量
     */
    fun toComponentSpace(
        position: Vec3,
        sourceSpace: IkVectorSpace,
        animatable: IAnimatable<*>?,
        pose: PoseData?,
        model: OModel?,
        referenceBone: String? = null
    ): Vec3 {
        // COMPONENT is the identity case. The other spaces fall back to the raw position when a
        // required argument is null, so missing context raises no error.
        return when (sourceSpace) {
            IkVectorSpace.COMPONENT -> position
            IkVectorSpace.WORLD -> {
                if (animatable == null) position
                else worldToComponent(position, animatable)
            }
            IkVectorSpace.BONE -> {
                if (pose == null || model == null || referenceBone == null) position
                else boneToComponent(position, referenceBone, pose, model)
            }
            // PARENT_BONE still takes the child's name as referenceBone; parentBoneToComponent
            // looks up the parent itself.
            IkVectorSpace.PARENT_BONE -> {
                if (pose == null || model == null || referenceBone == null) position
                else parentBoneToComponent(position, referenceBone, pose, model)
            }
        }
    }

    /**
     * 将方向向量从指定空间转换到部件空间（坐标空间）
     *
     * @param direction 原始方向向量
     * @param sourceSpace 源空间类型
     * @param animatable 动画对象（用于世界空间转换）
     * @param pose 当前姿态（用于骨骼空间转换）
     * @param model 模型（用于获取骨骼 pivot）
     * @param referenceBone 参考骨骼（可选，用于骨骼空间转换）
     * @return 转换到部件空间的方向向量（已归一化）
     */
    fun directionToComponentSpace(
        direction: Vec3,
        sourceSpace: IkVectorSpace,
        animatable: IAnimatable<*>?,
        pose: PoseData?,
        model: OModel?,
        referenceBone: String? = null
    ): Vec3 {
        return when (sourceSpace) {
            IkVectorSpace.COMPONENT -> direction
            IkVectorSpace.WORLD -> {
                if (animatable == null) direction
                else worldDirectionToComponent(direction, animatable)
            }
            // BONE 空间：referenceBone 的旋转影响自身的坐标轴
            // PARENT_BONE 空间：parent 的旋转影响 referenceBone 的坐标轴，所以使用 parent 的变换
            IkVectorSpace.BONE, IkVectorSpace.PARENT_BONE -> {
                if (pose == null || model == null || referenceBone == null) {
                    direction
                } else {
                    // If the bone is unknown or has no parent, the direction path quietly uses
                    // referenceBone's own rotation. The position path instead returns its input
                    // unchanged in that case.
                    val targetBone = if (sourceSpace == IkVectorSpace.PARENT_BONE) {
                        // 查找父骨骼名称，使用父骨骼的旋转变换
                        val bone = model.getBone(referenceBone)
                        bone?.parentName ?: referenceBone
                    } else {
                        // BONE 空间直接使用 referenceBone
                        referenceBone
                    }
                    boneDirectionToComponent(direction, targetBone, pose, model)
                }
            }
        }
    }

    /**
     * 将旋转向量从指定空间转换到部件空间（坐标空间）
     *
     * @param rotation 原始旋转向量（欧拉角，弧度）
     * @param sourceSpace 源空间类型
     * @param animatable 动画对象（用于世界空间转换）
     * @return 转换到部件空间的旋转向量（欧拉角，弧度）
     */
    fun rotationToComponentSpace(
        rotation: Vec3,
        sourceSpace: IkVectorSpace,
        animatable: IAnimatable<*>?
    ): Vec3 {
        return when (sourceSpace) {
            IkVectorSpace.COMPONENT -> rotation
            IkVectorSpace.WORLD -> {
                if (animatable == null) rotation
                else worldRotationToComponent(rotation, animatable)
            }
            // Rotations given in BONE or PARENT_BONE space pass through unconverted, so their
            // angles are used as if they were already in component space.
            IkVectorSpace.BONE, IkVectorSpace.PARENT_BONE -> rotation // 骨骼空间旋转暂不支持，保持原样
        }
    }

    /**
     * 世界空间位置 → 部件空间位置
     */
    private fun worldToComponent(worldPos: Vec3, animatable: IAnimatable<*>): Vec3 {
        val worldMatrix = animatable.getCapsuleWorldPositionMatrix()
        // Inverting the capsule world matrix maps world coordinates into the capsule's local
        // frame. Copying it first leaves the animatable's matrix unmodified.
        val inv = Matrix4f(worldMatrix).invert()
        val pos = Vector3f(worldPos.x.toFloat(), worldPos.y.toFloat(), worldPos.z.toFloat())
        val local = Vector3f()
        inv.transformPosition(pos, local)
        return Vec3(local.x.toDouble(), local.y.toDouble(), local.z.toDouble())
    }

    /**
     * 世界空间方向 → 部件空间方向
     */
    private fun worldDirectionToComponent(worldDir: Vec3, animatable: IAnimatable<*>): Vec3 {
        val worldMatrix = animatable.getCapsuleWorldPositionMatrix()
        val inv = Matrix4f(worldMatrix).invert()
        val dir = Vector3f(worldDir.x.toFloat(), worldDir.y.toFloat(), worldDir.z.toFloat())
        val local = Vector3f()
        inv.transformDirection(dir, local)  // 方向向量使用 transformDirection（忽略平移）
        // Normalizing removes any length change caused by scale in the inverse matrix, so only the
        // orientation is kept.
        return Vec3(local.x.toDouble(), local.y.toDouble(), local.z.toDouble()).normalize()
    }

    /**
     * 世界空间欧拉角 → 部件空间欧拉角
     */
    private fun worldRotationToComponent(worldRotation: Vec3, animatable: IAnimatable<*>): Vec3 {
        // 1. 将世界空间欧拉角转换为四元数
        val worldQuat = Quaternionf().rotateZYX(worldRotation.z.toFloat(), worldRotation.y.toFloat(), worldRotation.x.toFloat())

        // 2. 提取世界矩阵的旋转部分（归一化，消除缩放）
        val worldMatrix = animatable.getCapsuleWorldPositionMatrix()
        val entityQuat = Quaternionf()
        worldMatrix.getNormalizedRotation(entityQuat)

        // 3. 计算逆旋转：q_component = q_entity^-1 * q_world
        val entityQuatInv = Quaternionf(entityQuat).invert()
        val componentQuat = Quaternionf(entityQuatInv).mul(worldQuat)
        // Renormalizing corrects float drift before the Euler extraction, whose formulas assume a
        // unit quaternion.
        componentQuat.normalize()

        // 4. 转换回欧拉角
        return quaternionToEuler(componentQuat)
    }

    /**
     * 四元数转欧拉角（XYZ顺序，弧度）
     */
    private fun quaternionToEuler(q: Quaternionf): Vec3 {
        // X轴旋转（pitch）
        val sinr_cosp = 2.0 * (q.w * q.x + q.y * q.z)
        // The components come out as pitch about X, yaw about Y and roll about Z, in radians. For
        // example, the identity quaternion gives atan2(0,1) = 0 for each of them.
        val cosr_cosp = 1.0 - 2.0 * (q.x * q.x + q.y * q.y)
        val pitch = Math.atan2(sinr_cosp, cosr_cosp)

        // Y轴旋转（yaw）
        val sinp = 2.0 * (q.w * q.y - q.z * q.x)
        // Float error can push sinp slightly past ±1, where asin would return NaN. Clamping to
        // ±π/2 keeps the yaw finite.
        val yaw = if (Math.abs(sinp) >= 1.0) {
            Math.signum(sinp) * Math.PI / 2.0  // 使用90度防止万向锁
        } else {
            Math.asin(sinp)
        }

        // Z轴旋转（roll）
        val siny_cosp = 2.0 * (q.w * q.z + q.x * q.y)
        val cosy_cosp = 1.0 - 2.0 * (q.y * q.y + q.z * q.z)
        val roll = Math.atan2(siny_cosp, cosy_cosp)

        return Vec3(pitch, yaw, roll)
    }

    /**
     * 骨骼空间位置 → 部件空间位置
     */
    private fun boneToComponent(localPos: Vec3, boneName: String, pose: PoseData, model: OModel): Vec3 {
        val boneTransform = pose.getBoneTransform(boneName)
        val bone = model.getBone(boneName)
        
        // With no pose transform or no model bone, the input is returned as is, without the pivot
        // offset.
        if (boneTransform == null || bone == null) return localPos
        
        // 构建骨骼世界矩阵
        val boneMatrix = computeBoneWorldMatrix(boneName, pose, model)
        
        // 将局部向量从骨骼空间转换到部件空间
        val pos = Vector3f(
            (localPos.x + bone.pivot.x).toFloat(),
            (localPos.y + bone.pivot.y).toFloat(),
            (localPos.z + bone.pivot.z).toFloat()
        )
        // Adding the pivot makes localPos relative to the bone's pivot. With pivot (0,2,0), pose
        // position (0,0,1) and no rotation, localPos (0,0,0) becomes (0,2,1) in a component-space
        // pose.
        val result = Vector3f()
        boneMatrix.transformPosition(pos, result)
        
        return Vec3(result.x.toDouble(), result.y.toDouble(), result.z.toDouble())
    }

    /**
     * 父骨骼空间位置 → 部件空间位置
     * referenceBone 的位置在父骨骼的坐标系中表达，需要使用父骨骼的全局变换
     */
    private fun parentBoneToComponent(localPos: Vec3, boneName: String, pose: PoseData, model: OModel): Vec3 {
        val bone = model.getBone(boneName)
        val parentName = bone?.parentName
        // 使用父骨骼的变换，而不是自身的变换
        return if (parentName != null) {
            // This reuses the parent's bone-space conversion, so the parent's pivot and its chain
            // apply. A root bone has no parent, so the input passes through.
            boneToComponent(localPos, parentName, pose, model)
        } else {
            localPos
        }
    }

    /**
     * 骨骼空间方向 → 部件空间方向
     * 使用骨骼的完整旋转变换（欧拉角 → 四元数）将方向向量从骨骼空间转换到部件空间
     */
    private fun boneDirectionToComponent(
        localDir: Vec3, 
        boneName: String, 
        pose: PoseData,
        model: OModel? = null
    ): Vec3 {
        // Only a missing pose transform aborts here. A missing model bone instead makes the static
        // rotation zero and skips the parent chain.
        val boneTransform = pose.getBoneTransform(boneName) ?: return localDir
        // 获取骨骼静态旋转（静态旋转 + 动态旋转的组合）
        val bone = model?.getBone(boneName)
        val localRot = boneTransform.rotation
        val staticRot = bone?.rotation ?: Vec3.ZERO

        // 组合动态旋转和静态旋转
        val combinedRot = localRot.add(staticRot)

        // 使用四元数进行旋转变换
        val quat = Quaternionf()
            .rotateZYX(
                combinedRot.z.toFloat(), 
                combinedRot.y.toFloat(), 
                combinedRot.x.toFloat()
            )
        
        val dir = Vector3f(localDir.x.toFloat(), localDir.y.toFloat(), localDir.z.toFloat())
        // Only rotations are applied, so the bone's position and pivot have no effect on a
        // direction.
        quat.transform(dir)
        // Local 空间：再应用父骨骼链的旋转
        val parentName = bone?.parentName
        // In a component-space pose each bone transform is already complete, so the parent chain
        // is skipped. Otherwise transformDirection applies the ancestors' rotations without their
        // translation.
        if (model != null && parentName != null && pose.space != PoseSpace.COMPONENT) {
            computeBoneWorldMatrix(parentName, pose, model).transformDirection(dir)
        }
        
        return Vec3(dir.x.toDouble(), dir.y.toDouble(), dir.z.toDouble()).normalize()
    }

    /**
     * 计算骨骼的世界变换矩阵（相对部件）
     */
    private fun computeBoneWorldMatrix(boneName: String, pose: PoseData, model: OModel): Matrix4f {
        val bone = model.getBone(boneName)
        val boneTransform = pose.getBoneTransform(boneName)
        
        // A missing bone or transform yields the identity matrix. In the recursive case this also
        // ends the parent chain at that ancestor.
        if (bone == null || boneTransform == null) return Matrix4f()
        
        // 组合动态旋转和静态旋转
        val localRot = boneTransform.rotation
        val staticRot = bone.rotation
        val combinedRot = localRot.add(staticRot)
        
        // 构建本地变换矩阵
        val pivot = Vector3f(bone.pivot.x.toFloat(), bone.pivot.y.toFloat(), bone.pivot.z.toFloat())
        
        // translate post-multiplies, so a point is first moved by -pivot, then rotated, then
        // shifted by the pose position and the pivot. With pivot (0,2,0), point (1,2,0) and a z
        // rotation of π/2, the result is (0,3,0).
        val localMatrix = Matrix4f()
            .translate(pivot)  // 旋转轴平移
            .translate(boneTransform.position.x.toFloat(), boneTransform.position.y.toFloat(), boneTransform.position.z.toFloat())  // 动态平移
            .rotateZYX(
                combinedRot.z.toFloat(), 
                combinedRot.y.toFloat(), 
                combinedRot.x.toFloat()
            )
            .translate(Vector3f(pivot).negate())  // 撤销旋转轴平移
        
        // Component 空间：只需本地变换
        if (pose.space == PoseSpace.COMPONENT) {
            return localMatrix
        }
        
        // Local 空间：乘以父骨骼的世界矩阵
        val parentName = bone.parentName
        return if (parentName != null) {
            // The recursion walks up to the root, giving root·…·parent·local. mul writes into the
            // parent matrix, which each call creates new, and returns it.
            val parentMatrix = computeBoneWorldMatrix(parentName, pose, model)
            parentMatrix.mul(localMatrix)
        } else {
            localMatrix
        }
    }
}
