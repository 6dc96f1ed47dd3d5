package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.origin.OBone
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

open class LegIKNode : NodeInstance(), IKDebugSupport {

    private var legSide: LegSide = LegSide.LEFT

    enum class LegSide {
        LEFT, RIGHT;

        companion object {
            /**
             * Matching ignores case. Any value other than "right" or "r", including an empty
             * string, maps to LEFT.
             */
            fun fromString(s: String): LegSide = when (s.lowercase()) {
                "right", "r" -> RIGHT
                else -> LEFT
            }
        }
    }

    /**
     * 旁路台阶后侧锁点：
     * 保持当前骨架姿态，仅对根关节做“锁定世界目标位姿”。
     */
    private fun anchorStairRearStraightBypassChain(
        context: GraphContext,
        localPose: PoseData,
        definition: IKChainDefinition,
        forcedLockWorldTarget: Vec3?,
        model: OModel,
        expectedPostTiltPitchOffsetDeg: Double
    ): PoseData {
        val targetWorld = forcedLockWorldTarget ?: return localPose
        if (!targetWorld.x.isFinite() || !targetWorld.y.isFinite() || !targetWorld.z.isFinite()) {
            return localPose
        }

        val chainBones = definition.bonePathNames
        if (chainBones.size < 2) return localPose

        val targetComponent = visibleWorldToComponent(context, targetWorld)
        if (!targetComponent.x.isFinite() || !targetComponent.y.isFinite() || !targetComponent.z.isFinite()) {
            return localPose
        }

        // 当前姿态参考点
        val previewComponentPose = previewStairRearGraphPostTilt(
            localPose = localPose,
            definition = definition,
            postTiltPitchOffsetDeg = expectedPostTiltPitchOffsetDeg
        )
        val (currentChainTransforms, _) = IKSpaceSolver.computeChainGlobalTransforms(
            pose = previewComponentPose,
            boneNames = chainBones,
            model = model
        )
        // The `!!` on the next line depends on this check; any bone in the chain that cannot be
        // resolved aborts the whole solve.
        if (currentChainTransforms.any { it == null }) return localPose
        val currentPivots = currentChainTransforms.map { it!!.pivotPosition }

        val rootPivot = currentPivots.first()
        val currentEnd = currentPivots.last()
        val currentDirection = currentEnd.subtract(rootPivot)
        val targetDirection = targetComponent.subtract(rootPivot)
        // A target sitting on the root pivot has no direction to aim at, so the pose is left as
        // is.
        if (!targetDirection.length().isFinite() || targetDirection.length() <= 1e-6) return localPose

        // If the end already lies within 1e-5 units of the target, the pose is returned unchanged
        // rather than applying a near-zero rotation.
        if (currentEnd.subtract(targetComponent).lengthSqr() <= 1e-10) return localPose

        val baseLeftSign = resolveStairRearOutwardAxisSign(definition, model)

        val firstBoneName = chainBones.first()
        val rootBone = model.getBone(firstBoneName) ?: return localPose
        val originalRootLocal = previewComponentPose.getBoneTransform(firstBoneName) ?: KeyAnimData()
        val originalRootGt = IKSpaceSolver.computeGlobalTransform(
            pose = previewComponentPose,
            boneName = firstBoneName,
            model = model,
            mutableMapOf()
        )
        val originalWorldMatrix = originalRootGt?.worldMatrix ?: return localPose
        // A root without a parent, or a parent that cannot be resolved, is solved against
        // identity, so its world matrix is treated as its local one.
        val parentWorldMatrix = rootBone.parentName?.let { parentName ->
            IKSpaceSolver.computeGlobalTransform(
                pose = previewComponentPose,
                boneName = parentName,
                model = model,
                mutableMapOf()
            )?.worldMatrix
        } ?: Matrix4f()
        val targetWorldMatrix = buildStairRearRootOnlyTargetMatrix(
            targetPivotPos = rootPivot,
            currentEndDirection = currentDirection,
            targetDirection = targetDirection,
            originalWorld = originalWorldMatrix,
            rootBone = rootBone,
            outwardAxisSign = baseLeftSign
        )
        val solvedLocalTransform = IKSpaceSolver.solveLocalTransform(
            parentWorldMatrix = parentWorldMatrix,
            targetWorldMatrix = targetWorldMatrix,
            bone = rootBone
        )

        // On a failed solve the input pose is returned unchanged rather than a partial result.
        if (!isSafeSolvedLocalTransform(solvedLocalTransform)) {
            return localPose
        }

        val newTransforms = localPose.boneTransforms.toMutableMap()

        // 将后倾角度补偿到此时的关节旋转上
        val postTiltPitchRad = Math.toRadians(expectedPostTiltPitchOffsetDeg.takeIf { it.isFinite() } ?: 0.0)
        // Only the solved rotation is kept; the root's local position stays as authored, so the
        // leg stays attached to its parent and the solver's translation is discarded.
        val connectedRootLocal = solvedLocalTransform.copy(position = originalRootLocal.position)
        val finalTransform = if (kotlin.math.abs(postTiltPitchRad) > 1e-7) {
            // The preview already includes the post-tilt pitch, so it is subtracted here on X. For
            // example, a 10° offset subtracts about 0.1745 rad from the root's X rotation.
            connectedRootLocal.copy(rotation = connectedRootLocal.rotation.add(-postTiltPitchRad, 0.0, 0.0))
        } else {
            connectedRootLocal
        }

        newTransforms[firstBoneName] = finalTransform
        return localPose.copy(boneTransforms = newTransforms)
    }

