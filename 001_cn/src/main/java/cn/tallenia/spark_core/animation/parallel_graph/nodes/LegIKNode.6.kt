package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

open class LegIKNode : NodeInstance(), IKDebugSupport {

    private val logger = LoggerFactory.getLogger(LegIKNode::class.java)

    enum class LegSide {
        LEFT,
        RIGHT,
        ;

        companion object {
            fun fromString(s: String): LegSide = when (s.lowercase()) {
                "right", "r" -> RIGHT
                else -> LEFT
            }
        }
    }

    private var legSide: LegSide = LegSide.LEFT

    private var thighAxisComponent: Vec3? = null

    private fun previewStairRearGraphPostTilt(
        localPose: PoseData,
        definition: IKChainDefinition,
        postTiltPitchOffsetDeg: Double
    ): PoseData {
        val rootBoneName = definition.rootBone ?: return localPose
        // Non-finite offsets are treated as 0, which leaves the pose untouched.
        val safePitchDeg = postTiltPitchOffsetDeg.takeIf { it.isFinite() } ?: 0.0
        if (kotlin.math.abs(safePitchDeg) <= 1.0e-7) return localPose
        val rootTransform = localPose.getBoneTransform(rootBoneName) ?: return localPose
        val postTiltRotation = rootTransform.rotation.add(Math.toRadians(safePitchDeg), 0.0, 0.0)
        // The add can still return an equal rotation for very tiny offsets. Returning the original
        // pose avoids copying the bone map.
        if (postTiltRotation == rootTransform.rotation) return localPose
        // The map is copied so the incoming pose is never mutated. Only the root entry is
        // replaced.
        val nextBoneTransforms = localPose.boneTransforms.toMutableMap()
        nextBoneTransforms[rootBoneName] = rootTransform.copy(rotation = postTiltRotation)
        return localPose.copy(boneTransforms = nextBoneTransforms)
    }

    private fun resolveFootBoneWorldPosition(
        context: GraphContext,
        pose: PoseData,
        definition: IKChainDefinition
    ): Vec3? {
        val model = context.modelController.getModel() ?: return null
        val origin = model.getOrigin() ?: return null
        val footBoneName = definition.endEffectorBone
            ?: definition.bonePathNames.lastOrNull()
            ?: return null
        // A fresh memo cache is used on each call, because cached transforms would go stale once
        // the pose changes.
        val footComponent = IKSpaceSolver.computeGlobalTransform(
            pose = pose,
            targetBoneName = footBoneName,
            model = origin,
            memoCache = mutableMapOf()
        )?.pivotPosition ?: return null
        return visibleComponentToWorld(context, footComponent)
    }

    private fun anchorSolvedEndEffectorToForcedLock(
        context: GraphContext,
        pose: PoseData,
        definition: IKChainDefinition,
        targetWorld: Vec3
    ): PoseData {
        val model = context.modelController.getModel() ?: return pose
        val origin = model.getOrigin() ?: return pose
        val footBoneName = definition.endEffectorBone
            ?: definition.bonePathNames.lastOrNull()
            ?: return pose
        val currentFootComponent = IKSpaceSolver.computeGlobalTransform(
            pose = pose,
            targetBoneName = footBoneName,
            model = origin,
            memoCache = mutableMapOf()
        )?.pivotPosition ?: return pose
        val currentFootWorld = visibleComponentToWorld(context, currentFootComponent)
        val worldDelta = targetWorld.subtract(currentFootWorld)
        // A non-finite delta would corrupt the root position, so the pose is kept as is.
        if (!worldDelta.x.isFinite() || !worldDelta.y.isFinite() || !worldDelta.z.isFinite()) return pose
        // Below 1e-6 units of distance the foot already counts as locked.
        if (worldDelta.lengthSqr() <= 1.0e-12) return pose

        // The shift goes onto the first bone of the path and moves the whole chain rigidly. This
        // differs from definition.rootBone, which is used by the post-tilt preview.
        val rootBoneName = definition.bonePathNames.firstOrNull() ?: return pose
        val rootTransform = pose.getBoneTransform(rootBoneName) ?: return pose
        // shiftedFootWorld equals targetWorld, but going through the world-to-component mapping
        // turns the world offset into a component-space offset for the root bone position.
        val shiftedFootWorld = currentFootWorld.add(worldDelta)
        val shiftedFootComponent = visibleWorldToComponent(context, shiftedFootWorld)
        val rootDeltaComponent = shiftedFootComponent.subtract(currentFootComponent)
        val nextRootTransform = rootTransform.copy(
            position = rootTransform.position.add(rootDeltaComponent)
        )
        val nextBoneTransforms = pose.boneTransforms.toMutableMap()
        nextBoneTransforms[rootBoneName] = nextRootTransform
        return pose.copy(boneTransforms = nextBoneTransforms)
    }

