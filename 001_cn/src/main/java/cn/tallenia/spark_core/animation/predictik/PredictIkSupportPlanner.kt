/*
 * Plans which support segment each effector should land on and decides when an existing effector
 * path must be rebuilt. The two refresh functions replace the planner's segment list, keep segment
 * ids stable by matching new segments to old ones, and raise profileVersion when the set changes.
 * Selection keeps segments that lie ahead of the start point and share a lane bit with the
 * effector, drops those blocked by the gait policy or by reservations, then picks one. The assign
 * and clear functions write that choice into the effector runtime and the planner reservation
 * together. All distances are horizontal: Y is ignored.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Maximum start, end and height differences for a new segment to inherit an old segment's id in
 * scoreSupportMatch.
 */
private const val SUPPORT_MATCH_START_TOLERANCE = 0.16
private const val SUPPORT_MATCH_END_TOLERANCE = 0.16
private const val SUPPORT_MATCH_HEIGHT_TOLERANCE = 0.1
/**
 * A segment counts as ahead only when its forward distance exceeds this value, so points at or
 * just past the start are rejected.
 */
private const val SUPPORT_AHEAD_EPSILON = 0.04
private const val SUPPORT_BUDGET_REACH_TOLERANCE = 0.04
private const val SUPPORT_RAISED_BUDGET_HEIGHT_THRESHOLD = 0.05
/**
 * Rebuild thresholds in world units. Each is paired below with a progress cap, so most rebuilds
 * happen only early in a path.
 */
private const val SUPPORT_START_ADVANCE_REBUILD = 0.10
private const val SUPPORT_PATH_LATERAL_DRIFT_REBUILD = 0.14
private const val SUPPORT_TARGET_SHIFT_REBUILD = 0.10
private const val SUPPORT_START_REBUILD_PROGRESS_MAX = 0.12f
private const val SUPPORT_TARGET_AHEAD_REBUILD_PROGRESS_MAX = 0.12f
private const val SUPPORT_PASSED_TARGET_REBUILD_PROGRESS_MAX = 0.20f
private const val SUPPORT_TARGET_SHIFT_REBUILD_PROGRESS_MAX = 0.05f
private const val SUPPORT_LATE_TARGET_SHIFT_REBUILD = 0.30

/**
 * Returns the signed distance from start to end along the forward direction, using only X and Z
 * and normalizing forward first. Example: forward (2,0,0) becomes (1,0), so start (0,0,0) and end
 * (3,1,4) give 3.0. A negative result means end lies behind start.
 */
internal fun projectForwardDistance(start: Vec3?, end: Vec3?, forwardDirWorld: Vec3): Double? {
    if (start == null || end == null) return null
    val forwardLenSq = forwardDirWorld.x * forwardDirWorld.x + forwardDirWorld.z * forwardDirWorld.z
    // A forward vector that is vertical or zero has no usable horizontal heading, so the function
    // returns null instead of dividing by zero.
    if (!forwardLenSq.isFinite() || forwardLenSq <= 1.0e-8) return null
    val invLen = 1.0 / sqrt(forwardLenSq)
    val forwardX = forwardDirWorld.x * invLen
    val forwardZ = forwardDirWorld.z * invLen
    return (end.x - start.x) * forwardX + (end.z - start.z) * forwardZ
}

/**
 * Returns the XZ distance from point to the nearest point on the segment, with the projection
 * clamped to the segment's ends. Example: segment (0,0)–(2,0) and point (3,1) give t=1.5, clamped
 * to 1, so the nearest point is (2,0) and the distance is about 1.414.
 */
