package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.predictik.PredictIkAuthorityPhase
import cn.tallenia.spark_core.animation.predictik.PredictIkEffectorRuntime
import cn.tallenia.spark_core.animation.predictik.PredictIkPlannerRuntime
import cn.tallenia.spark_core.animation.predictik.PredictIkSupportSelection
import cn.tallenia.spark_core.animation.predictik.SupportSegment
import cn.tallenia.spark_core.animation.predictik.projectForwardDistance
import net.minecraft.world.phys.Vec3

/**
 * Returns the latched ground anchor, latching the raw anchor on first use or when the latch is not
 * preserved.
 */
internal fun resolvePredictIkSupportGroundAnchor(
    runtime: PredictIkEffectorRuntime,
    rawSupportGroundAnchor: Vec3,
    minVerticalDrop: Double = 0.08,
    maxPlanarShift: Double = 0.08
): Vec3 {
    val latched = runtime.supportGroundAnchorWorld
    return when {
        latched == null -> {
            runtime.supportGroundAnchorWorld = rawSupportGroundAnchor
            rawSupportGroundAnchor
        }
        // Keeps the latched anchor while the helper allows it under these thresholds (0.08 drop,
        // 0.08 planar shift by default); otherwise the raw anchor replaces the latch.
        shouldPreservePredictIkLatchedStartGround(
            latchedGround = latched,
            rawGround = rawSupportGroundAnchor,
            minVerticalDrop = minVerticalDrop,
            maxPlanarShift = maxPlanarShift
        ) -> latched
        else -> {
            runtime.supportGroundAnchorWorld = rawSupportGroundAnchor
            rawSupportGroundAnchor
        }
    }
}

/**
 * SWING 期间把 preferred distance 覆写为起步时记录的值；没有记录时沿用传入值。
 */
internal fun resolvePredictIkSwingStablePreferredDistance(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    preferredDistance: Double?
): Double? {
    if (!shouldUsePredictIkSwingLaunchSnapshot(authorityPhase, wasInSwing)) return preferredDistance
    return runtime.swingLaunchPreferredForwardDistance ?: preferredDistance
}

/**
 * SWING 期间把支撑选择锁定到起步时的 support；planner 中找不到该 support 时保留原选择。
 */
internal fun resolvePredictIkSwingLockedSupportSelection(
    planner: PredictIkPlannerRuntime,
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    selection: PredictIkSupportSelection
): PredictIkSupportSelection {
    if (!shouldUsePredictIkSwingLaunchSnapshot(authorityPhase, wasInSwing)) return selection
    val lockedSupportId = runtime.swingLaunchSupportId ?: return selection
    if (selection.selectedSupport?.supportId == lockedSupportId) return selection
    val lockedSupport = planner.supportSegments.firstOrNull { it.supportId == lockedSupportId } ?: return selection
    return selection.copy(
        selectedSupport = lockedSupport,
        conflictResolutionReason = selection.conflictResolutionReason ?: "swing_locked_support"
    )
}

/**
 * Returns the target ground captured at swing launch when it applies, otherwise null.
 */
internal fun resolvePredictIkSwingLockedTargetGround(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    selectedSupport: SupportSegment?
): Vec3? {
    if (!shouldUsePredictIkSwingLaunchSnapshot(authorityPhase, wasInSwing)) return null
    // Only the locked support gets the snapshot target. Any other support, or a null selection
    // while a lock id exists, yields null.
    if (selectedSupport?.supportId != runtime.swingLaunchSupportId) return null
    return runtime.swingLaunchTargetGroundWorld
}

/**
 * SWING 中已有起步快照且步进尚未完成时，若当前分配已构建、已有路径或已有进度，
 * 则保留已提交的步进分配。
 */
internal fun shouldPreservePredictIkCommittedStepAssignment(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    progressEpsilon: Float = 0.001F,
    completionProgressEpsilon: Float = 0.999F
): Boolean {
    if (!shouldUsePredictIkSwingLaunchSnapshot(authorityPhase, wasInSwing)) return false
    if (runtime.swingLaunchSupportId == null || runtime.swingLaunchTargetGroundWorld == null) return false
    if (runtime.stepProgress >= completionProgressEpsilon) return false
    // Kotlin binds && tighter than ||, so the generation check is one alternative and a non-empty
    // path or progress above progressEpsilon each preserves the assignment on their own.
    // Long.MIN_VALUE marks an unallocated generation and never counts as built.
    return runtime.assignmentGeneration != Long.MIN_VALUE &&
        runtime.assignmentGeneration == runtime.lastBuiltAssignmentGeneration ||
        runtime.path.isNotEmpty() ||
        runtime.stepProgress > progressEpsilon
}

/**
 * 把已提交的 support、target 与 preferred distance 写回 runtime 和 planner reservation；
 * assignmentGeneration 尚未分配时由 planner 新分配一个。
 */
