/*
 * Chooses which of a group of animation instances drives playback and works out the time every
 * other member should jump to so the group stays in step. Members in transition roles drop out
 * while entering, exiting or before reaching full weight. The rest are ranked by leader score,
 * with ties going to list order, and any exclusive always-leader that did not win is set aside.
 * When the grouped members share at least two marker names, followers are matched by marker
 * position; otherwise each follower gets the source's normalized time scaled to its own length.
 * The optional previous-* arguments carry the last pass's leader, sync source, source time and
 * marker state, and the marker-related ones are reused only while the valid marker set is
 * unchanged.
 */
package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.anim.sync.AnimSyncMarker
import cn.tallenia.spark_core.animation.anim.sync.MarkerSyncAnimPosition
import cn.tallenia.spark_core.animation.anim.sync.MarkerSyncMath
import cn.tallenia.spark_core.animation.anim.sync.MarkerTickContext

object SyncGroupLogic {

    /**
     * Both always-leader roles score 2, which beats any weight-based score of at most 1; because
     * the two values are equal, a tie between an exclusive and a plain always-leader is settled by
     * list order.
     */
    private const val SCORE_ALWAYS_LEADER = 2.0f
    private const val SCORE_EXCLUSIVE_ALWAYS_LEADER = 2.0f

    /**
     * Snapshot of one instance for a single alignment pass. isInTransition defaults to true
     * exactly when state is ENTER or EXIT, and hasBeenFullWeight defaults to true, so by default
     * only the state decides whether a transition role is excluded.
     */
    data class SyncMember(
        val id: String,
        val ref: AnimInstance,
        val role: AnimInstance.SyncRole,
        val currentWeight: Float,
        val state: AnimState,
        val loop: Loop,
        val maxLength: Float,
        val typedTime: Float,
        val isInTransition: Boolean = state in listOf(AnimState.ENTER, AnimState.EXIT),
        val hasBeenFullWeight: Boolean = true,
        val syncMarkers: List<AnimSyncMarker> = emptyList(),
        val uniqueMarkerNames: Set<String> = emptySet(),
        val playRate: Float = 1f,
        val moveDelta: Float? = null,
        val overridePositionWhenJoiningSyncGroupAsLeader: Boolean = false
    ) {
        /**
         * Higher scores rank first in sortLeaderCandidates. An excluded TRANSITION_LEADER scores
         * -1, below the 0 given to followers. Example: CAN_BE_LEADER at weight 0.7 against a
         * settled TRANSITION_LEADER at weight 0.9 gives 0.7 vs 0.9, so the transition leader wins.
         */
        fun computeLeaderScore(): Float {
            return when (role) {
                AnimInstance.SyncRole.EXCLUSIVE_ALWAYS_LEADER -> SCORE_EXCLUSIVE_ALWAYS_LEADER
                AnimInstance.SyncRole.ALWAYS_LEADER -> SCORE_ALWAYS_LEADER
                AnimInstance.SyncRole.TRANSITION_LEADER -> if (shouldExcludeFromGroup()) -1f else currentWeight
                AnimInstance.SyncRole.CAN_BE_LEADER -> currentWeight
                AnimInstance.SyncRole.ALWAYS_FOLLOWER -> 0f
                AnimInstance.SyncRole.TRANSITION_FOLLOWER -> 0f
            }
        }

        /**
         * Only the two transition roles can be excluded. They drop out while in ENTER or EXIT, or
         * until they have been at full weight; every other role always stays in the group.
         */
        fun shouldExcludeFromGroup(): Boolean {
            return when (role) {
                AnimInstance.SyncRole.TRANSITION_LEADER,
                AnimInstance.SyncRole.TRANSITION_FOLLOWER -> isInTransition || !hasBeenFullWeight
                else -> false
            }
        }

        /**
         * Delegates to MarkerSyncMath using this member's own markers, current time, length and
         * loop mode, limited to the given marker names.
         */
        fun computeMarkerPosition(validMarkers: Set<String>): MarkerSyncAnimPosition? {
            return MarkerSyncMath.computeMarkerPosition(syncMarkers, validMarkers, typedTime, maxLength, loop)
        }

        /**
         * Inverse of computeMarkerPosition: maps a position taken from another member onto this
         * member's timeline, passing the current time as well.
         */
        fun computeTimeFromMarkerPosition(markerPosition: MarkerSyncAnimPosition, validMarkers: Set<String>): Float? {
            return MarkerSyncMath.computeTimeFromMarkerPosition(
                syncMarkers,
                validMarkers,
                markerPosition,
                maxLength,
                loop,
                typedTime
            )
        }
    }