internal fun projectPlanarDistanceToSegment(point: Vec3?, segmentStart: Vec3?, segmentEnd: Vec3?): Double? {
    if (point == null || segmentStart == null || segmentEnd == null) return null
    val segX = segmentEnd.x - segmentStart.x
    val segZ = segmentEnd.z - segmentStart.z
    val segLenSq = segX * segX + segZ * segZ
    if (!segLenSq.isFinite() || segLenSq <= 1.0e-8) return null
    val pointDx = point.x - segmentStart.x
    val pointDz = point.z - segmentStart.z
    val projectedT = ((pointDx * segX) + (pointDz * segZ)) / segLenSq
    val clampedT = projectedT.coerceIn(0.0, 1.0)
    val projectedX = segmentStart.x + segX * clampedT
    val projectedZ = segmentStart.z + segZ * clampedT
    val dx = point.x - projectedX
    val dz = point.z - projectedZ
    val distSq = dx * dx + dz * dz
    return if (distSq.isFinite()) {
        sqrt(distSq)
    } else {
        null
    }
}

/**
 * Converts a forward distance measured from startGround into the planner's S coordinate, which is
 * measured from the anchor. Example: anchor-to-start 0.5 plus preferred 0.3 gives S 0.8. When the
 * anchor is null or the projection fails, the offset counts as 0.
 */
internal fun resolvePredictIkPreferredSupportDistanceS(
    anchorGround: Vec3?,
    startGround: Vec3,
    forwardDirWorld: Vec3,
    preferredForwardDistance: Double?,
): Double? {
    val safePreferredForwardDistance = preferredForwardDistance?.takeIf { it.isFinite() } ?: return null
    val anchorToStart = projectForwardDistance(anchorGround, startGround, forwardDirWorld)?.takeIf { it.isFinite() } ?: 0.0
    return (anchorToStart + safePreferredForwardDistance).takeIf { it.isFinite() }
}

/**
 * Clamps the preferred S into the segment's range, so the target always lies on the segment.
 * Example: a segment spanning 1.0–1.4 with preferred S 0.8 gives 1.0; with no preferred distance
 * it gives the midpoint 1.2.
 */
internal fun resolvePredictIkSupportTargetS(
    anchorGround: Vec3?,
    startGround: Vec3,
    forwardDirWorld: Vec3,
    support: SupportSegment,
    preferredForwardDistance: Double?,
): Double {
    val preferredDistanceS = resolvePredictIkPreferredSupportDistanceS(
        anchorGround = anchorGround,
        startGround = startGround,
        forwardDirWorld = forwardDirWorld,
        preferredForwardDistance = preferredForwardDistance,
    )
    return preferredDistanceS?.coerceIn(support.startS, support.endS)
        ?: (support.startS + support.endS) * 0.5
}

/**
 * Releases the effector's support in both the runtime and the planner reservation. Long.MIN_VALUE
 * marks "no generation", which makes the next assignPlannerSupport allocate a fresh one.
 */
internal fun clearPlannerReservation(
    planner: PredictIkPlannerRuntime,
    runtime: PredictIkEffectorRuntime,
) {
    // Records the support just released. If none was assigned, the earlier completed id is kept.
    runtime.lastCompletedSupportId = runtime.assignedSupportId ?: runtime.lastCompletedSupportId
    planner.reservationFor(runtime.effectorId).also { reservation ->
        reservation.supportId = null
        reservation.targetGround = null
        reservation.profileVersion = planner.profileVersion
        reservation.assignmentGeneration = Long.MIN_VALUE
        reservation.preferredForwardDistance = null
    }
    runtime.assignedSupportId = null
    runtime.plannedTargetGround = null
    runtime.plannerProfileVersion = Long.MIN_VALUE
    runtime.assignmentGeneration = Long.MIN_VALUE
    runtime.lastRequestedForwardDistance = null
}

/**
 * Mirrors the chosen support and target into the runtime and the reservation. The assignment
 * generation stays the same for small re-targets, so consumers keyed on it see the same
 * assignment.
 */
