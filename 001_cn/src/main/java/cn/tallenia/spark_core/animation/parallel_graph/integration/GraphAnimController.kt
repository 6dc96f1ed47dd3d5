package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.anim.play.root.LocomotionOwnershipPolicy
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionRuntimePolicy
import kotlin.math.abs
import net.minecraft.util.Mth

private const val PROGRAM_YAW_WRITER_PARAM = "spark.locomotion.program_yaw_writer"
private const val DEFAULT_ROOT_MOTION_VISUAL_YAW_SIGN = -1f
private const val ROOT_MOTION_RELEASE_COMMIT_MAX_TICK = 8

internal fun resolveProgramYawWriter(
    graphParameters: Map<String, Any>,
): ProgramYawWriter =
    ProgramYawWriter.from(graphParameters[PROGRAM_YAW_WRITER_PARAM])

internal fun resolveProgramYawWriter(
    graphParameters: Map<String, Any>,
    rootMotionPolicy: RootMotionRuntimePolicy,
    playerControlled: Boolean,
): ProgramYawWriter {
    val publisher = graphParameters["spark.locomotion.publisher"]?.toString()?.trim()?.lowercase()
    // Non-player graphs that own planar movement default to the driver writing yaw.
    val writer = if (rootMotionPolicy.ownsPlanarMovement && !playerControlled && publisher != "player") {
        val requestedWriter = graphParameters[PROGRAM_YAW_WRITER_PARAM]
        if (requestedWriter != null) ProgramYawWriter.from(requestedWriter) else ProgramYawWriter.DRIVER
    } else {
        resolveProgramYawWriter(graphParameters)
    }
    // An npc publisher never keeps TURN_SYSTEM as writer; it is downgraded to NONE even when
    // requested explicitly.
    return if (publisher == "npc" && writer == ProgramYawWriter.TURN_SYSTEM) ProgramYawWriter.NONE else writer
}

internal fun shouldAllowTurnSystemYawWrites(
    rootMotionPolicy: RootMotionRuntimePolicy,
    programYawWriter: ProgramYawWriter = ProgramYawWriter.TURN_SYSTEM,
): Boolean = rootMotionPolicy.ownership.turnSystemYawWritesAllowed &&
    programYawWriter == ProgramYawWriter.TURN_SYSTEM

internal fun publishLocomotionOwnershipParameters(
    graphParameters: MutableMap<String, Any>,
    ownership: LocomotionOwnershipPolicy,
    programYawWriter: ProgramYawWriter,
    turnSystemWriteAllowed: Boolean,
) {
    // Owner enums are published as lowercase names, matching the lowercase form of the writer
    // parameter.
    graphParameters["spark.locomotion.planar_owner"] = ownership.planarOwner.name.lowercase()
    graphParameters["spark.locomotion.yaw_owner"] = ownership.yawOwner.name.lowercase()
    graphParameters["spark.locomotion.vertical_owner"] = ownership.verticalOwner.name.lowercase()
    graphParameters[PROGRAM_YAW_WRITER_PARAM] = programYawWriter.name.lowercase()
    // Both keys carry the same 1f/0f flag so that readers of either name see a consistent value.
    graphParameters["spark.locomotion.turn_system_write_allowed"] = if (turnSystemWriteAllowed) 1f else 0f
    graphParameters["spark.turn_system.yaw_writes_allowed"] = if (turnSystemWriteAllowed) 1f else 0f
}

internal fun resolveRootMotionVisualReleaseYaw(
    bodyYawDeg: Float,
    visualYawRad: Double,
    visualYawSign: Float = DEFAULT_ROOT_MOTION_VISUAL_YAW_SIGN,
    desiredYawDeg: Float? = null,
): Float {
    // A finite desired yaw overrides the visual derivation entirely; NaN or infinite values fall
    // through to it.
    val desired = desiredYawDeg?.takeIf { it.isFinite() }
    if (desired != null) {
        return Mth.wrapDegrees(desired)
    }
    // The visual yaw is converted to degrees and flipped by the sign, so with the default -1 a
    // visual yaw of +0.1 rad turns a body yaw of 90 into about 84.27.
    val deltaDeg = Math.toDegrees(visualYawRad).toFloat() * visualYawSign
    return Mth.wrapDegrees(bodyYawDeg + deltaDeg)
}

internal fun resolveRootMotionVisualReleaseTargetYaw(
    rootMotionBodyYawDeg: Float?,
    aimYawDeg: Float?,
    locomotionDesiredYawDeg: Float?,
): Float? = sequenceOf(rootMotionBodyYawDeg, aimYawDeg, locomotionDesiredYawDeg)
    .firstOrNull { it?.isFinite() == true }
    ?.let(Mth::wrapDegrees)

