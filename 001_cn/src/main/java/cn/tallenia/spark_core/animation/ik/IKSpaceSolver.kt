/*
 * Computes bone world transforms on demand from a PoseData and an OModel by walking parent links,
 * and turns target world matrices back into local keyframe data for IK. computeGlobalTransform
 * recurses toward the root, multiplying each parent world matrix by the bone's local matrix, and
 * memoizes results by bone name in a caller-supplied map so shared ancestors are built once. The
 * buildTargetMatrix functions produce a desired world matrix from a target pivot position and an
 * optional direction, and solveLocalTransform divides out the parent to recover position and
 * rotation. validateConsistency compares the solver's pivot with the instance's BonePose pivot.
 */
package cn.tallenia.spark_core.animation.ik

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.model.origin.OBone
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.LoggerFactory

/**
 * IK 求解器的空间计算独立模块。
 * 
 * 所有骨骼的"全局姿态"只在 IKSpaceSolver 内部计算，不写回 BonePose，
 * 而是根据 PoseData 沿骨骼层级递归动态计算。
 */
object IKSpaceSolver {

    /**
     * 单个骨骼的全局变换结果
     */
    data class GlobalTransform(
        val worldMatrix: Matrix4f,
        val pivotPosition: Vec3,
        val rotation: Quaternionf,
        val scale: Vec3,
    )

    /**
     * 根据骨骼的局部变换数据和骨骼定义，构建该骨骼的局部变换矩阵
     */
    fun buildLocalMatrix(localData: KeyAnimData, bone: OBone): Matrix4f {
        /**
         * Result is T(pivot)·T(position)·R_zyx(rotation)·S(scale)·T(-pivot), so rotation and scale
         * act about the bone pivot; JOML post-multiplies, so this call order is the matrix order.
         */
        val pivot = Matrix4f()
        pivot.translate(bone.pivot.toVector3f())
        pivot.translate(localData.position.toVector3f())
        /**
         * The static bone rotation is added to the animated one here, and solveLocalTransform
         * subtracts it back out.
         */
        val combinedRotation = localData.rotation.add(bone.rotation)
        pivot.rotateZYX(combinedRotation.toVector3f())
        pivot.scale(localData.scale.toVector3f())
        pivot.translate(bone.pivot.toVector3f().negate())
        return pivot
    }

    /**
     * 计算单个骨骼的全局变换
     */
    fun computeGlobalTransform(
        pose: PoseData,
        boneName: String,
        model: OModel,
        cache: MutableMap<String, Matrix4f>
    ): GlobalTransform? {
        // Unknown bone names yield null rather than an identity transform.
        val bone = model.getBone(boneName) ?: return null

        // A cache hit skips recursion; the cache is not keyed by pose, so one map must not be
        // reused across different poses.
        cache[boneName]?.let { cachedMatrix ->
            return extractGlobalTransform(cachedMatrix, bone)
        }

        val parentBoneName = bone.parentName
        // A parent name that resolves to no bone falls back to identity, so that bone is treated
        // as a root.
        val parentWorldMatrix = if (parentBoneName != null) {
            val parentTransform = computeGlobalTransform(pose, parentBoneName, model, cache)
            parentTransform?.worldMatrix ?: Matrix4f()
        } else {
            Matrix4f()
        }

        val localData = pose.getBoneTransform(boneName) ?: KeyAnimData()
        val localMatrix = buildLocalMatrix(localData, bone)
        // The parent matrix is copied because mul mutates its receiver; without the copy the
        // cached parent entry would be overwritten.
        val worldMatrix = Matrix4f(parentWorldMatrix).mul(localMatrix)

        // The cached instance is stored as is; extractGlobalTransform hands callers a copy.
        cache[boneName] = worldMatrix
        return extractGlobalTransform(worldMatrix, bone)
    }