internal fun assignPlannerSupport(
    planner: PredictIkPlannerRuntime,
    runtime: PredictIkEffectorRuntime,
    support: SupportSegment,
    targetGroundWorld: Vec3 = support.centerGround,
    preferredForwardDistance: Double? = null,
) {
    val supportChanged = runtime.assignedSupportId != support.supportId
    // No previous target counts as changed. Example: a target moving 0.05 keeps the generation,
    // while a move of 0.15 allocates a new one.
    val targetChanged = runtime.plannedTargetGround?.distanceTo(targetGroundWorld)?.let { it > 0.10 } ?: true
    val assignmentGeneration = if (supportChanged || targetChanged || runtime.assignmentGeneration == Long.MIN_VALUE) {
        planner.allocateAssignmentGeneration()
    } else {
        runtime.assignmentGeneration
    }
    runtime.assignedSupportId = support.supportId
    runtime.plannedTargetGround = targetGroundWorld
    runtime.plannerProfileVersion = planner.profileVersion
    runtime.assignmentGeneration = assignmentGeneration
    runtime.lastRequestedForwardDistance = preferredForwardDistance
    planner.reservationFor(runtime.effectorId).also { reservation ->
        reservation.supportId = support.supportId
        reservation.targetGround = targetGroundWorld
        reservation.profileVersion = planner.profileVersion
        reservation.assignmentGeneration = assignmentGeneration
        reservation.preferredForwardDistance = preferredForwardDistance
    }
}

/**
 * Stabilizes segment ids, bumps profileVersion on the first refresh or when the topology changes,
 * and records why the profile was rebuilt. It returns the profile with renumbered segments, or
 * null for a null profile.
 */
internal fun refreshPredictIkSupportProfile(
    planner: PredictIkPlannerRuntime,
    profile: PredictIkSampleReplica.SupportProfile?,
    anchorGround: Vec3,
    currentGameTick: Long,
    anchorAdvanceThreshold: Double,
): PredictIkSampleReplica.SupportProfile? {
    val previousSupports = planner.supportSegments
    val nextSupports = stabilizeSupportSegments(previousSupports, profile?.supports ?: emptyList(), planner)
    val supportTopologyChanged = !areSupportSegmentsEquivalent(previousSupports, nextSupports)
    // Measured before anchorGround is overwritten below. With no previous anchor, or with a null
    // profile (zero forward), the advance is infinite.
    val plannerAnchorAdvance = projectForwardDistance(
        start = planner.anchorGround,
        end = anchorGround,
        forwardDirWorld = profile?.forwardDirWorld ?: Vec3.ZERO,
    ) ?: Double.POSITIVE_INFINITY
    if (planner.anchorGround == null || supportTopologyChanged) {
        planner.profileVersion++
    }
    planner.anchorGround = anchorGround
    planner.supportSegments = nextSupports
    planner.lastProfileBuildTick = currentGameTick
    // The first matching case wins, so an empty list or a topology change is reported ahead of
    // anchor movement.
    planner.lastRebuildReason = when {
        nextSupports.isEmpty() -> "empty_support_profile"
        supportTopologyChanged -> "planner_profile_changed"
        plannerAnchorAdvance > anchorAdvanceThreshold -> "planner_anchor_advanced"
        else -> "planner_profile_stable"
    }
    return profile?.copy(supports = nextSupports)
}

/**
 * Does the same as refreshPredictIkSupportProfile on a bare segment list, but takes the forward
 * direction from the anchor's own horizontal motion. The advance therefore equals the horizontal
 * distance the anchor moved.
 */