internal fun preservePredictIkCommittedPlannerReservation(
    planner: PredictIkPlannerRuntime,
    runtime: PredictIkEffectorRuntime,
    preferredDistance: Double?
) {
    // Falls back from the swing snapshot to the current assignment; if neither gives a support id
    // or a target ground, nothing is written.
    val committedSupportId = runtime.swingLaunchSupportId ?: runtime.assignedSupportId ?: return
    val committedTargetGround = runtime.swingLaunchTargetGroundWorld ?: runtime.plannedTargetGround ?: return
    val assignmentGeneration = if (runtime.assignmentGeneration != Long.MIN_VALUE) {
        runtime.assignmentGeneration
    } else {
        planner.allocateAssignmentGeneration().also { runtime.assignmentGeneration = it }
    }
    // Priority is the swing snapshot, then the last requested distance, then the passed value; the
    // result may still be null.
    val committedPreferredDistance = runtime.swingLaunchPreferredForwardDistance
        ?: runtime.lastRequestedForwardDistance
        ?: preferredDistance
    runtime.assignedSupportId = committedSupportId
    runtime.plannedTargetGround = committedTargetGround
    runtime.plannerProfileVersion = planner.profileVersion
    runtime.lastRequestedForwardDistance = committedPreferredDistance
    planner.reservationFor(runtime.effectorId).apply {
        supportId = committedSupportId
        targetGround = committedTargetGround
        profileVersion = planner.profileVersion
        this.assignmentGeneration = assignmentGeneration
        preferredForwardDistance = committedPreferredDistance
    }
}

internal fun syncPredictIkSwingLaunchSnapshot(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    support: SupportSegment?,
    targetGround: Vec3?,
    preferredDistance: Double?
) {
    // Planting always discards the launch snapshot, so the next swing captures a fresh one.
    if (authorityPhase == PredictIkAuthorityPhase.PLANTED) {
        runtime.pathLaunchWorld = null
        runtime.swingLaunchTargetGroundWorld = null
        runtime.swingLaunchSupportId = null
        runtime.swingLaunchPreferredForwardDistance = null
        return
    }
    // Without both a support and a target, an existing snapshot is left untouched rather than
    // cleared.
    if (support == null || targetGround == null) return
    // The snapshot is captured once, on entering swing or when none exists yet. Later frames in
    // the same swing never overwrite it, so support, target and distance stay fixed until PLANTED
    // or consumption clears them.
    if (!wasInSwing || runtime.swingLaunchSupportId == null) {
        runtime.pathLaunchWorld = null
        runtime.swingLaunchTargetGroundWorld = targetGround
        runtime.swingLaunchSupportId = support.supportId
        runtime.swingLaunchPreferredForwardDistance = preferredDistance
    }
}

/**
 * 脚已越过起步目标或路径已走完时，清除起步快照和步进路径状态。
 */
internal fun invalidatePredictIkConsumedSwingLaunchSnapshot(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    currentFootWorld: Vec3,
    forwardDirWorld: Vec3,
    targetPassEpsilon: Double = 0.02,
    progressEpsilon: Float = 0.999F
) {
    if (!shouldUsePredictIkSwingLaunchSnapshot(authorityPhase, wasInSwing)) return
    val launchTarget = runtime.swingLaunchTargetGroundWorld ?: return
    val remainingForward = projectForwardDistance(currentFootWorld, launchTarget, forwardDirWorld)
    // A null projection never counts as passing. With the default epsilon, a foot 0.02 or less
    // short of the target along forwardDirWorld, or beyond it, has passed.
    val passedTarget = remainingForward != null && remainingForward <= targetPassEpsilon
    val consumedPath = runtime.stepProgress >= progressEpsilon
    // A path still being walked is kept even if the foot has already passed the target; only a
    // consumed path (progress >= 0.999) lets the snapshot clear while a path exists.
    if (runtime.path.isNotEmpty() && !consumedPath) return
    // Without a pass or a consumed path the state is kept either way. This guard returns early for
    // a committed assignment, so the clearing block below only runs when passedTarget or
    // consumedPath is true.
    if (!passedTarget && !consumedPath &&
        shouldPreservePredictIkCommittedStepAssignment(runtime, authorityPhase, wasInSwing)
    ) {
        return
    }
    if (passedTarget || consumedPath) {
        runtime.pathLaunchWorld = null
        runtime.swingLaunchTargetGroundWorld = null
        runtime.swingLaunchSupportId = null
        runtime.swingLaunchPreferredForwardDistance = null
        runtime.path = emptyList()
        runtime.stepProgress = 0F
        runtime.lastProjectedProgress = 0F
        runtime.lastRemapProgress = 0F
    }
}

/**
 * Snapshot values apply only while the previous frame was in swing and the phase is not PLANTED.
 */
internal fun shouldUsePredictIkSwingLaunchSnapshot(
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean
): Boolean {
    return authorityPhase != PredictIkAuthorityPhase.PLANTED && wasInSwing
}