    /**
     * 计算骨骼链上所有骨骼的全局变换
     */
    fun computeChainGlobalTransforms(
        pose: PoseData,
        boneNames: List<String>,
        model: OModel
    ): Pair<List<GlobalTransform?>, MutableMap<String, Matrix4f>> {
        // A fresh cache per call; it is returned so callers can also read ancestor world matrices
        // filled in during recursion. The list keeps input order, with null for unknown names.
        val cache = mutableMapOf<String, Matrix4f>()
        val globalTransforms = boneNames.map { boneName ->
            computeGlobalTransform(pose, boneName, model, cache)
        }
        return globalTransforms to cache
    }

    /**
     * 从目标世界矩阵反推局部变换
     */
    fun solveLocalTransform(
        parentWorld: Matrix4f,
        targetWorld: Matrix4f,
        bone: OBone
    ): KeyAnimData {
        // Inverts the parent·local composition: local = parentWorld⁻¹ · targetWorld.
        val localMatrix = Matrix4f(parentWorld).invert().mul(targetWorld)

        val pivot = bone.pivot.toVector3f()
        // Wrapping with T(-pivot)…T(pivot) strips the pivot sandwich from buildLocalMatrix,
        // leaving T(position)·R·S, whose translation is the local position.
        val mCore = Matrix4f()
            .translate(Vector3f(pivot).negate())
            .mul(localMatrix)
            .translate(pivot)

        val localPos = Vector3f()
        mCore.getTranslation(localPos)

        // Normalized rotation ignores scale; the returned scale is always (1,1,1), so any scale in
        // the target is discarded.
        val rotQuat = Quaternionf()
        mCore.getNormalizedRotation(rotQuat)

        val euler = Vector3f()
        // ZYX order matches rotateZYX in buildLocalMatrix.
        rotQuat.getEulerAnglesZYX(euler)

        // 减去 bone.rotation（静态基础角度），避免重复计算
        val staticRot = bone.rotation.toVector3f()
        // Example: euler.x 3.0 minus static -1.0 gives 4.0, wrapped to 4.0 − 2π ≈ -2.28.
        val localRotX = wrapAngle((euler.x - staticRot.x).toDouble())
        val localRotY = wrapAngle((euler.y - staticRot.y).toDouble())
        val localRotZ = wrapAngle((euler.z - staticRot.z).toDouble())

        val localRot = Vec3(localRotX, localRotY, localRotZ)

        val localPosVec = Vec3(localPos.x.toDouble(), localPos.y.toDouble(), localPos.z.toDouble())

        return KeyAnimData(localPosVec, localRot, Vec3(1.0, 1.0, 1.0))
    }

    /**
     * 从目标 pivot 位置构建目标世界矩阵（只能校正位置，不能校正方向）
     */
    fun buildTargetMatrixFromPosition(
        targetPivotPos: Vec3,
        originalWorld: Matrix4f,
        bone: OBone
    ): Matrix4f {
        // Rotation and scale are kept from the original world matrix; only translation changes.
        val originalRotation = Quaternionf()
        originalWorld.getNormalizedRotation(originalRotation)

        val originalScale = Vector3f()
        originalWorld.getScale(originalScale)

        val bonePivotLocal = bone.pivot.toVector3f()
        // The pivot offset is the local pivot rotated, then scaled per component by the original
        // scale.
        val bonePivotWorldOffset = Vector3f(bonePivotLocal)
        originalRotation.transform(bonePivotWorldOffset)
        bonePivotWorldOffset.mul(originalScale)

        // Example: pivot (0,2,0), identity rotation, scale 1, target (5,5,5) gives translation
        // (5,3,5), so the result maps the pivot to the target.
        val translation = targetPivotPos.toVector3f().sub(bonePivotWorldOffset)

        return Matrix4f()
            .translate(translation)
            .rotate(originalRotation)
            .scale(originalScale)
    }