    /**
     * 只旋转根关节来把“根->末端点”方向拉向“（世界目标-根锚点）”方向，
     * 根关节位移保持不变（根关节位置不动）。
     */
    private fun buildStairRearRootOnlyTargetMatrix(
        targetPivotPos: Vec3,
        currentEndDirection: Vec3,
        targetDirection: Vec3,
        originalWorld: Matrix4f,
        rootBone: OBone,
        outwardAxisSign: Float
    ): Matrix4f {
        val currentDir = currentEndDirection.normalize()
        val targetDir = targetDirection.normalize()
        if (currentDir.lengthSqr() <= 1e-12 || targetDir.lengthSqr() <= 1e-12) {
            return IKSpaceSolver.buildTargetMatrixFromPosition(targetPivotPos, originalWorld, rootBone)
        }

        val targetX = toVector3f(targetDir)
        val currentX = toVector3f(currentDir)
        if (targetX.lengthSquared() <= 1e-12f || currentX.lengthSquared() <= 1e-12f) {
            return IKSpaceSolver.buildTargetMatrixFromPosition(targetPivotPos, originalWorld, rootBone)
        }

        targetX.normalize()
        currentX.normalize()

        val originalRot = Quaternionf()
        originalWorld.getNormalizedRotation(originalRot)
        // 第一步：直接沿“当前方向 -> 目标方向”旋转，保证 root-only 方向对齐正确
        val swingAlign = Quaternionf().rotationTo(currentX, targetX)
        // The swing is applied in world space, left-multiplied onto the original rotation.
        val baseRot = Quaternionf(swingAlign).mul(originalRot)

        // 第二步：在目标方向的垂直平面内补一个自旋，尽量把外侧轴拉回目标 X（左腿 +X / 右腿 -X）
        val baseTargetMatrix = buildStairRearTargetMatrixFromRotation(targetPivotPos, baseRot, rootBone)

        val wantedLocalAxis = Vector3f(outwardAxisSign, 0f, 0f)
        val currentOutward = Vector3f(wantedLocalAxis)
        baseRot.transform(currentOutward)

        // If the outward axis is parallel to the target direction, there is no plane in which to
        // twist, so the swing-only result is used.
        val currentProj = projectOntoPlane(currentOutward, targetX) ?: return baseTargetMatrix
        // This falls back to local +Z when the outward X axis is parallel to the target direction.
        val targetProj = projectOntoPlane(wantedLocalAxis, targetX)
            ?: projectOntoPlane(Vector3f(0f, 0f, 1f), targetX)
            ?: return baseTargetMatrix

        // Both vectors are unit vectors lying in the plane normal to `targetX`, so this rotation
        // is a pure twist about the target direction and keeps the alignment from the first step.
        val twistTo = Quaternionf().rotationTo(currentProj, targetProj)
        val finalRot = Quaternionf(twistTo).mul(baseRot)
        return buildStairRearTargetMatrixFromRotation(targetPivotPos, finalRot, rootBone)
    }

