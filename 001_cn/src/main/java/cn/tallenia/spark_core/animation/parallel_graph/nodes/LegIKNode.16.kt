package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.FootLockData
import cn.tallenia.spark_core.animation.parallel_graph.data.IkTargetData
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f
import kotlin.math.min

private const val STAIR_REAR_TAKEOVER_STRAIGHT_THIGH_PITCH_OFFSET_DEG = -13.0
private const val STAIR_REAR_TAKEOVER_STRAIGHT_MAX_THIGH_PITCH_OFFSET_DEG = 30.0
// 绕过姿态仍无法稳定贴合候选锚点时，需要回退到 IK 以优先保证“不穿模”。
private const val STAIR_REAR_STRAIGHT_BYPASS_MAX_ANCHOR_ERROR = 0.08
private const val STAIR_REAR_RECOVERY_MAX_REACH_RATIO = 0.90
const val STAIR_REAR_RECOVERY_IK_MIN_ACTIVE_ALPHA: Float = 0.05f

fun transformWorldPositionToComponent(
    worldPos: Vec3,
    worldMatrix: Matrix4f
): Vec3 {
    val inverse = Matrix4f(worldMatrix).invert()
    val v = Vector3f(worldPos.x.toFloat(), worldPos.y.toFloat(), worldPos.z.toFloat())
    inverse.transformPosition(v)
    return Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
}

fun transformComponentPositionToWorld(
    componentPos: Vec3,
    worldMatrix: Matrix4f
): Vec3 {
    val v = Vector3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
    worldMatrix.transformPosition(v)
    return Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
}

fun resolveLegIkTypedFootLock(
    context: GraphContext,
    effectorId: String,
    fallbackSide: String
): LegIkTypedCommand<FootLockData>? {
    val typed = resolveLegIkTypedPayload(context, "foot_lock", effectorId, fallbackSide) ?: return null
    // A payload of the wrong type yields null, the same as a missing payload.
    val payload = typed.payload as? FootLockData ?: return null
    return LegIkTypedCommand(payload, typed.key)
}

fun resolveLegIkTypedIkTarget(
    context: GraphContext,
    effectorId: String,
    fallbackSide: String
): IkTargetData? {
    val typed = resolveLegIkTypedPayload(context, "ik_target", effectorId, fallbackSide) ?: return null
    return typed.payload as? IkTargetData
}

private fun resolveLegIkTypedPayload(
    context: GraphContext,
    commandName: String,
    effectorId: String,
    fallbackSide: String
): LegIkTypedCommand<Any>? {
    val normalizedEffectorId = effectorId.trim().lowercase()
    val normalizedFallbackSide = fallbackSide.trim().lowercase()
    val candidateKeys = LinkedHashSet<String>()
    if (normalizedEffectorId.isNotBlank()) {
        candidateKeys.add(normalizedEffectorId)
    }
    if (normalizedFallbackSide.isNotBlank()) {
        candidateKeys.add(normalizedFallbackSide)
    }

    // The effector id is tried before the fallback side. The LinkedHashSet keeps that order and
    // drops the side when it equals the id.
    for (candidateKey in candidateKeys) {
        val contract = context.getGraphParameter("spark.command.$commandName.$candidateKey.payload")
        if (contract != null) {
            return LegIkTypedCommand(contract, candidateKey)
        }
    }

    // The per-key parameter always wins. The shared payloads map is only consulted when no
    // candidate key had its own entry.
    val rawMap = (context.getGraphParameter("spark.command.$commandName.payloads") as? Map<*, *>) ?: return null
    for (candidateKey in candidateKeys) {
        val direct = rawMap[candidateKey]
        if (direct != null) {
            return LegIkTypedCommand(direct, candidateKey)
        }
        // If no exact key matches, a trimmed case-insensitive match is taken. The returned key is
        // the map's own trimmed key, not the normalized candidate.
        val caseInsensitiveEntry = rawMap.entries.firstOrNull { (key, _) ->
            key?.toString()?.trim()?.equals(candidateKey, ignoreCase = true) == true
        } ?: continue
        val caseInsensitiveKey = caseInsensitiveEntry.key
        // A matching key with a null value moves on to the next candidate instead of ending the
        // search.
        val caseInsensitiveValue = caseInsensitiveEntry.value ?: continue
        return LegIkTypedCommand(
            caseInsensitiveValue,
            caseInsensitiveKey?.toString()?.trim().orEmpty()
        )
    }

    return null
}