    /**
     * followerTimes is keyed by instance and never contains the sync source itself. The leader and
     * the sync source can differ when alignment follows a previous leader or a fallback marker
     * candidate. normalizedTime is the sync source's time divided by its length, clamped to 0..1.
     */
    data class AlignResult(
        val leaderId: String,
        val leaderRef: AnimInstance,
        val normalizedTime: Float,
        val followerTimes: Map<AnimInstance, Float>,
        val excludedExclusiveLeaders: List<AnimInstance> = emptyList(),
        val syncMode: SyncMode = SyncMode.LENGTH,
        val validMarkers: Set<String> = emptySet(),
        val markerPosition: MarkerSyncAnimPosition? = null,
        val markerTickContext: MarkerTickContext? = null,
        val syncSourceId: String = leaderId,
        val syncSourceRef: AnimInstance = leaderRef,
        val alignmentSkippedReason: String? = null
    )

    enum class SyncMode {
        LENGTH,
        MARKER
    }

    private data class MarkerAlignmentSource(
        val member: SyncMember,
        val markerPosition: MarkerSyncAnimPosition,
        val markerTickContext: MarkerTickContext
    )

    private data class SyncComputation(
        val syncMode: SyncMode,
        val markerPosition: MarkerSyncAnimPosition?,
        val followerTimes: Map<AnimInstance, Float>,
        val normalizedTime: Float,
        val alignmentSkippedReason: String? = null
    )

    /**
     * Reason reported when some members carry markers but the group has no usable common set; in
     * that case no follower times are produced.
     */
    const val ALIGNMENT_SKIPPED_MARKED_WITHOUT_COMMON_MARKERS = "marked_without_common_markers"