    /**
     * 从 delta 方向构建目标世界矩阵。
     */
    fun buildTargetMatrixFromPositionAndDeltaDirection(
        targetPivotPos: Vec3,
        originalDirection: Vec3?,
        targetDirection: Vec3,
        originalWorld: Matrix4f,
        bone: OBone
    ): Matrix4f {
        // Null, near-zero or non-finite directions all fall back to the position-only matrix.
        if (originalDirection == null) {
            return buildTargetMatrixFromPosition(targetPivotPos, originalWorld, bone)
        }

        val oldDir = originalDirection.toNormalizedVector3f() ?: return buildTargetMatrixFromPosition(targetPivotPos, originalWorld, bone)
        val newDir = targetDirection.toNormalizedVector3f() ?: return buildTargetMatrixFromPosition(targetPivotPos, originalWorld, bone)

        val originalRotation = Quaternionf()
        originalWorld.getNormalizedRotation(originalRotation)

        // Left-multiplying applies the old→new delta in world space on top of the original
        // orientation.
        val deltaRotation = rotationBetweenNormals(oldDir, newDir)
        val targetRotation = Quaternionf(deltaRotation).mul(originalRotation).normalize()

        val originalScale = Vector3f()
        originalWorld.getScale(originalScale)

        // Here scale is applied before rotation, matching how T·R·S maps the local pivot.
        val bonePivotWorldOffset = bone.pivot.toVector3f()
        bonePivotWorldOffset.mul(originalScale)
        targetRotation.transform(bonePivotWorldOffset)

        val translation = targetPivotPos.toVector3f().sub(bonePivotWorldOffset)

        return Matrix4f()
            .translate(translation)
            .rotate(targetRotation)
            .scale(originalScale)
    }

    /**
     * 根据方向校正全局矩阵，但保持 pivot 位置固定。
     */
    fun buildTargetMatrixFromPositionAndDirection(
        targetPivotPos: Vec3,
        direction: Vec3,
        originalWorld: Matrix4f,
        bone: OBone,
        nextBonePivotLocal: Vec3? = null,  // 子骨骼 pivot（仅用于非 rootBone）
    ): Matrix4f {
        // A degenerate direction falls back to the position-only matrix.
        val targetDir = direction.normalize()
        if (targetDir.length() < 1e-6) {
            return buildTargetMatrixFromPosition(targetPivotPos, originalWorld, bone)
        }

        val originalRotation = Quaternionf()
        originalWorld.getNormalizedRotation(originalRotation)

        // 根据参数决定计算原始方向的方式
        val originalDirVec3f = if (nextBonePivotLocal != null) {
            // 非 rootBone：原始方向 = 子骨骼 pivot - 当前骨骼 pivot（全局坐标）
            val currentPivotGlobal = originalWorld.transformPosition(bone.pivot.toVector3f(), Vector3f())
            val nextPivotGlobal = originalWorld.transformPosition(nextBonePivotLocal.toVector3f(), Vector3f())
            Vector3f(nextPivotGlobal).sub(currentPivotGlobal)
        } else {
            // rootBone：原始方向 = (0, -1, 0) 变换到世界空间
            val originalDir = Vector3f(0f, -1f, 0f)
            originalRotation.transform(originalDir)
            originalDir
        }

        val originalLen = originalDirVec3f.length()
        if (originalLen < 1e-6f) {
            return buildTargetMatrixFromPosition(targetPivotPos, originalWorld, bone)
        }
        // Normalized in place so rotationTo receives a unit vector.
        originalDirVec3f.div(originalLen)

        val targetDirVec3f = targetDir.toVector3f()

        // 计算从原始方向到目标方向的旋转
        val deltaRotation = Quaternionf().rotationTo(originalDirVec3f, targetDirVec3f)

        // 新的世界旋转 = 增量旋转 * 原始旋转
        val targetRotation = Quaternionf(deltaRotation).mul(originalRotation)

        // 计算新的骨骼 pivot 世界坐标偏移
        val bonePivotLocal = bone.pivot.toVector3f()
        // Only rotation is applied to the offset, and the returned matrix has no scale component,
        // so originalWorld's scale is not carried over.
        val bonePivotWorldOffset = Vector3f(bonePivotLocal)
        targetRotation.transform(bonePivotWorldOffset)

        // Translation = targetPivotPos - bonePivotWorldOffset
        val translation = targetPivotPos.toVector3f().sub(bonePivotWorldOffset)

        return Matrix4f()
            .translate(translation)
            .rotate(targetRotation)
    }