internal fun resolveFootLockAwareMeshRecoveryRestoreOffset(
    currentOffsetY: Double,
    proposedOffsetY: Double,
    deltaTimeSec: Double,
    frontLockActive: Boolean,
    maxRiseSpeed: Double,
    @Suppress("UNUSED_PARAMETER") syncRestoreTicksRemaining: Int? = null,
): FootLockAwareMeshRecoveryRestoreOffset {
    // Non-finite inputs are neutralised rather than propagated: offsets are clamped to at most 0,
    // a bad proposal falls back to the current offset, and a bad dt or speed yields a rise budget
    // of zero.
    val currentOffset = currentOffsetY.takeIf { it.isFinite() }?.coerceAtMost(0.0) ?: 0.0
    val proposedOffset = proposedOffsetY.takeIf { it.isFinite() }?.coerceAtMost(0.0) ?: currentOffset
    val dt = deltaTimeSec.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
    val speed = maxRiseSpeed.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
    val maxRiseDelta = (speed * dt).coerceAtLeast(0.0)
    if (!frontLockActive) {
        return FootLockAwareMeshRecoveryRestoreOffset(
            proposedOffset,
            false,
            currentOffset,
            proposedOffset,
            maxRiseDelta,
            false,
        )
    }

    val riseDelta = proposedOffset - currentOffset
    // Lowering the mesh (riseDelta <= 0) is never limited; a rise within the per-update budget
    // passes through, with a 1e-9 slack so float noise does not trigger clamping.
    if (riseDelta <= 0.0 || riseDelta <= maxRiseDelta + 1.0e-9) {
        return FootLockAwareMeshRecoveryRestoreOffset(
            proposedOffset,
            false,
            currentOffset,
            proposedOffset,
            maxRiseDelta,
            true,
        )
    }

    // While the front foot is locked, the offset may rise by at most maxRiseDelta per update.
    val constrainedOffset = (currentOffset + maxRiseDelta).coerceAtMost(0.0)
    return FootLockAwareMeshRecoveryRestoreOffset(
        constrainedOffset,
        abs(constrainedOffset - proposedOffset) > 1.0e-9,
        currentOffset,
        proposedOffset,
        maxRiseDelta,
        true,
    )
}

internal fun resolvePredictIkTakeoverAxisMaskPolicy(
    currentAxisMask: AxisMask,
    derivedAxisMask: AxisMask?,
    predictIkTakeoverActive: Boolean,
): AxisMask {
    // A derived mask replaces the current one; an active takeover then forces the first three mask
    // flags on.
    val base = derivedAxisMask ?: currentAxisMask
    return if (predictIkTakeoverActive) {
        base.copy(
            true,
            true,
            true,
        )
    } else {
        base
    }
}

private const val STAIR_DESCENT_HEIGHT_EPSILON = 0.05
private const val STAIR_DESCENT_MESH_FULL_PRESS_PROGRESS = 0.45f
private const val STAIR_DESCENT_MESH_PRESS_FOLLOW_SPEED = 48.0
private const val STAIR_DESCENT_MESH_SLOPE_FOLLOW_SPEED = 48.0
private const val STAIR_DESCENT_MESH_PRESS_START_DISTANCE = 0.45
private const val STAIR_DESCENT_MESH_PRESS_MAX_AHEAD_Y = 0.12
private const val STAIR_DESCENT_MESH_PRESS_MAX_AHEAD_FRACTION = 0.25
private const val STAIR_DESCENT_FRONT_LOCK_MIN_PRESS_FRACTION = 0.95
private const val STAIR_DESCENT_FRONT_LOCK_PRESS_TOLERANCE_Y = 0.02
private const val PLAYER_GRAPH_DIAG_SLOW_NANOS = 50_000_000L
private const val GRAPH_SWITCH_WARMUP_WINDOW_NANOS = 500_000_000L
private const val GRAPH_SWITCH_WARMUP_HARD_TIMEOUT_NANOS = 2_000_000_000L
private const val GRAPH_SWITCH_WARMUP_SLICE_BUDGET_NANOS = 5_000_000L
private const val GRAPH_SWITCH_WARMUP_MAX_SETTLE_PASSES = 8
private const val GRAPH_SWITCH_WARMUP_SETTLE_DELTA_SECONDS = 0.016666668f
private const val GRAPH_SWITCH_IMMEDIATE_BUDGET_NANOS = 12_000_000L
private const val GRAPH_SWITCH_IMMEDIATE_SETTLE_PASSES = 1
private const val POST_WARMUP_TRACE_FRAME_COUNT = 5
private const val POST_WARMUP_TRACE_FALLBACK_FRAME_LIMIT = 40L