    /**
     * 固定锁定源角度限制
     *
     * 根据大腿轴向将锁定位置的水平方向约束在 angleLimitDeg 内。
     * 使用 X-Z 平面投影计算角度差，但保留锁定目标的原始 Y 坐标。
     */
    private fun applyFootLockAngleLimit(
        lockedComponent: Vec3,
        angleLimitDeg: Float
    ): Vec3 {
        // 大腿轴向，未设置时按左右腿取默认值
        val axis = thighAxisComponent ?: when (legSide) {
            // Defaults are used when thighAxisComponent has not been set. Only the sign of the
            // default matters, because the axis is normalized in X-Z.
            LegSide.LEFT -> Vec3(-1.0, 0.0, 0.0)   // thigh -X
            LegSide.RIGHT -> Vec3(1.0, 0.0, 0.0)    // thigh +X
        }
        val axisXZ = Vec3(axis.x, 0.0, axis.z)
        val axisLen = axisXZ.length()
        // A thigh axis that is vertical or zero has no horizontal direction to measure against, so
        // the lock is left unconstrained.
        if (axisLen < 1e-6) return lockedComponent

        val thighAxisXZ = Vec3(axisXZ.x / axisLen, 0.0, axisXZ.z / axisLen)
        val targetXZ = Vec3(lockedComponent.x, 0.0, lockedComponent.z)
        val targetLen = targetXZ.length()
        // A target directly above or below the origin has no horizontal angle, so it is passed
        // through as is.
        if (targetLen < 1e-6) return lockedComponent

        // 有向角度计算（X-Z 平面 cross/dot → 角度）
        val dot = thighAxisXZ.x * targetXZ.x + thighAxisXZ.z * targetXZ.z
        // This is the 2D cross product in the X-Z plane. Together with the dot product, atan2
        // gives a signed angle in (-180, 180] degrees from the thigh axis to the target.
        val cross = thighAxisXZ.x * targetXZ.z - thighAxisXZ.z * targetXZ.x
        val angleDeg = Math.toDegrees(atan2(cross, dot))

        if (abs(angleDeg) <= angleLimitDeg) return lockedComponent // 无需修正

        val clampedDeg = angleDeg.coerceIn(-angleLimitDeg.toDouble(), angleLimitDeg.toDouble())
        if (shouldDebugTraceLog()) {
            logger.debug("LegIKNode '{}' 角度限制触发: angleDeg={}, constrained={}, legSide={}", id, angleDeg, clampedDeg, legSide)
        }
        val clampedRad = Math.toRadians(clampedDeg)
        val cosA = cos(clampedRad)
        val sinA = sin(clampedRad)

        // This rotates the unit thigh axis by the clamped angle in the same signed sense used for
        // the cross product. Example: axis (1,0,0) with limit 30 gives (cos30, 0, sin30).
        val clampedDir = Vec3(
            thighAxisXZ.x * cosA - thighAxisXZ.z * sinA,
            0.0,
            thighAxisXZ.x * sinA + thighAxisXZ.z * cosA
        )

        // 按锁定目标的水平长度缩放，保留原始 Y
        return Vec3(
            clampedDir.x * targetLen,
            lockedComponent.y,          // 保留原始 Y
            clampedDir.z * targetLen
        )
    }