    fun alignGroup(
        previousLeaderId: String?,
        members: List<SyncMember>,
        previousSyncSourceId: String? = null,
        previousSyncSourceTime: Float? = null,
        previousMarkerPosition: MarkerSyncAnimPosition? = null,
        previousValidMarkers: Set<String>? = null
    ): AlignResult? {
        // A group of fewer than two needs no alignment, so null means "leave everyone alone".
        if (members.size < 2) return null

        // Exclusion is checked again after filtering, because dropping transition members can
        // leave fewer than two.
        val activeMembers = members.filterNot { it.shouldExcludeFromGroup() }
        if (activeMembers.size < 2) return null

        val leaderCandidates = sortLeaderCandidates(activeMembers)
        val leader = leaderCandidates.firstOrNull() ?: return null
        // A zero-length leader would make the normalized-time division meaningless, so the whole
        // pass is abandoned.
        if (leader.maxLength <= 1e-6f) return null

        // Every exclusive always-leader except the winner is removed from the group and returned
        // in excludedExclusiveLeaders instead of receiving a follower time.
        val excludedExclusiveLeaderIds = activeMembers
            .filter { it.id != leader.id && it.role == AnimInstance.SyncRole.EXCLUSIVE_ALWAYS_LEADER }
            .map { it.id }
            .toSet()
        val excludedExclusiveLeaders = activeMembers
            .filter { it.id in excludedExclusiveLeaderIds }
            .map { it.ref }

        val groupedMembers = activeMembers.filterNot { it.id in excludedExclusiveLeaderIds }
        if (groupedMembers.size < 2) return null

        // The previous leader counts only if it is still among the grouped members this pass.
        val previousLeader = previousLeaderId?.let { id -> groupedMembers.find { it.id == id } }
        // When leadership has just changed, the group keeps following the old leader's time so it
        // does not jump. The exception is a new leader with
        // overridePositionWhenJoiningSyncGroupAsLeader, which imposes its own position instead.
        val alignmentSource = if (previousLeader != null
            && previousLeader.id != leader.id
            && !leader.overridePositionWhenJoiningSyncGroupAsLeader
        ) previousLeader else leader
        if (alignmentSource.maxLength <= 1e-6f) return null

        // Marker names come from the ranked leader, even when the alignment source is the previous
        // leader.
        val validMarkers = computeValidMarkers(leader, groupedMembers)
        val canUseMarkerSync = validMarkers.isNotEmpty()
        val hasMarkedMembers = groupedMembers.any { it.uniqueMarkerNames.isNotEmpty() }
        // A null previous marker set counts as compatible. Any change in the set discards the
        // previous source id, time and marker position, so the move delta becomes 0 and the tick
        // context starts without history.
        val canReuseMarkerHistory = previousValidMarkers == null || previousValidMarkers == validMarkers
        val reusablePreviousSyncSourceId = if (canReuseMarkerHistory) previousSyncSourceId else null
        val reusablePreviousSyncSourceTime = if (canReuseMarkerHistory) previousSyncSourceTime else null
        val reusablePreviousMarkerPosition = if (canReuseMarkerHistory) previousMarkerPosition else null

        // Example: typedTime 0.5 on a 2.0 length gives 0.25; times past the end clamp to 1.
        val normalizedTime = (alignmentSource.typedTime / alignmentSource.maxLength).coerceIn(0f, 1f)
        var resultLeader = leader
        var syncSource = alignmentSource
        var markerTickContext: MarkerTickContext? = null
        val computation = if (canUseMarkerSync) {
            val markerSource = chooseMarkerAlignmentSource(
                preferredSource = alignmentSource,
                leaderCandidates = leaderCandidates.filter { candidate -> groupedMembers.any { it.id == candidate.id } },
                validMarkers = validMarkers,
                previousSyncSourceId = reusablePreviousSyncSourceId,
                previousSyncSourceTime = reusablePreviousSyncSourceTime,
                previousMarkerPosition = reusablePreviousMarkerPosition
            )
            // No candidate produced a valid or boundary marker position, so the length-based
            // mapping is used despite the shared markers.
            if (markerSource == null) {
                SyncComputation(
                    syncMode = SyncMode.LENGTH,
                    markerPosition = null,
                    followerTimes = computeFollowerTimesLengthBased(alignmentSource, groupedMembers, normalizedTime),
                    normalizedTime = normalizedTime
                )
            } else {
                syncSource = markerSource.member
                // The ranked leader is reported when the marker source is the preferred alignment
                // source; otherwise the fallback candidate that supplied the markers becomes the
                // reported leader.
                resultLeader = if (markerSource.member.id == alignmentSource.id) leader else markerSource.member
                markerTickContext = markerSource.markerTickContext
                // Normalized time is recomputed from the marker source, because it may differ from
                // the alignment source used above.
                val sourceNormalizedTime = (markerSource.member.typedTime / markerSource.member.maxLength).coerceIn(0f, 1f)
                SyncComputation(
                    syncMode = SyncMode.MARKER,
                    markerPosition = markerSource.markerPosition,
                    followerTimes = computeFollowerTimesMarkerBased(
                        markerSource.member,
                        groupedMembers,
                        validMarkers,
                        markerSource.markerPosition,
                        markerSource.markerTickContext,
                        computeLeaderMoveDelta(markerSource.member, reusablePreviousSyncSourceId, reusablePreviousSyncSourceTime),
                        sourceNormalizedTime
                    ),
                    normalizedTime = sourceNormalizedTime
                )
            }
        } else if (hasMarkedMembers) {
            // Some members are marked but share fewer than two markers with the leader, so forcing
            // a length-based mapping is skipped: follower times stay empty and the reason is
            // recorded.
            SyncComputation(
                syncMode = SyncMode.LENGTH,
                markerPosition = null,
                followerTimes = emptyMap(),
                normalizedTime = normalizedTime,
                alignmentSkippedReason = ALIGNMENT_SKIPPED_MARKED_WITHOUT_COMMON_MARKERS
            )
        } else {
            // No member has markers at all, so plain length-proportional alignment applies.
            SyncComputation(
                syncMode = SyncMode.LENGTH,
                markerPosition = null,
                followerTimes = computeFollowerTimesLengthBased(alignmentSource, groupedMembers, normalizedTime),
                normalizedTime = normalizedTime
            )
        }

        return AlignResult(
            leaderId = resultLeader.id,
            leaderRef = resultLeader.ref,
            normalizedTime = computation.normalizedTime,
            followerTimes = computation.followerTimes,
            excludedExclusiveLeaders = excludedExclusiveLeaders,
            syncMode = computation.syncMode,
            validMarkers = validMarkers,
            markerPosition = computation.markerPosition,
            markerTickContext = markerTickContext,
            syncSourceId = syncSource.id,
            syncSourceRef = syncSource.ref,
            alignmentSkippedReason = computation.alignmentSkippedReason
        )
    }