/**
 * 当 root->target 距离超出 reach 上限时，构建“水平方向保持不变”的候选点：
 *
 * - 水平分量（dx, dz）保持 requested 原值；
 * - 求剩余竖直可达范围 h = sqrt(R_max^2 - planarDist^2)；
 * - y 偏差 dy 被夹到 [-h, h] 内。
 *
 * 这样可以让朝侧向远处伸脚时的 target 朝向不被 reach clamp 人为“拧正”。
 *
 * Java 可直接使用：
 * `LegIKNodeKt.resolveForcedFootLockPlanarPreservingReachTarget(root, target, maxDistance)`
 *
 * @return
 * - 若 maxDistance 非有限或过小、坐标差非有限，或 planarDist > maxDistance，返回 null。
 * - 其它情况返回水平分量不变、y 被夹入可达范围的点。
 */
fun resolveForcedFootLockPlanarPreservingReachTarget(
    rootComponent: Vec3,
    requestedComponent: Vec3,
    maxDistance: Double
): Vec3? {
    if (!maxDistance.isFinite() || maxDistance <= 1e-6) return null

    val dx = requestedComponent.x - rootComponent.x
    val dz = requestedComponent.z - rootComponent.z
    if (!dx.isFinite() || !dz.isFinite()) return null

    val planarDistSq = dx * dx + dz * dz
    val maxHorizontalSq = maxDistance * maxDistance
    // Only the horizontal distance is checked against the limit here. The vertical part is clamped
    // next, so the result never lies farther than maxDistance from root.
    if (planarDistSq > maxHorizontalSq) return null

    val dy = requestedComponent.y - rootComponent.y
    if (!dy.isFinite()) return null

    // 剩余的竖直可达范围用于约束 y 偏差。
    val remainingYSq = maxHorizontalSq - planarDistSq
    // Example: maxDistance 1.0, planar distance 0.6, so h = 0.8; a dy of -1.5 becomes -0.8.
    val yOffset = dy.coerceIn(-kotlin.math.sqrt(remainingYSq.coerceAtLeast(0.0)), kotlin.math.sqrt(remainingYSq.coerceAtLeast(0.0)))
    return Vec3(
        requestedComponent.x,
        rootComponent.y + yOffset,
        requestedComponent.z
    )
}

fun resolveForcedFootLockReachGuardMaxDistance(
    chainLength: Double,
    reachRatio: Float,
    reachSlack: Float
): Double {
    // A degenerate chain gives 0, which the reach guard does not reach because it returns early
    // for the same length.
    if (!chainLength.isFinite() || chainLength < 1e-5) return 0.0
    val safeRatio = if (reachRatio.isFinite()) {
        // The ratio is kept in [0.5, 0.999], so the guard always stays inside full chain extension
        // apart from the slack.
        reachRatio.coerceIn(0.5f, 0.999f).toDouble()
    } else {
        0.985
    }
    var safeSlack = if (reachSlack.isFinite()) reachSlack.toDouble().coerceAtLeast(0.0) else 0.0
    // Slack 限制在链长 5% 且最多 0.05 units 的范围内。
    safeSlack = safeSlack.coerceAtMost(min(0.05, chainLength * 0.05))
    // Example: chain 1.0, ratio 0.95, slack 0.1, so slack is capped at 0.05 and the result is 1.0.
    return (chainLength * safeRatio + safeSlack).coerceAtLeast(1e-4)
}