    private fun applyForcedFootLockReachGuard(
        context: GraphContext,
        localPose: PoseData,
        rootBoneName: String,
        chainLength: Double,
        requestedTarget: Vec3,
        model: OModel,
        reachSlack: Float,
        clampEnabled: Boolean
    ): ForcedFootLockReachGuardResult {
        // A degenerate chain cannot define a reach limit, so the request passes through unclamped,
        // with zero distances.
        if (chainLength < 1e-5) {
            return ForcedFootLockReachGuardResult(requestedTarget, requestedTarget, null, 0.0, 0.0, 0.0, false)
        }

        val solverMemoCache: MutableMap<String, Any?> = mutableMapOf()

        val root = IKSpaceSolver.computeGlobalTransform(
            pose = localPose,
            targetBoneName = rootBoneName,
            model = model,
            memoCache = solverMemoCache
        )?.pivotPosition
            ?: return ForcedFootLockReachGuardResult(requestedTarget, requestedTarget, null, 0.0, 0.0, 0.0, false)

        // The ratio is clamped so a bad parameter can neither collapse the reach below half the
        // chain nor let the foot hit full extension.
        val reachRatio = getFloatParam("forcedLockReachRatio", "forced_lock_reach_ratio", 0.985f, context)
            .coerceIn(0.5f, 0.999f)
        val result = resolveForcedFootLockReachGuardTarget(
            root,
            requestedTarget,
            chainLength,
            reachRatio,
            reachSlack,
            clampEnabled
        )

        if (!result.clamped) {
            // With clamping disabled, an overreach is only logged and is not corrected.
            if (!clampEnabled && result.requestedDistance > result.maxDistance && shouldDebugTraceLog()) {
                logger.debug(
                    "LegIKNode '{}' forced lock reach guard bypassed: legSide={} requestedDist={} maxDist={} reachSlack={} root={} requestedTarget={} requestedWorld={}",
                    id,
                    legSide,
                    "%.4f".format(result.requestedDistance),
                    "%.4f".format(result.maxDistance),
                    "%.4f".format(result.reachSlack),
                    root,
                    requestedTarget,
                    visibleComponentToWorld(context, requestedTarget)
                )
            }
            return result
        }

        if (shouldDebugTraceLog()) {
            logger.debug(
                "LegIKNode '{}' forced lock reach guard: legSide={} requestedDist={} maxDist={} reachSlack={} root={} requestedTarget={} guardedTarget={} requestedWorld={} guardedWorld={}",
                id,
                legSide,
                "%.4f".format(result.requestedDistance),
                "%.4f".format(result.maxDistance),
                "%.4f".format(result.reachSlack),
                root,
                requestedTarget,
                result.targetComponent,
                visibleComponentToWorld(context, requestedTarget),
                visibleComponentToWorld(context, result.targetComponent)
            )
        }
        return result
    }