    /**
     * Tries the preferred source first, then the remaining ranked candidates in order. The first
     * candidate with a valid marker position wins outright. Failing that, the first candidate
     * whose current and start positions both sit on a marker boundary is returned. If neither
     * exists, the result is null.
     */
    private fun chooseMarkerAlignmentSource(
        preferredSource: SyncMember,
        leaderCandidates: List<SyncMember>,
        validMarkers: Set<String>,
        previousSyncSourceId: String?,
        previousSyncSourceTime: Float?,
        previousMarkerPosition: MarkerSyncAnimPosition?
    ): MarkerAlignmentSource? {
        var boundaryFallback: MarkerAlignmentSource? = null
        val candidates = listOf(preferredSource) + leaderCandidates.filter { it.id != preferredSource.id }
        candidates.forEach { candidate ->
            if (candidate.maxLength <= 1e-6f) return@forEach
            val markerPosition = candidate.computeMarkerPosition(validMarkers) ?: return@forEach
            // The tick context is built before the validity check because the boundary fallback
            // also needs its start position.
            val markerTickContext = buildMarkerTickContext(
                alignmentSource = candidate,
                validMarkers = validMarkers,
                markerPosition = markerPosition,
                previousSyncSourceId = previousSyncSourceId,
                previousSyncSourceTime = previousSyncSourceTime,
                previousMarkerPosition = previousMarkerPosition
            )
            if (markerPosition.isValid) {
                return MarkerAlignmentSource(candidate, markerPosition, markerTickContext)
            }
            if (boundaryFallback == null && markerPosition.hasMarkerBoundary() && markerTickContext.markerSyncStartPosition.hasMarkerBoundary()) {
                boundaryFallback = MarkerAlignmentSource(candidate, markerPosition, markerTickContext)
            }
        }
        return boundaryFallback
    }

    /**
     * Starts from the leader's marker names and intersects them with each other member's non-empty
     * set; members without markers are ignored rather than emptying the result. Example: leader
     * {L,R,C}, followers {L,R} and {} give {L,R}. A leader without markers, or an intersection
     * smaller than two, yields an empty set.
     */
    private fun computeValidMarkers(
        leader: SyncMember,
        members: List<SyncMember>
    ): Set<String> {
        if (leader.uniqueMarkerNames.isEmpty()) return emptySet()

        var validMarkers = leader.uniqueMarkerNames
        members.asSequence()
            .filterNot { it.id == leader.id }
            .map { it.uniqueMarkerNames }
            .filter { it.isNotEmpty() }
            .forEach { followerMarkerNames ->
                validMarkers = validMarkers.intersect(followerMarkerNames)
            }

        return if (validMarkers.size >= 2) validMarkers else emptySet()
    }