    /**
     * 验证全局矩阵的一致性
     */
    fun validateConsistency(
        pose: PoseData,
        boneName: String,
        model: OModel,
        modelInstance: ModelInstance,
        threshold: Float = 0.0001f
    ): Float {
        // Uses its own cache; returns Float.MAX_VALUE if the bone is missing from the model or
        // from the instance pose.
        val cache = mutableMapOf<String, Matrix4f>()
        val globalTransform = computeGlobalTransform(pose, boneName, model, cache)
            ?: return Float.MAX_VALUE

        val bonePose = modelInstance.pose.bonePoses[boneName] ?: return Float.MAX_VALUE

        val bonePosePivot = bonePose.getSpaceBonePivot(Vec3.ZERO, 1f)
        val solverPivot = globalTransform.pivotPosition.toVector3f()

        // Euclidean distance between the two pivots; it is logged above threshold but returned
        // either way.
        val diff = Vector3f(solverPivot).sub(bonePosePivot).length()

        if (diff > threshold) {
            logger.warn("[IKSpaceSolver] 一致性告警: bone={}, diff={}, solver={}, bonePose={}",
                boneName, diff, solverPivot, bonePosePivot)
        }

        return diff
    }

    private val logger = LoggerFactory.getLogger(IKSpaceSolver::class.java)

    /**
     * The copy in worldMatrix keeps caller mutations from reaching the cache entry.
     */
    private fun extractGlobalTransform(worldMatrix: Matrix4f, bone: OBone): GlobalTransform {
        val pivotLocal = bone.pivot.toVector3f()
        val pivotGlobalVec3f = worldMatrix.transformPosition(pivotLocal, Vector3f())

        val rotation = Quaternionf()
        worldMatrix.getNormalizedRotation(rotation)

        val scale = Vector3f()
        worldMatrix.getScale(scale)

        return GlobalTransform(
            worldMatrix = Matrix4f(worldMatrix),
            pivotPosition = Vec3(pivotGlobalVec3f.x.toDouble(), pivotGlobalVec3f.y.toDouble(), pivotGlobalVec3f.z.toDouble()),
            rotation = rotation,
            scale = Vec3(scale.x.toDouble(), scale.y.toDouble(), scale.z.toDouble())
        )
    }

    private fun wrapAngle(angle: Double): Double {
        var result = angle
        // Each loop pass shifts by one full turn, bringing the value into [-π, π].
        while (result > Math.PI) result -= 2 * Math.PI
        while (result < -Math.PI) result += 2 * Math.PI
        return result
    }

    private fun Vec3.toVector3f(): Vector3f = Vector3f(x.toFloat(), y.toFloat(), z.toFloat())

    private fun Vec3.toNormalizedVector3f(): Vector3f? {
        val direction = this.toVector3f()
        val len = direction.length()
        // Near-zero, NaN or infinite lengths return null so callers can fall back.
        if (len < 1e-6f || !len.isFinite()) return null
        return direction.div(len)
    }

    private fun rotationBetweenNormals(from: Vector3f, to: Vector3f): Quaternionf {
        val dot = from.dot(to).coerceIn(-1f, 1f)
        return when {
            // Nearly parallel vectors need no rotation.
            dot > 0.999999f -> Quaternionf()
            dot < -0.999999f -> {
                // Antiparallel vectors need 180° about any axis perpendicular to from; X is tried
                // first, then Y if from lies along X.
                var axis = Vector3f(from).cross(Vector3f(1f, 0f, 0f))
                if (axis.lengthSquared() < 1e-6f) {
                    axis = Vector3f(from).cross(Vector3f(0f, 1f, 0f))
                }
                if (axis.lengthSquared() < 1e-6f) {
                    // Reached only when both cross products are degenerate, such as a near-zero
                    // from.
                    axis = Vector3f(0f, 0f, 1f)
                } else {
                    axis.normalize()
                }
                Quaternionf().fromAxisAngleRad(axis, Math.PI.toFloat())
            }
            else -> Quaternionf().rotationTo(from, to)
        }
    }
}