fun resolveForcedFootLockReachGuardTarget(
    rootComponent: Vec3,
    requestedComponent: Vec3,
    chainLength: Double,
    reachRatio: Float,
    reachSlack: Float,
    clampEnabled: Boolean = true
): ForcedFootLockReachGuardResult {
    // A near-zero chain disables the guard and reports no root, so rootOrigin being null marks
    // this case.
    if (chainLength < 1e-5) {
        return ForcedFootLockReachGuardResult(
            target = requestedComponent,
            requestedTarget = requestedComponent,
            rootOrigin = null,
            requestedDistance = 0.0,
            maxDistance = 0.0,
            appliedSlack = 0.0,
            clampApplied = false
        )
    }
    val toTarget = requestedComponent.subtract(rootComponent)
    val requestedDistance = toTarget.length()
    val maxDistance = resolveForcedFootLockReachGuardMaxDistance(
        chainLength = chainLength,
        reachRatio = reachRatio,
        reachSlack = reachSlack
    )
    // This is the slack actually added on top of chainLength * reachRatio, measured against the
    // raw ratio rather than the clamped one, and never negative.
    val appliedSlack = (maxDistance - chainLength * reachRatio).coerceAtLeast(0.0)
    // A requested distance under 1e-5 keeps the target as is, since normalize() on a near-zero
    // vector has no usable direction.
    if (requestedDistance < 1e-5 || !clampEnabled || requestedDistance <= maxDistance) {
        return ForcedFootLockReachGuardResult(
            target = requestedComponent,
            requestedTarget = requestedComponent,
            rootOrigin = rootComponent,
            requestedDistance = requestedDistance,
            maxDistance = maxDistance,
            appliedSlack = appliedSlack,
            clampApplied = false
        )
    }
    val guardedTarget = resolveForcedFootLockPlanarPreservingReachTarget(
        rootComponent = rootComponent,
        requestedComponent = requestedComponent,
        maxDistance = maxDistance
    ) ?: rootComponent.add(toTarget.normalize().scale(maxDistance))
    return ForcedFootLockReachGuardResult(
        target = guardedTarget,
        requestedTarget = requestedComponent,
        rootOrigin = rootComponent,
        requestedDistance = requestedDistance,
        maxDistance = maxDistance,
        appliedSlack = appliedSlack,
        clampApplied = true
    )
}

/**
 * 把腿部两骨 IK 的权重合并语义收拢为单一入口：
 *
 * - 恢复目标未激活时：取 baseInfluence * runtimeInfluence 与强制锁 alpha 中的较大值；
 * - 恢复目标激活时：取强制锁 alpha 与恢复目标 alpha 中的较大值。
 *
 * Java 可直接使用：
 * `LegIKNodeKt.resolveLegIkEffectiveSolveInfluence(baseInfluence, runtimeInfluence, forcedLockAlpha, recoveryTargetActive, recoveryTargetAlpha)`
 */
fun resolveLegIkEffectiveSolveInfluence(
    baseInfluence: Float,
    runtimeInfluence: Float,
    forcedLockAlpha: Float?,
    recoveryTargetActive: Boolean = false,
    recoveryTargetAlpha: Float = if (recoveryTargetActive) 1.0f else 0.0f
): Float {
    val merged = (baseInfluence * runtimeInfluence)
        .takeIf { it.isFinite() }
        ?.coerceIn(0.0f, 1.0f)
        ?: 0.0f
    // A lock alpha at or below 0.001 counts as no lock.
    val lockInfluence = forcedLockAlpha
        ?.takeIf { it.isFinite() && it > 0.001f }
        ?.coerceIn(0.0f, 1.0f)
        ?: 0.0f
    val recoveryInfluence = if (recoveryTargetActive) {
        recoveryTargetAlpha
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?: 1.0f
    } else {
        0.0f
    }
    // 恢复目标激活时不再叠乘 runtimeInfluence。
    return if (recoveryTargetActive) {
        // Recovery replaces the animated influence entirely, so it can raise or lower the result
        // compared with base * runtime.
        maxOf(lockInfluence, recoveryInfluence)
    } else {
        maxOf(merged, lockInfluence)
    }
}

fun resolveStairRearRecoveryTargetActive(
    targetAvailable: Boolean,
    ikAlpha: Float,
    minActiveAlpha: Float = STAIR_REAR_RECOVERY_IK_MIN_ACTIVE_ALPHA
): Boolean {
    if (!targetAvailable) return false
    if (!ikAlpha.isFinite()) return false
    val safeAlpha = ikAlpha.coerceIn(0.0f, 1.0f)
    val safeMinActiveAlpha = if (minActiveAlpha.isFinite()) {
        minActiveAlpha.coerceIn(0.0f, 1.0f)
    } else {
        STAIR_REAR_RECOVERY_IK_MIN_ACTIVE_ALPHA
    }
    // This is a strict comparison, so an alpha exactly at the minimum stays inactive.
    return safeAlpha > safeMinActiveAlpha
}