internal fun shouldEndCompletedGenericStairTakeover(
    effectorId: String,
    progress: Float,
    planarProgress: Float,
    remainingPlanarDistance: Double,
    remainingTimeSec: Double,
    remainingVerticalDistance: Double = 0.0,
    distanceEpsilon: Double = 1.0e-4,
    timeEpsilon: Double = 1.0e-4,
): Boolean {
    // Only the "stair" effector, compared without regard to case, can end through this check.
    if (!effectorId.equals("stair", ignoreCase = true)) {
        return false
    }
    // The progress epsilon needs a strictly positive value, while the distance epsilon also
    // accepts zero; each falls back to 1e-4 on its own.
    val epsilon = distanceEpsilon
        .takeIf { it.isFinite() && it > 0.0 }
        ?.toFloat()
        ?: 1.0e-4f
    val safeDistanceEpsilon = distanceEpsilon
        .takeIf { it.isFinite() && it >= 0.0 }
        ?: 1.0e-4
    val safeTimeEpsilon = timeEpsilon
        .takeIf { it.isFinite() && it > 0.0 }
        ?: 1.0e-4
    // Any non-finite remaining amount or progress keeps the takeover running instead of ending it.
    if (!remainingPlanarDistance.isFinite()) {
        return false
    }
    val safeRemainingPlanarDistance = remainingPlanarDistance.coerceAtLeast(0.0)
    if (!remainingVerticalDistance.isFinite()) {
        return false
    }
    val safeRemainingVerticalDistance = remainingVerticalDistance.coerceAtLeast(0.0)
    if (!remainingTimeSec.isFinite()) {
        return false
    }
    val safeRemainingTimeSec = remainingTimeSec.coerceAtLeast(0.0)
    if (!progress.isFinite() || !planarProgress.isFinite()) {
        return false
    }
    val pathConsumed = planarProgress >= 1f - epsilon &&
        safeRemainingPlanarDistance <= safeDistanceEpsilon &&
        safeRemainingVerticalDistance <= safeDistanceEpsilon
    // Finishing on time still requires no remaining planar or vertical distance, so a takeover
    // whose clock ran out but that has path left is not ended.
    val timeConsumed =
        progress >= 1f - epsilon &&
            safeRemainingTimeSec <= safeTimeEpsilon &&
            safeRemainingPlanarDistance <= safeDistanceEpsilon &&
            safeRemainingVerticalDistance <= safeDistanceEpsilon
    return pathConsumed || timeConsumed
}

internal fun resolvePredictIkTakeoverTargetPlanarSpeed(
    remainingPlanarDistance: Double,
    remainingSwingSec: Double,
    timeEpsilon: Double,
): Double {
    val distance = remainingPlanarDistance
        .takeIf { it.isFinite() }
        ?.coerceAtLeast(0.0)
        ?: 0.0
    val duration = remainingSwingSec
        .takeIf { it.isFinite() }
        ?.coerceAtLeast(0.0)
        ?: 0.0
    val safeTimeEpsilon = timeEpsilon
        .takeIf { it.isFinite() && it > 0.0 }
        ?: 1.0e-4
    // A swing at or below the time epsilon yields 0 rather than a very large speed; for example
    // 1.5 over 0.5 s gives 3.0.
    if (distance <= 0.0 || duration <= safeTimeEpsilon) {
        return 0.0
    }
    return (distance / duration)
        .takeIf { it.isFinite() }
        ?.coerceAtLeast(0.0)
        ?: 0.0
}

private val GENERIC_STAIR_TAKEOVER_PROTOCOL_NODE_IMPL_IDS = setOf(
    "sparkcore:stair_takeover_path",
    "stair_takeover_path",
    "sparkcore:step_up_template_stair_path_state",
    "step_up_template_stair_path_state",
    "sparkcore:step_down_template_stair_path_state",
    "step_down_template_stair_path_state",
)

internal fun shouldSuppressClientPlayerPredictIkFootTakeoverFallback(
    isPlayer: Boolean,
    isClientSide: Boolean,
    genericProtocolPresent: Boolean,
): Boolean = isPlayer && isClientSide && !genericProtocolPresent

internal fun shouldSuppressClientPlayerPredictIkGenericStairTakeoverSource(
    isPlayer: Boolean,
    isClientSide: Boolean,
    isLocalPlayer: Boolean,
    genericProtocolPresent: Boolean,
    hasActiveGenericSource: Boolean,
): Boolean {
    if (!isPlayer) {
        return false
    }
    val localClientPlayer = isClientSide && isLocalPlayer
    // Any player that is not the local client player is suppressed as soon as a generic protocol
    // or source is present; non-players are never suppressed.
    return !localClientPlayer && (genericProtocolPresent || hasActiveGenericSource)
}

internal fun resolvePredictIkVanillaStepUpSuppressionPolicy(
    activeTakeoverSuppressesVanillaStepUp: Boolean?,
    hasLeftStairWindow: Boolean,
    hasRightStairWindow: Boolean,
    hasGenericStairProbeWindow: Boolean,
): Boolean = activeTakeoverSuppressesVanillaStepUp
    ?: (hasLeftStairWindow || hasRightStairWindow || hasGenericStairProbeWindow)