    /**
     * Followers with near-zero length are left out of the map entirely. Example: normalized 0.25
     * on a follower of length 4 gives 1.0. Non-looping followers are pinned to their full length
     * once normalized time reaches 1.
     */
    private fun computeFollowerTimesLengthBased(
        alignmentSource: SyncMember,
        activeMembers: List<SyncMember>,
        normalizedTime: Float
    ): Map<AnimInstance, Float> {
        return activeMembers.asSequence()
            .filterNot { it.id == alignmentSource.id }
            .mapNotNull { follower ->
                val len = follower.maxLength
                if (len <= 1e-6f) return@mapNotNull null
                val newTime = when (follower.loop) {
                    Loop.TRUE -> normalizedTime * len
                    Loop.ONCE, Loop.HOLD_ON_LAST_FRAME -> if (normalizedTime < 1f) normalizedTime * len else len
                }
                follower.ref to newTime
            }
            .toMap()
    }

    /**
     * Only followers that have markers get an entry, so unmarked members are not moved in marker
     * mode. Each follower first tries advancing by the leader's marker tick, then mapping the
     * leader's marker position, and only then falls back to scaled normalized time.
     */
    private fun computeFollowerTimesMarkerBased(
        alignmentSource: SyncMember,
        activeMembers: List<SyncMember>,
        validMarkers: Set<String>,
        leaderMarkerPosition: MarkerSyncAnimPosition,
        markerTickContext: MarkerTickContext?,
        leaderMoveDelta: Float,
        fallbackNormalizedTime: Float
    ): Map<AnimInstance, Float> {
        return activeMembers.asSequence()
            .filterNot { it.id == alignmentSource.id }
            .filter { it.uniqueMarkerNames.isNotEmpty() }
            .mapNotNull { follower ->
                val len = follower.maxLength
                if (len <= 1e-6f) return@mapNotNull null
                val markerTime = if (markerTickContext != null) {
                    MarkerSyncMath.advanceFollowerTimeByMarkerContext(
                        syncMarkers = follower.syncMarkers,
                        validMarkers = validMarkers,
                        markerTickContext = markerTickContext,
                        currentTime = follower.typedTime,
                        maxLength = follower.maxLength,
                        loop = follower.loop,
                        leaderDelta = leaderMoveDelta
                    ) ?: follower.computeTimeFromMarkerPosition(leaderMarkerPosition, validMarkers)
                } else {
                    follower.computeTimeFromMarkerPosition(leaderMarkerPosition, validMarkers)
                }
                // This fallback matches the length-based rule, using the marker source's
                // normalized time.
                val newTime = markerTime ?: when (follower.loop) {
                    Loop.TRUE -> fallbackNormalizedTime * len
                    Loop.ONCE, Loop.HOLD_ON_LAST_FRAME -> if (fallbackNormalizedTime < 1f) fallbackNormalizedTime * len else len
                }
                follower.ref to newTime
            }
            .toMap()
    }

    /**
     * Returns 0 unless the same source was used last pass and its time is known. A finite explicit
     * moveDelta is used as-is; otherwise the delta is the difference of the clamped times.
     */
    private fun computeLeaderMoveDelta(
        alignmentSource: SyncMember,
        previousSyncSourceId: String?,
        previousSyncSourceTime: Float?
    ): Float {
        if (previousSyncSourceId != alignmentSource.id || previousSyncSourceTime == null) return 0f
        val length = alignmentSource.maxLength
        // Written as a negated comparison so that a NaN length also returns 0.
        if (!(length > 1e-6f)) return 0f

        alignmentSource.moveDelta?.let { explicitMoveDelta ->
            if (explicitMoveDelta.isFinite()) return explicitMoveDelta
        }

        val previousTime = previousSyncSourceTime.coerceIn(0f, length)
        val currentTime = alignmentSource.typedTime.coerceIn(0f, length)
        // Non-looping sources cannot wrap, so a plain difference is enough.
        if (alignmentSource.loop != Loop.TRUE) return currentTime - previousTime

        // Looping source: account for wrapping past the end (forward) or the start (reverse)
        return if (alignmentSource.playRate >= 0f) {
            // Example with length 10: a forward move from 9 to 1 gives (10-9)+1 = 2, and a reverse
            // move from 1 to 9 gives -(1+1) = -2.
            if (currentTime >= previousTime) currentTime - previousTime
            else (length - previousTime) + currentTime
        } else {
            if (currentTime <= previousTime) currentTime - previousTime
            else -(previousTime + (length - currentTime))
        }
    }