internal fun refreshPredictIkSupportSnapshot(
    planner: PredictIkPlannerRuntime,
    supports: List<SupportSegment>,
    anchorGround: Vec3,
    currentGameTick: Long,
    anchorAdvanceThreshold: Double,
): List<SupportSegment> {
    val previousSupports = planner.supportSegments
    val nextSupports = stabilizeSupportSegments(previousSupports, supports, planner)
    val supportTopologyChanged = !areSupportSegmentsEquivalent(previousSupports, nextSupports)
    val plannerAnchorAdvance = projectForwardDistance(
        start = planner.anchorGround,
        end = anchorGround,
        forwardDirWorld = planner.anchorGround?.let { anchorGround.subtract(it) }?.let { Vec3(it.x, 0.0, it.z) }
            ?: Vec3.ZERO,
    ) ?: Double.POSITIVE_INFINITY
    if (planner.anchorGround == null || supportTopologyChanged) {
        planner.profileVersion++
    }
    planner.anchorGround = anchorGround
    planner.supportSegments = nextSupports
    planner.lastProfileBuildTick = currentGameTick
    planner.lastRebuildReason = when {
        nextSupports.isEmpty() -> "empty_support_profile"
        supportTopologyChanged -> "planner_profile_changed"
        plannerAnchorAdvance > anchorAdvanceThreshold -> "planner_anchor_advanced"
        else -> "planner_profile_stable"
    }
    return nextSupports
}

/**
 * Compares the two lists in order, so the same segments in a different order count as changed. Ids
 * must match, start and end must lie within 0.08, and support height within 0.05.
 */
internal fun areSupportSegmentsEquivalent(
    previous: List<SupportSegment>,
    current: List<SupportSegment>,
): Boolean {
    if (previous.size != current.size) {
        return false
    }
    return previous.zip(current).all { (a, b) ->
        a.supportId == b.supportId &&
            abs(a.startS - b.startS) <= 0.08 &&
            abs(a.endS - b.endS) <= 0.08 &&
            abs(a.supportY - b.supportY) <= 0.05
    }
}

/**
 * Matches greedily in the current list's order. Each new segment takes the lowest-scoring previous
 * segment that has not been claimed yet, and that segment is then removed so no id is handed out
 * twice. Segments with no match get a fresh id from the planner.
 */
private fun stabilizeSupportSegments(
    previous: List<SupportSegment>,
    current: List<SupportSegment>,
    planner: PredictIkPlannerRuntime,
): List<SupportSegment> {
    if (current.isEmpty()) {
        return emptyList()
    }
    if (previous.isEmpty()) {
        return current.map { support -> support.copy(supportId = planner.allocateSupportId()) }
    }

    val unmatchedPrevious = previous.toMutableList()
    return current.map { support ->
        val matchedPrevious = unmatchedPrevious
            .mapNotNull { previousSupport ->
                scoreSupportMatch(previousSupport, support)?.let { score -> previousSupport to score }
            }
            .minByOrNull { (_, score) -> score }
            ?.first
            ?.also { unmatchedPrevious.remove(it) }
        if (matchedPrevious != null) {
            support.copy(supportId = matchedPrevious.supportId)
        } else {
            support.copy(supportId = planner.allocateSupportId())
        }
    }
}

/**
 * Returns null when any difference exceeds its tolerance. Otherwise the score is a weighted sum
 * with height counted twice. Example: start delta 0.05, end 0.02 and height 0.03 give 0.13.
 */
private fun scoreSupportMatch(previous: SupportSegment, current: SupportSegment): Double? {
    val startDelta = abs(previous.startS - current.startS)
    val endDelta = abs(previous.endS - current.endS)
    val heightDelta = abs(previous.supportY - current.supportY)
    if (startDelta > SUPPORT_MATCH_START_TOLERANCE) return null
    if (endDelta > SUPPORT_MATCH_END_TOLERANCE) return null
    if (heightDelta > SUPPORT_MATCH_HEIGHT_TOLERANCE) return null
    return startDelta + endDelta + heightDelta * 2.0
}

/**
 * Convenience wrapper that discards the diagnostic fields of the full selection result.
 */
internal fun selectSharedPredictIkSupportSegment(
    planner: PredictIkPlannerRuntime,
    startGround: Vec3,
    forwardDirWorld: Vec3,
    runtime: PredictIkEffectorRuntime,
    otherRuntimes: Collection<PredictIkEffectorRuntime> = emptyList(),
    preferredForwardDistance: Double? = null,
    gaitPolicy: PredictIkGaitPolicy = resolvePredictIkGaitPolicy(planner.activeGaitPolicyId),
    reservedSupportIds: Set<String> = emptySet(),
): SupportSegment? {
    return evaluateSharedPredictIkSupportSelection(
        planner = planner,
        startGround = startGround,
        forwardDirWorld = forwardDirWorld,
        runtime = runtime,
        otherRuntimes = otherRuntimes,
        preferredForwardDistance = preferredForwardDistance,
        gaitPolicy = gaitPolicy,
        reservedSupportIds = reservedSupportIds,
    ).selectedSupport
}