fun resolveStairRearRecoveryBlendedTarget(
    finalTarget: Vec3,
    recoveryTarget: Vec3,
    recoveryAlpha: Float
): Vec3 {
    val safeAlpha = if (recoveryAlpha.isFinite()) {
        recoveryAlpha.coerceIn(0.0f, 1.0f).toDouble()
    } else {
        // A non-finite alpha keeps finalTarget unchanged.
        0.0
    }
    return Vec3(
        finalTarget.x + (recoveryTarget.x - finalTarget.x) * safeAlpha,
        finalTarget.y + (recoveryTarget.y - finalTarget.y) * safeAlpha,
        finalTarget.z + (recoveryTarget.z - finalTarget.z) * safeAlpha
    )
}

fun resolveLegIkContinuousEulerRotation(
    referenceRotation: Vec3,
    solvedRotation: Vec3
): Vec3 {
    return Vec3(
        nearestEquivalentAngleRad(referenceRotation.x, solvedRotation.x),
        nearestEquivalentAngleRad(referenceRotation.y, solvedRotation.y),
        nearestEquivalentAngleRad(referenceRotation.z, solvedRotation.z)
    )
}

// 把 value 平移整数个 2π，使其最接近 reference。
private fun nearestEquivalentAngleRad(reference: Double, value: Double): Double {
    if (!reference.isFinite() || !value.isFinite()) return value
    val twoPi = Math.PI * 2.0
    if (twoPi <= 0.0) return value
    // Rounding to the nearest whole turn keeps the result within π of reference. For example,
    // reference 0.1 and value 6.2 give wraps -1, which yields about -0.083.
    val wraps = Math.rint((reference - value) / twoPi)
    return value + wraps * twoPi
}

fun applyStairRearTakeoverStraightBoneRotations(
    inputPose: PoseData,
    chainBoneNames: List<String>,
    thighPitchOffsetDeg: Double = STAIR_REAR_TAKEOVER_STRAIGHT_THIGH_PITCH_OFFSET_DEG,
    postTiltPitchOffsetDeg: Double = 0.0
): PoseData {
    // With fewer than two bones there is no thigh plus lower chain to straighten.
    if (chainBoneNames.size < 2) return inputPose

    val transforms = inputPose.boneTransforms.toMutableMap()
    var changed = false
    val safeThighPitchOffsetDeg = if (thighPitchOffsetDeg.isFinite()) {
        thighPitchOffsetDeg.coerceIn(
            -STAIR_REAR_TAKEOVER_STRAIGHT_MAX_THIGH_PITCH_OFFSET_DEG,
            STAIR_REAR_TAKEOVER_STRAIGHT_MAX_THIGH_PITCH_OFFSET_DEG
        )
    } else {
        0.0
    }
    val safePostTiltPitchOffsetDeg = if (postTiltPitchOffsetDeg.isFinite()) {
        postTiltPitchOffsetDeg
    } else {
        0.0
    }
    // 这里使用的是偏置叠加顺序下的“组合最终 pitch”拆分。
    // 最终生效的联合出口是：
    // finalRootPitch = preTiltPitch + postTiltPitch
    // 因此下面需要先写入 root 在 tilt 前的 pitch，才能避免二次叠加出双份角度。
    val preTiltPitchOffsetDeg = safeThighPitchOffsetDeg - safePostTiltPitchOffsetDeg

    val rootBone = transforms[chainBoneNames.first()]
    if (rootBone != null) {
        val targetRootRotation = Vec3(
            Math.toRadians(preTiltPitchOffsetDeg),
            0.0,
            0.0
        )
        if (rootBone.rotation != targetRootRotation) {
            // The root rotation is replaced outright, not added to: any yaw and roll from the
            // input animation are dropped.
            transforms[chainBoneNames.first()] = rootBone.copy(rotation = targetRootRotation)
            changed = true
        }
    }

    // Every bone after the root is reset to zero rotation, so the chain below the thigh comes out
    // straight.
    chainBoneNames.drop(1).forEach { boneName ->
        val bone = transforms[boneName] ?: return@forEach
        if (bone.rotation != Vec3.ZERO) {
            transforms[boneName] = bone.copy(rotation = Vec3.ZERO)
            changed = true
        }
    }
    // The input pose is returned as is when nothing changed, so callers can detect a no-op by
    // reference.
    return if (changed) inputPose.copy(boneTransforms = transforms) else inputPose
}