    private fun buildStairRearTargetMatrixFromRotation(
        targetPivotPos: Vec3,
        rotation: Quaternionf,
        rootBone: OBone
    ): Matrix4f {
        val rotatedRootPivot = toVector3f(rootBone.pivot).also { rotation.transform(it) }
        val translation = toVector3f(targetPivotPos).sub(rotatedRootPivot)
        // Translating by pivot minus rotated pivot makes the rotation pivot about the bone's
        // pivot. The pivot therefore ends up at `targetPivotPos`, and p maps to
        // R·(p−pivot)+target.
        return Matrix4f().translate(translation).rotate(rotation)
    }

    private fun resolveStairRearOutwardAxisSign(definition: IKChainDefinition, model: OModel): Float {
        // 由根关节枢轴 X 的符号决定外侧轴方向，无法判断时按左右腿取 +X / -X
        val rootBone = definition.rootBone
        val rootPivotX = rootBone
            ?.let { name -> model.getBone(name)?.pivot?.x }
            ?.takeIf { it.isFinite() && kotlin.math.abs(it) > 1e-6 }

        return when {
            // A pivot X of 0 counts as positive, but such values are already filtered out above.
            rootPivotX != null -> if (rootPivotX >= 0.0) 1f else -1f
            legSide == LegSide.LEFT -> 1f
            else -> -1f
        }
    }

    private fun projectOntoPlane(vector: Vector3f, normal: Vector3f): Vector3f? {
        if (normal.lengthSquared() <= 1e-12f) return null
        val unitNormal = Vector3f(normal).normalize()
        // This removes the component along the normal: v − (v·n)n.
        val projected = Vector3f(vector).sub(Vector3f(unitNormal).mul(vector.dot(unitNormal)))
        // A vector nearly parallel to the normal has no usable projection, so null is returned.
        if (projected.lengthSquared() <= 1e-10f) return null
        return projected.normalize()
    }

    private fun toVector3f(value: Vec3): Vector3f {
        return Vector3f(value.x.toFloat(), value.y.toFloat(), value.z.toFloat())
    }

    private fun resolveChainBoneWorldPositions(
        context: GraphContext,
        pose: PoseData,
        definition: IKChainDefinition
    ): List<Vec3>? {
        val model = context.modelController.getModel() ?: return null
        val origin = model.origin ?: return null
        val (globalTransforms, _) = IKSpaceSolver.computeChainGlobalTransforms(
            pose = pose,
            boneNames = definition.bonePathNames,
            model = origin
        )
        // One unresolved bone voids the whole list, so callers never receive a partial chain.
        if (globalTransforms.any { it == null }) return null

        return globalTransforms.map { gt ->
            visibleComponentToWorld(context, gt!!.pivotPosition)
        }
    }

    private fun maxDistanceFromLine(
        points: List<Vec3>,
        lineStart: Vec3?,
        lineEnd: Vec3?
    ): Double {
        // NaN signals "no measurable line", either because an endpoint is missing or the two
        // endpoints coincide. An empty point list also gives NaN.
        if (lineStart == null || lineEnd == null) return Double.NaN

        val vx = lineEnd.x - lineStart.x
        val vy = lineEnd.y - lineStart.y
        val vz = lineEnd.z - lineStart.z
        val lineLength = kotlin.math.sqrt(vx * vx + vy * vy + vz * vz)
        if (!lineLength.isFinite() || lineLength <= 1e-9) return Double.NaN

        val maxDistance = points.maxOfOrNull { point ->
            val wx = point.x - lineStart.x
            val wy = point.y - lineStart.y
            val wz = point.z - lineStart.z
            val cx = wy * vz - wz * vy
            val cy = wz * vx - wx * vz
            val cz = wx * vy - wy * vx
            // The cross product's magnitude divided by the line length gives the perpendicular
            // distance. For example, the point (0,1,0) against a line from the origin to (2,0,0)
            // gives |(0,0,−2)|/2 = 1.
            kotlin.math.sqrt(cx * cx + cy * cy + cz * cz) / lineLength
        }

        return maxDistance ?: Double.NaN
    }

    // 防御性校验：解出的局部变换出现 NaN/Infinity 或位移过大都判定为不安全
    private fun isSafeSolvedLocalTransform(transform: KeyAnimData): Boolean {
        if (!transform.position.x.isFinite() || !transform.position.y.isFinite() || !transform.position.z.isFinite()) return false
        if (!transform.rotation.x.isFinite() || !transform.rotation.y.isFinite() || !transform.rotation.z.isFinite()) return false
        // Translations longer than 100 units are rejected as runaway solutions. Rotation is only
        // checked for finiteness.
        if (transform.position.length() > 100.0) return false
        return true
    }

}