    private fun readGraphBoolean(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toDouble() > 0.5
            is String -> value.trim().lowercase() in setOf("1", "true", "yes", "on")
            else -> false
        }
    }

    private fun readGraphDouble(value: Any?): Double? {
        return when (value) {
            is Number -> value.toDouble().takeIf { it.isFinite() }
            is String -> value.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
            else -> null
        }
    }

    /**
     * 固定锁定前的柔性伸展补偿
     *
     * 目标距离超过 chainLength * softIKRatio 后，按指数曲线压缩超出部分，
     * 结果长度不超过 chainLength - 0.01。
     */
    private fun applySoftIKWithSolver(
        localPose: PoseData,
        rootBoneName: String,
        chainLength: Double,
        targetPos: Vec3,
        softIKRatio: Float,
        model: OModel
    ): Vec3 {
        if (chainLength < 1e-5) return targetPos
        
        val solverMemoCache: MutableMap<String, Any?> = mutableMapOf()

        val rootGlobalTransform = IKSpaceSolver.computeGlobalTransform(
            pose = localPose,
            targetBoneName = rootBoneName,
            model = model,
            memoCache = solverMemoCache
        ) ?: return targetPos

        val rootPosition = rootGlobalTransform.pivotPosition

        val rootToTarget = targetPos.subtract(rootPosition)
        val distanceToTarget = rootToTarget.length()

        if (distanceToTarget < 1e-5) return targetPos

        val softStartLength = chainLength * softIKRatio

        if (distanceToTarget <= softStartLength) {
            return targetPos
        }

        val excessDistance = distanceToTarget - softStartLength
        // The floor keeps the division finite when softIKRatio is 1 or more. Then normalizedExcess
        // gets very large and softFactor saturates at 1.
        val softRange = (chainLength - softStartLength).coerceAtLeast(1e-5)
        val normalizedExcess = excessDistance / softRange

        // Easing curve: softFactor rises from 0 toward 1, reaching about 0.95 at one full
        // softRange of excess. With the 0.95 factor the eased extra stays under 95% of the soft
        // range.
        val softFactor = 1.0 - kotlin.math.exp(-normalizedExcess * 3.0)

        // Example: chainLength 1.0, softIKRatio 0.9 gives softStart 0.9 and softRange 0.1. A
        // target at 1.0 gives normalizedExcess 1, softFactor ≈ 0.950 and extra ≈ 0.0903, so the
        // effective length is ≈ 0.990.
        val softenedExtra = (chainLength - softStartLength) * softFactor * 0.95

        val effectiveLength = softStartLength + softenedExtra

        val direction = rootToTarget.normalize()
        // The final cap keeps the target at least 0.01 inside the chain length, so the leg never
        // reaches full extension, even when softIKRatio is 1 or above.
        val softenedTarget = rootPosition.add(direction.scale(effectiveLength.coerceAtMost(chainLength - 0.01)))

        return softenedTarget
    }

    /**
     * 应用拉伸控制
     *
     * 启用拉伸时，目标距离超过 chainLength * startStretchRatio 后，
     * 允许链条伸长至 chainLength * maxStretchScale；否则限制在链长以内。
     */
    private fun applyStretchingControlWithSolver(
        localPose: PoseData,
        rootBoneName: String,
        chainLength: Double,
        targetPos: Vec3,
        definition: IKChainDefinition,
        model: OModel
    ): Vec3 {
        if (chainLength < 1e-5) return targetPos
        
        val solverMemoCache: MutableMap<String, Any?> = mutableMapOf()

        // 计算根骨骼全局位置
        val rootGlobalTransform = IKSpaceSolver.computeGlobalTransform(
            pose = localPose,
            targetBoneName = rootBoneName,
            model = model,
            memoCache = solverMemoCache
        ) ?: return targetPos

        val rootPosition = rootGlobalTransform.pivotPosition
        val rootToTarget = targetPos.subtract(rootPosition)
        val distanceToTarget = rootToTarget.length()

        if (distanceToTarget < 1e-5) return targetPos

        val allowStretching = definition.allowStretching
        val startStretchRatio = definition.startStretchRatio
        val maxStretchScale = definition.maxStretchScale

        // Stretching applies only when all three settings agree. Any other mix falls back to the
        // non-stretch clamp just under chainLength.
        val finalDistance = if (allowStretching && startStretchRatio < 1.0 && maxStretchScale > 1.0) {
            val startStretchLength = (chainLength * startStretchRatio).coerceAtLeast(0.0001)
            val maxStretchLength = chainLength * maxStretchScale
            
            if (distanceToTarget <= startStretchLength) {
                // Below the stretch start the distance is still capped just under chainLength,
                // because startStretchLength can be larger than chainLength.
                distanceToTarget.coerceAtMost(chainLength - 0.0001)
            } else {
                // 允许在 startStretchLength 与 maxStretchLength 之间拉伸
                distanceToTarget.coerceIn(startStretchLength, maxStretchLength)
            }
        } else {
            // 不拉伸：限制在链长以内
            distanceToTarget.coerceAtMost(chainLength - 0.0001)
        }

        val direction = rootToTarget.normalize()
        // When the clamp barely moved the distance (under 1e-4), the original target is returned
        // unchanged, so no normalize round-off is added.
        if ((finalDistance - distanceToTarget) * (finalDistance - distanceToTarget) < 1e-8) return targetPos
        
        return rootPosition.add(direction.scale(finalDistance))
    }
}