fun applyStairRearLegThighTilt(
    inputPose: PoseData,
    chainBoneNames: List<String>,
    thighPitchOffsetDeg: Double
): PoseData {
    return applyStairLegThighTilt(
        inputPose = inputPose,
        chainBoneNames = chainBoneNames,
        thighPitchOffsetDeg = thighPitchOffsetDeg,
        maxAbsPitchOffsetDeg = STAIR_REAR_TAKEOVER_STRAIGHT_MAX_THIGH_PITCH_OFFSET_DEG
    )
}

private fun applyStairLegThighTilt(
    inputPose: PoseData,
    chainBoneNames: List<String>,
    thighPitchOffsetDeg: Double,
    maxAbsPitchOffsetDeg: Double
): PoseData {
    if (chainBoneNames.isEmpty()) return inputPose

    val transforms = inputPose.boneTransforms.toMutableMap()
    var changed = false
    val safeMaxAbsPitchOffsetDeg = if (maxAbsPitchOffsetDeg.isFinite() && maxAbsPitchOffsetDeg >= 0.0) {
        maxAbsPitchOffsetDeg
    } else {
        STAIR_REAR_TAKEOVER_STRAIGHT_MAX_THIGH_PITCH_OFFSET_DEG
    }
    val safeThighPitchOffsetDeg = if (thighPitchOffsetDeg.isFinite()) {
        thighPitchOffsetDeg.coerceIn(-safeMaxAbsPitchOffsetDeg, safeMaxAbsPitchOffsetDeg)
    } else {
        0.0
    }
    val safeThighPitchOffsetRad = Math.toRadians(safeThighPitchOffsetDeg)

    val rootBone = transforms[chainBoneNames.first()]
    if (rootBone != null) {
        // Unlike the straight takeover, this adds the pitch to the existing rotation, so applying
        // it twice doubles the tilt.
        val targetRootRotation = rootBone.rotation.add(
            safeThighPitchOffsetRad,
            0.0,
            0.0
        )
        if (rootBone.rotation != targetRootRotation) {
            transforms[chainBoneNames.first()] = rootBone.copy(rotation = targetRootRotation)
            changed = true
        }
    }
    return if (changed) inputPose.copy(boneTransforms = transforms) else inputPose
}

/**
 * 判断直腿 bypass 候选姿态是否应该回退到 IK。
 *
 * 目标 reach 被夹紧时总是回退；否则当锚点误差为有限值且超过阈值时回退，以优先保证反穿模。
 *
 * Java 可直接使用：
 * `LegIKNodeKt.shouldFallbackStairRearStraightBypassToIk(anchorError, targetReachClamped, maxAnchorError)`
 */
fun shouldFallbackStairRearStraightBypassToIk(
    anchorError: Double,
    targetReachClamped: Boolean,
    maxAnchorError: Double = STAIR_REAR_STRAIGHT_BYPASS_MAX_ANCHOR_ERROR
): Boolean {
    // A clamped reach means the candidate cannot touch its anchor, so the anchor error is not
    // consulted.
    if (targetReachClamped) {
        return true
    }
    val safeMaxAnchorError = if (maxAnchorError.isFinite() && maxAnchorError >= 0.0) {
        maxAnchorError
    } else {
        STAIR_REAR_STRAIGHT_BYPASS_MAX_ANCHOR_ERROR
    }
    // A NaN or infinite error never triggers the fallback on its own.
    return anchorError.isFinite() && anchorError > safeMaxAnchorError
}
