package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.LoggerFactory
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class LegIKNode : NodeInstance(), IKDebugSupport {
    private val logger = LoggerFactory.getLogger(LegIKNode::class.java)

    /** 左右腿标识 */
    private var legSide: LegSide = LegSide.LEFT

    /** 上一次解算得到的膝盖弯曲方向，用于保持帧间连续 */
    private var lastBendDirComponent: Vec3f? = null

    private fun applyTwoBoneAnalyticSolve(
        chain: FabrikChain3D,
        target: Vec3f,
        poleTarget: Vec3f,
        poleAngleDeg: Float
    ) {
        // The analytic solve only handles two-bone chains; any other chain is left untouched. If
        // the root is on top of the target there is no axis, so it returns without changing the
        // chain.
        if (chain.numBones != 2) return

        val bone0 = chain.getBone(0)
        val bone1 = chain.getBone(1)
        val root = bone0.startLocation
        val upperLen = bone0.length()
        val lowerLen = bone1.length()
        // 最大伸展长度略小于两段骨骼长度之和
        val reach = (upperLen + lowerLen - 1.0e-4f).coerceAtLeast(1.0e-4f)

        val rootToTarget = Vec3f(target).minus(root)
        var targetDistance = rootToTarget.length()
        if (targetDistance < 1.0e-6f) return

        val chainDir = Vec3f(rootToTarget).normalise()
        // 目标超出可达范围时钳制到最大伸展长度
        if (targetDistance > reach) {
            targetDistance = reach
        }

        // 取极点相对链轴的垂直分量作为膝盖弯曲方向
        val targetToPole = Vec3f(poleTarget).minus(root)
        // The pole offset is projected onto the chain axis and that part is removed. What remains
        // is perpendicular to the axis, so only the pole's sideways offset picks the knee side.
        val projection = Vec3f(chainDir).times(targetToPole.dot(chainDir))
        var bendDir = Vec3f(targetToPole).minus(projection)
        val previousBendDir = lastBendDirComponent
        var usingPreviousBendDir = false

        // 若极点与链轴完全平行，则退化为使用当前关节偏转方向
        if (bendDir.length() < 1.0e-6f) {
            val jointOffset = Vec3f(bone0.endLocation).minus(root)
            val jointProjection = Vec3f(chainDir).times(jointOffset.dot(chainDir))
            bendDir = Vec3f(jointOffset).minus(jointProjection)
        }

        // Fallback order is the pole, then the current knee offset, then the previous frame's
        // bend, then +Z. A leftover previous direction is reused as-is, without pole rotation or
        // flip checks.
        if (bendDir.length() < 1.0e-6f) {
            if (previousBendDir != null && previousBendDir.length() >= 1.0e-6f) {
                // 当前极点布局退化，直接沿用上一帧膝盖弯曲方向
                bendDir = Vec3f(previousBendDir)
                usingPreviousBendDir = true
            } else {
                // 默认弯曲方向取 +Z
                bendDir = Vec3f(0f, 0f, 1f)
            }
        }

        if (!usingPreviousBendDir) {
            bendDir = bendDir.normalise()

            if (poleAngleDeg != 0f) {
                val angleRad = Math.toRadians(poleAngleDeg.toDouble()).toFloat()
                bendDir = rotateAroundAxis(bendDir, chainDir, angleRad)
            }

            // 保持膝盖角度连续：若新计算的弯曲方向与上一帧方向夹角为钝角，则翻转
            if (previousBendDir != null && previousBendDir.length() >= 1.0e-6f) {
                // A negative dot product means the bend flipped to the opposite side since the
                // last frame. Mirroring it back stops the knee from popping between frames.
                if (bendDir.dot(previousBendDir) < 0f) {
                    bendDir = Vec3f(bendDir).times(-1f)
                }
            }
        }

        val denom = 2f * upperLen * targetDistance
        val cosAngle = if (denom > 1.0e-6f) {
            // Law of cosines for the angle at the root between the chain axis and the upper bone.
            // For example, upper 1, lower 1 and distance 1.5 give (1 + 2.25 - 1) / 3 = 0.75.
            // Clamping to [-1, 1] keeps float error from pushing the value out of range, since the
            // sin below needs it there.
            val value = (upperLen * upperLen + targetDistance * targetDistance - lowerLen * lowerLen) / denom
            value.coerceIn(-1f, 1f)
        } else {
            0f
        }

        val sinAngle = sqrt((1f - cosAngle * cosAngle).coerceAtLeast(0f))

        // The knee is placed at upperLen along the axis by cos and along the bend direction by
        // sin. With the numbers above (cos 0.75, sin about 0.661) it sits 0.75 along the axis and
        // 0.661 to the side. This assumes bendDir is unit length and perpendicular to chainDir.
        val along = Vec3f(chainDir).times(upperLen * cosAngle)
        val lateral = Vec3f(bendDir).times(upperLen * sinAngle)
        val newKnee = Vec3f(root).plus(along).plus(lateral)

        // 末端放置在链方向上目标距离处
        val endEffector = Vec3f(chainDir).times(targetDistance)

        chain.baseLocation = Vec3f(root)
        bone0.setStartLocation(Vec3f(root))
        bone0.setEndLocation(Vec3f(newKnee))
        bone1.setStartLocation(Vec3f(newKnee))
        bone1.setEndLocation(Vec3f(root).plus(endEffector))
        // The stored bend direction feeds the continuity checks on the next solve. It is only
        // updated on a completed solve, not when the method returns early.
        lastBendDirComponent = Vec3f(bendDir)
    }

    /**
     * Rodrigues rotation of a vector around an axis. The result is only a correct rotation when
     * the axis is unit length. Both are normalised by the caller.
     */
    private fun rotateAroundAxis(vector: Vec3f, axis: Vec3f, angleRadians: Float): Vec3f {
        val cosTheta = cos(angleRadians)
        val sinTheta = sin(angleRadians)

        val parallel = Vec3f(vector).times(cosTheta)
        val cross = Vec3f(axis).cross(vector).times(sinTheta)
        val dotValue = axis.dot(vector)
        val normal = Vec3f(axis).times(dotValue * (1 - cosTheta))

        return Vec3f(parallel).plus(cross).plus(normal)
    }

    /**
     * 使用 IKSpaceSolver 将 FABRIK 结果写回为本地空间变换
     *
     * 逐骨骼由解算后的关节位置构建目标世界矩阵，再逆解为本地变换并按影响权重混合。
     */
    private fun applyIKResultWithSolver(
        context: GraphContext,
        inputPose: PoseData,
        chain: FabrikChain3D,
        definition: IKChainDefinition,
        model: OModel,
        matrixCache: MutableMap<String, Matrix4f>,
        influence: Float
    ): PoseData {
        val chainBoneNames = definition.bonePathNames
        val clampedInfluence = influence.coerceIn(0f, 1f)
        val newBoneTransforms = inputPose.boneTransforms.toMutableMap()

        val boneCount = chain.numBones
        val jointPositions = mutableListOf<Vec3>()
        // Joint positions are the start of each bone plus the end of the last bone, so N bones
        // give N + 1 pivots. Bone i in the chain names uses pivot i, and its direction points
        // toward pivot i + 1.
        for (i in 0 until boneCount) {
            val bone = chain.getBone(i)
            jointPositions.add(Vec3(bone.startLocation.x.toDouble(), bone.startLocation.y.toDouble(), bone.startLocation.z.toDouble()))
        }
        val lastBone = chain.getBone(boneCount - 1)
        jointPositions.add(Vec3(lastBone.endLocation.x.toDouble(), lastBone.endLocation.y.toDouble(), lastBone.endLocation.z.toDouble()))

        if (shouldDebugTraceLog() && jointPositions.size >= 3) {
            val root = jointPositions[0]
            val joint = jointPositions[1]
            val end = jointPositions[2]
            val v0 = root.subtract(joint)
            val v1 = end.subtract(joint)
            val len0 = v0.length()
            val len1 = v1.length()
            if (len0 > 1e-6 && len1 > 1e-6) {
                val dot = (v0.x * v1.x + v0.y * v1.y + v0.z * v1.z) / (len0 * len1)
                val angleDeg = Math.toDegrees(Math.acos(dot.coerceIn(-1.0, 1.0)))
                logger.debug(
                    "LegIKNode '{}' knee angle={}; legSide={}; root={}, joint={}, end={}",
                    id, String.format("%.2f", angleDeg), legSide, root, joint, end
                )
            } else {
                logger.debug("LegIKNode '{}' knee angle skipped (degenerate vectors), legSide={}", id, legSide)
            }
        }

        // Original world matrices are collected before the write-back loop. That loop replaces
        // cache entries with solved matrices, and later bones must still see their pre-IK
        // orientation.
        val originalWorldMatrices = mutableMapOf<String, Matrix4f>()
        for (boneName in chainBoneNames) {
            val bone = model.getBone(boneName) ?: continue
            val cachedWorldMatrix = matrixCache[boneName]
                ?: IKSpaceSolver.computeGlobalTransform(inputPose, boneName, model, matrixCache)?.worldMatrix
            if (cachedWorldMatrix != null) {
                originalWorldMatrices[boneName] = Matrix4f(cachedWorldMatrix)
                continue
            }

            val parentWorldMatrix = bone.parentName?.let { parentName ->
                matrixCache[parentName]
                    ?: IKSpaceSolver.computeGlobalTransform(inputPose, parentName, model, matrixCache)?.worldMatrix
                    ?: Matrix4f()
            } ?: Matrix4f()

            val originalLocalTransform = inputPose.getBoneTransform(boneName) ?: KeyAnimData()
            originalWorldMatrices[boneName] = Matrix4f(parentWorldMatrix).mul(IKSpaceSolver.buildLocalMatrix(originalLocalTransform, bone))
        }

        for (boneIndex in chainBoneNames.indices) {
            val boneName = chainBoneNames[boneIndex]
            val bone = model.getBone(boneName) ?: continue

            val originalLocalTransform = inputPose.getBoneTransform(boneName) ?: KeyAnimData()

            // The parent world matrix is read from the cache, which an earlier iteration may have
            // updated with the parent's solved pose. So each child is solved relative to its
            // already-moved parent, and the chain names must be ordered from root to tip.
            val parentWorldMatrix = bone.parentName?.let { parentName ->
                matrixCache[parentName]
                    ?: IKSpaceSolver.computeGlobalTransform(inputPose, parentName, model, matrixCache)?.worldMatrix
                    ?: Matrix4f()
            } ?: Matrix4f()

            val targetPivot = jointPositions.getOrNull(boneIndex) ?: continue

            val originalWorldMatrix = originalWorldMatrices[boneName]
                ?: Matrix4f(parentWorldMatrix).mul(IKSpaceSolver.buildLocalMatrix(originalLocalTransform, bone))

            // The last bone has no next pivot, so only its position is matched. Its orientation
            // comes from the original world matrix.
            val targetWorldMatrix = if (boneIndex < chainBoneNames.lastIndex) {
                val nextPivot = jointPositions.getOrNull(boneIndex + 1)
                val solvedDirection = nextPivot?.subtract(targetPivot)
                if (nextPivot != null && solvedDirection != null && solvedDirection.lengthSqr() > 1.0e-12) {
                    val nextBoneName = chainBoneNames[boneIndex + 1]
                    val nextBone = model.getBone(nextBoneName)
                    IKSpaceSolver.buildTargetMatrixFromPositionAndDirection(
                        targetPivotMC = targetPivot,
                        solvedDirMC = solvedDirection,
                        originalWorldMatrix = originalWorldMatrix,
                        bone = bone,
                        nextBonePivotMC = nextBone?.pivot
                    )
                } else {
                    IKSpaceSolver.buildTargetMatrixFromPosition(
                        targetPivotMC = targetPivot,
                        originalWorldMatrix = originalWorldMatrix,
                        bone = bone
                    )
                }
            } else {
                IKSpaceSolver.buildTargetMatrixFromPosition(
                    targetPivotMC = targetPivot,
                    originalWorldMatrix = originalWorldMatrix,
                    bone = bone
                )
            }

            val solvedTransform = IKSpaceSolver.solveLocalTransform(
                parentWorld = parentWorldMatrix,
                solvedWorld = targetWorldMatrix,
                bone = bone
            )
            // The solved Euler angles are adjusted for continuity against the input rotation,
            // which avoids jumps when angles wrap around.
            val ikWriteBackTransform = solvedTransform.copy(
                rotation = resolveLegIkContinuousEulerRotation(
                    previousEulerDegrees = originalLocalTransform.rotation,
                    nextEulerDegrees = solvedTransform.rotation
                )
            )
            if (shouldDebugTraceLog() &&
                hasMeaningfulRotationWrap(
                    raw = solvedTransform.rotation,
                    continuous = ikWriteBackTransform.rotation
                )
            ) {
                val currentTick = resolveCurrentGameTick(context)
                logger.debug(
                    "[LegIKRotationContinuity] node={} leg={} tick={} frame={} bone={} originalRot={} rawSolvedRot={} continuousRot={}",
                    id,
                    legSide,
                    currentTick ?: Long.MIN_VALUE,
                    context.animController.ikSamplingDebugFrameIndex,
                    boneName,
                    originalLocalTransform.rotation,
                    solvedTransform.rotation,
                    ikWriteBackTransform.rotation
                )
            }

            if (logger.isTraceEnabled) {
                logger.trace(
                    "LegIKNode '{}' writeback: bone={}, targetPivot={}, solvedPos={}, solvedRot={}",
                    id, boneName, targetPivot, ikWriteBackTransform.position, ikWriteBackTransform.rotation
                )
            }

            // Debug: 检查根骨骼的父世界位置
            if (boneIndex == 0) {
                val parentPos = Vector3f()
                parentWorldMatrix.getTranslation(parentPos)
            }

            // 关键安全检查：检测最终变换中的异常值
            if (ikWriteBackTransform.position.length() > 100.0 ||
                ikWriteBackTransform.rotation.x.isNaN() || ikWriteBackTransform.rotation.y.isNaN() ||
                ikWriteBackTransform.rotation.z.isNaN()) {
                logger.error("[IK异常] bone={} 逆解值异常！", boneName)
            }

            // Influence is clamped to [0, 1]. At 1 the IK result is used directly. Below that,
            // position and scale are lerped linearly, while rotation goes through quaternion slerp
            // to avoid Euler interpolation artefacts.
            val blendedTransform = if (clampedInfluence >= 1f) {
                ikWriteBackTransform
            } else {
                val lerpedPos = originalLocalTransform.position.lerp(ikWriteBackTransform.position, clampedInfluence.toDouble())
                val lerpedRot = lerpRotation(originalLocalTransform.rotation, ikWriteBackTransform.rotation, clampedInfluence.toDouble())
                val lerpedScl = originalLocalTransform.scale.lerp(ikWriteBackTransform.scale, clampedInfluence.toDouble())
                KeyAnimData(lerpedPos, lerpedRot, lerpedScl)
            }
            newBoneTransforms[boneName] = blendedTransform

            // 更新矩阵缓存
            val newLocalMatrix = IKSpaceSolver.buildLocalMatrix(blendedTransform, bone)
            val newWorldMatrix = Matrix4f(parentWorldMatrix).mul(newLocalMatrix)
            // The cache is updated with the blended world matrix so child bones later in the loop
            // build on it.
            matrixCache[boneName] = newWorldMatrix
        }

        return inputPose.copy(boneTransforms = newBoneTransforms)
    }

    /** 判断连续化前后的旋转是否存在明显差异 */
    private fun hasMeaningfulRotationWrap(raw: Vec3, continuous: Vec3): Boolean {
        // A tolerance of 0.001 per axis ignores float noise, so only real wrap corrections get
        // logged.
        return abs(raw.x - continuous.x) > 0.001 || abs(raw.y - continuous.y) > 0.001 ||
            abs(raw.z - continuous.z) > 0.001
    }

    /**
     * 四元数 Slerp 旋转插值
     */
    private fun lerpRotation(a: Vec3, b: Vec3, t: Double): Vec3 {
        // 欧拉角按 ZYX 顺序转换为四元数：rotateZYX(z, y, x)
        val qa = Quaternionf().rotateZYX(a.z.toFloat(), a.y.toFloat(), a.x.toFloat())
        val qb = Quaternionf().rotateZYX(b.z.toFloat(), b.y.toFloat(), b.x.toFloat())
        val result = Quaternionf(qa).slerp(qb, t.toFloat())
        // 使用 ZYX 顺序提取欧拉角
        val out = Vector3f()
        result.getEulerAnglesZYX(out)
        return Vec3(out.x.toDouble(), out.y.toDouble(), out.z.toDouble())
    }

    /**
     * 通过旋转根骨骼使腿部方向对准 IK 目标
     */
    private fun orientLegTowardsIKUsingSolver(
        localPose: PoseData,
        definition: IKChainDefinition,
        targetPosMC: Vec3,
        currentRootPivotMC: Vec3,
        currentEndPivotMC: Vec3,
        model: OModel
    ): PoseData {
        val chainBoneNames = definition.bonePathNames

        val fkDirMC = currentEndPivotMC.subtract(currentRootPivotMC)
        val ikTargetDirMC = targetPosMC.subtract(currentRootPivotMC)

        val fkLen = fkDirMC.length()
        val ikLen = ikTargetDirMC.length()

        // If either direction is near zero length, no alignment rotation is defined and the pose
        // is returned unchanged.
        if (fkLen < 1e-5 || ikLen < 1e-5) return localPose

        val fkDirMCJavaVec = Vector3f((fkDirMC.x / fkLen).toFloat(), (fkDirMC.y / fkLen).toFloat(), (fkDirMC.z / fkLen).toFloat())
        val ikTargetDirMCJavaVec = Vector3f((ikTargetDirMC.x / ikLen).toFloat(), (ikTargetDirMC.y / ikLen).toFloat(), (ikTargetDirMC.z / ikLen).toFloat())

        val alignRotMC = Quaternionf().rotationTo(fkDirMCJavaVec, ikTargetDirMCJavaVec)

        // With an empty chain, or a root bone that has no transform in the pose, the pose is
        // returned unchanged.
        val rootBoneName = chainBoneNames.firstOrNull() ?: return localPose
        val originalLocalTransform = localPose.getBoneTransform(rootBoneName) ?: return localPose

        // 欧拉角按 ZYX 顺序转换为四元数
        val originalMCQuat = Quaternionf().rotateZYX(originalLocalTransform.rotation.z.toFloat(), originalLocalTransform.rotation.y.toFloat(), originalLocalTransform.rotation.x.toFloat())

        // The alignment is multiplied on the left, so it is applied after the root's original
        // local rotation rather than inside it.
        val targetMCQuat = Quaternionf(alignRotMC).mul(originalMCQuat)
        // 使用 ZYX 顺序提取欧拉角
        val targetEulerMC = Vector3f()
        targetMCQuat.getEulerAnglesZYX(targetEulerMC)
        val newLocalEuler = Vec3(targetEulerMC.x.toDouble(), targetEulerMC.y.toDouble(), targetEulerMC.z.toDouble())

        val newBoneTransforms = localPose.boneTransforms.toMutableMap()
        newBoneTransforms[rootBoneName] = originalLocalTransform.copy(rotation = newLocalEuler)

        return localPose.copy(boneTransforms = newBoneTransforms)
    }
}