/**
 * Runs selection in stages: forward and lane filtering, blocking, an optional reach budget, then
 * scoring or a fixed fallback order. The returned result carries the intermediate lists and the
 * reason for any conflict.
 */
internal fun evaluateSharedPredictIkSupportSelection(
    planner: PredictIkPlannerRuntime,
    startGround: Vec3,
    forwardDirWorld: Vec3,
    runtime: PredictIkEffectorRuntime,
    otherRuntimes: Collection<PredictIkEffectorRuntime> = emptyList(),
    preferredForwardDistance: Double? = null,
    gaitPolicy: PredictIkGaitPolicy = resolvePredictIkGaitPolicy(planner.activeGaitPolicyId),
    reservedSupportIds: Set<String> = emptySet(),
): PredictIkSupportSelection {
    // Reset on every call so a reason from an earlier effector does not carry over into this
    // result.
    planner.conflictResolutionReason = null
    if (planner.supportSegments.isEmpty()) {
        return PredictIkSupportSelection(selectedSupport = null)
    }

    // Places the evaluated runtime first and removes any duplicate of it from the others before
    // the gait policy sees the set.
    val effectorsInGaitSet = listOf(runtime) + otherRuntimes.filter { it.effectorId != runtime.effectorId }
    val blockedSupportIds = gaitPolicy.blockedSupportIds(
        planner = planner,
        runtime = runtime,
        effectors = effectorsInGaitSet,
    ) + reservedSupportIds
    val desiredSupportId = runtime.assignedSupportId
    val currentReservedSupportId = planner.reservationFor(runtime.effectorId).supportId
    // A preferred distance at or below the ahead epsilon is ignored, which sends selection down
    // the fallback chain.
    val preferredDistance = preferredForwardDistance?.takeIf { it.isFinite() && it > SUPPORT_AHEAD_EPSILON }
    val preferredDistanceS = resolvePredictIkPreferredSupportDistanceS(
        anchorGround = planner.anchorGround,
        startGround = startGround,
        forwardDirWorld = forwardDirWorld,
        preferredForwardDistance = preferredDistance,
    )
    // A segment qualifies when its center lies more than the epsilon ahead of startGround and its
    // lane mask shares at least one bit with the effector's.
    val forwardCandidates = planner.supportSegments
        .filter { support ->
            val supportDistanceAhead = projectForwardDistance(
                start = startGround,
                end = support.centerGround,
                forwardDirWorld = forwardDirWorld,
            ) ?: Double.NEGATIVE_INFINITY
        val laneAccepted = (support.laneMask and runtime.spec.laneMask) != 0
            supportDistanceAhead > SUPPORT_AHEAD_EPSILON && laneAccepted
    }
    val unblockedForwardCandidates = forwardCandidates.filter { it.supportId !in blockedSupportIds }
    // If every forward segment is blocked, the blocked ones are used rather than returning
    // nothing, and the reason field records this.
    val candidateSupports = if (unblockedForwardCandidates.isNotEmpty()) {
        if (unblockedForwardCandidates.size != forwardCandidates.size) {
            planner.conflictResolutionReason = "blocked_support_reservation"
        }
        unblockedForwardCandidates
    } else {
        planner.conflictResolutionReason = "all_forward_supports_blocked"
        forwardCandidates
    }
    // With a preferred S, only segments whose start is within S plus 0.04 are kept. This pool can
    // end up empty, and then no support is selected.
    val budgetReachableCandidatePool = preferredDistanceS?.let { foreseeS ->
        val reachable = candidateSupports.filter { support -> support.startS <= foreseeS + SUPPORT_BUDGET_REACH_TOLERANCE }
        if (reachable.isEmpty() && candidateSupports.isNotEmpty()) {
            planner.conflictResolutionReason = "budget_unreachable_supports"
        }
        reachable
    } ?: candidateSupports

    // The cost is the gap from the preferred S to the nearest point of the segment plus a
    // tie-break: 0 for the assigned id, 0.010 for the reserved id, 0.020 otherwise. Example: with
    // S 1.0, an unassigned segment spanning 1.02–1.5 costs 0.04, while the assigned 0.6–0.95 costs
    // 0.05, so the first wins.
    val selectedSupport = if (preferredDistanceS != null) {
        budgetReachableCandidatePool.minByOrNull { support ->
            val centerS = preferredDistanceS.coerceIn(support.startS, support.endS)
            abs(centerS - preferredDistanceS) +
                when (support.supportId) {
                    desiredSupportId -> 0.0
                    currentReservedSupportId -> 0.010
                    else -> 0.020
                }
        }
    } else {
        // Without a preferred distance, the order is: the assigned id if it is ahead and
        // unblocked, then the reserved id, then the first unblocked segment ahead, then any
        // segment ahead. This chain searches the planner's full segment list.
        desiredSupportId
            ?.let { desired ->
                planner.supportSegments.firstOrNull { support ->
                    support.supportId == desired && (
                        projectForwardDistance(startGround, support.centerGround, forwardDirWorld) ?: Double.NEGATIVE_INFINITY
                        ) > SUPPORT_AHEAD_EPSILON &&
                        support.supportId !in blockedSupportIds
                }
            }
            ?: currentReservedSupportId
                ?.takeIf { it !in blockedSupportIds }
                ?.let { reserved ->
                    planner.supportSegments.firstOrNull { support ->
                        support.supportId == reserved && (
                            projectForwardDistance(startGround, support.centerGround, forwardDirWorld) ?: Double.NEGATIVE_INFINITY
                            ) > SUPPORT_AHEAD_EPSILON
                    }
                }
            ?: planner.supportSegments.firstOrNull { support ->
                (
                    projectForwardDistance(startGround, support.centerGround, forwardDirWorld) ?: Double.NEGATIVE_INFINITY
                    ) > SUPPORT_AHEAD_EPSILON &&
                    support.supportId !in blockedSupportIds
            }
            ?: planner.supportSegments.firstOrNull { support ->
                (
                    projectForwardDistance(startGround, support.centerGround, forwardDirWorld) ?: Double.NEGATIVE_INFINITY
                    ) > SUPPORT_AHEAD_EPSILON
            }
    }

    return PredictIkSupportSelection(
        selectedSupport = selectedSupport,
        forwardCandidates = forwardCandidates,
        unblockedForwardCandidates = unblockedForwardCandidates,
        blockedSupportIds = blockedSupportIds,
        conflictResolutionReason = planner.conflictResolutionReason,
    )
}
/**
 * Returns the first reason that applies, or null to keep the current path. Progress is clamped to
 * 0–1, and a null or non-finite progress counts as 0, which lets the early-only checks fire.
 */