    private fun buildMarkerTickContext(
        alignmentSource: SyncMember,
        validMarkers: Set<String>,
        markerPosition: MarkerSyncAnimPosition,
        previousSyncSourceId: String?,
        previousSyncSourceTime: Float?,
        previousMarkerPosition: MarkerSyncAnimPosition?
    ): MarkerTickContext {
        // The start position is reused only for the same source. A stored position is kept if it
        // lies on a marker boundary and all its names are still valid; otherwise it is recomputed
        // from the stored time; otherwise it is INVALID.
        val startPosition = (if (previousSyncSourceId == alignmentSource.id) {
            previousMarkerPosition?.takeIf { it.hasMarkerBoundary() && markerNamesRemainValid(it, validMarkers) }
                ?: previousSyncSourceTime?.let {
                    MarkerSyncMath.computeMarkerPosition(
                        syncMarkers = alignmentSource.syncMarkers,
                        validMarkers = validMarkers,
                        currentTime = it,
                        maxLength = alignmentSource.maxLength,
                        loop = alignmentSource.loop
                    )
                }
        } else {
            null
        }) ?: MarkerSyncAnimPosition.INVALID
        // Previous time is passed only for the same source, so a source switch reports passed
        // markers without history.
        val passedMarkers = MarkerSyncMath.computeMarkersPassedThisTick(
            syncMarkers = alignmentSource.syncMarkers,
            validMarkers = validMarkers,
            previousTime = if (previousSyncSourceId == alignmentSource.id) previousSyncSourceTime else null,
            currentTime = alignmentSource.typedTime,
            maxLength = alignmentSource.maxLength,
            loop = alignmentSource.loop,
            playRate = alignmentSource.playRate
        )
        return MarkerTickContext(
            validMarkers = validMarkers,
            markerSyncStartPosition = startPosition,
            markerSyncEndPosition = markerPosition,
            markersPassedThisTick = passedMarkers.toMutableList()
        )
    }

    /**
     * A missing neighbour name on either side is accepted; only names that fell out of the set
     * disqualify the position.
     */
    private fun markerNamesRemainValid(markerPosition: MarkerSyncAnimPosition, validMarkers: Set<String>): Boolean {
        return (markerPosition.previousMarkerName == null || markerPosition.previousMarkerName in validMarkers)
            && (markerPosition.nextMarkerName == null || markerPosition.nextMarkerName in validMarkers)
    }

    /**
     * Top-ranked member, or null for an empty list.
     */
    private fun selectLeader(members: List<SyncMember>): SyncMember? {
        return sortLeaderCandidates(members).firstOrNull()
    }

    /**
     * Pairs each member with its index so equal scores keep their input order. Example: scores
     * [0.5, 2, 0.5] sort to the members at index 1, 0, 2.
     */
    private fun sortLeaderCandidates(members: List<SyncMember>): List<SyncMember> {
        return members.asSequence()
            .mapIndexed { index, member -> index to member }
            .sortedWith(
                compareByDescending<Pair<Int, SyncMember>> { it.second.computeLeaderScore() }
                    .thenBy { it.first }
            )
            .map { it.second }
            .toList()
    }
}