internal fun resolveStairReplicaPathRebuildReason(
    runtime: PredictIkEffectorRuntime,
    liveStartGround: Vec3,
    currentFootWorld: Vec3,
    forwardDirWorld: Vec3,
    plannerProfileVersion: Long,
    support: SupportSegment?,
    targetGround: Vec3? = support?.centerGround,
    preferredForwardDistance: Double? = null,
    projectedProgress: Float? = null,
    supportClaimedByOther: Boolean = false,
): String? {
    val safeProjectedProgress = projectedProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0f
    if (runtime.path.isEmpty()) {
        return "missing_path"
    }
    // Returns null when no path start has been recorded, which skips this check. Triggers when the
    // live start has moved forward more than 0.10 while progress is at most 0.12.
    val liveStartAdvance = projectForwardDistance(runtime.lastPathStartWorld, liveStartGround, forwardDirWorld)
    if (liveStartAdvance != null && liveStartAdvance > SUPPORT_START_ADVANCE_REBUILD && safeProjectedProgress <= SUPPORT_START_REBUILD_PROGRESS_MAX) {
        return "live_start_advanced"
    }
    // Uses a tighter progress cap of 0.05, so the effector moving past the path start only forces
    // a rebuild right at the beginning of the path.
    val footPassedPath = projectForwardDistance(runtime.lastPathStartWorld, currentFootWorld, forwardDirWorld)
    if (footPassedPath != null && footPassedPath > SUPPORT_START_ADVANCE_REBUILD && safeProjectedProgress <= SUPPORT_TARGET_SHIFT_REBUILD_PROGRESS_MAX) {
        return "stale_projection_near_start"
    }
    // Measures how far the live start lies sideways from the last path line. More than 0.14
    // triggers a rebuild, again only while progress is at most 0.12.
    val lateralDrift = projectPlanarDistanceToSegment(
        point = liveStartGround,
        segmentStart = runtime.lastPathStartWorld,
        segmentEnd = runtime.lastEndGroundWorld,
    )
    if (lateralDrift != null && lateralDrift > SUPPORT_PATH_LATERAL_DRIFT_REBUILD && safeProjectedProgress <= SUPPORT_START_REBUILD_PROGRESS_MAX) {
        return "path_lateral_drift"
    }
    // A null projection, for example from a null target, counts as not ahead.
    val targetAdvanceFromLiveStart = projectForwardDistance(liveStartGround, targetGround, forwardDirWorld)
    if ((targetAdvanceFromLiveStart == null || targetAdvanceFromLiveStart <= SUPPORT_AHEAD_EPSILON) && safeProjectedProgress <= SUPPORT_TARGET_AHEAD_REBUILD_PROGRESS_MAX) {
        return "target_not_ahead"
    }
    // Allowed up to progress 0.20, later than the other checks.
    val targetAdvanceFromFoot = projectForwardDistance(currentFootWorld, targetGround, forwardDirWorld)
    if (targetAdvanceFromFoot != null && targetAdvanceFromFoot <= SUPPORT_AHEAD_EPSILON && safeProjectedProgress <= SUPPORT_PASSED_TARGET_REBUILD_PROGRESS_MAX) {
        return "foot_passed_target"
    }
    // A shift above 0.30 rebuilds at any progress. A smaller shift above 0.10 rebuilds only while
    // progress is at most 0.05 and the requested distance has changed. Example: shift 0.2,
    // progress 0.03, requests 0.5 versus 0.3 give target_shifted; requests 0.45 versus 0.4 give
    // null.
    val targetShift = targetGround?.let { runtime.lastEndGroundWorld?.distanceTo(it) }
    if (targetShift != null) {
        // Counts as unchanged when both requests are null, or both are set and differ by at most
        // 0.10. When only one is null, it counts as changed.
        val requestedDistanceUnchanged = if (preferredForwardDistance == null && runtime.lastRequestedForwardDistance == null) {
            true
        } else if (preferredForwardDistance != null && runtime.lastRequestedForwardDistance != null) {
            kotlin.math.abs(preferredForwardDistance - runtime.lastRequestedForwardDistance!!) <= 0.10
        } else {
            false
        }
        val allowLateTargetShiftRebuild = targetShift > SUPPORT_LATE_TARGET_SHIFT_REBUILD
        val earlyTargetShiftRebuild = safeProjectedProgress <= SUPPORT_TARGET_SHIFT_REBUILD_PROGRESS_MAX &&
            targetShift > SUPPORT_TARGET_SHIFT_REBUILD &&
            !requestedDistanceUnchanged
        if (earlyTargetShiftRebuild || allowLateTargetShiftRebuild) {
            return "target_shifted"
        }
    }
    return null
}
