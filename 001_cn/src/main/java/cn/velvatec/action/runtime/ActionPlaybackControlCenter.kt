/*
 * Keeps a weak, per-owner registry of playback targets keyed by source object, and routes control
 * requests to exactly one matching live target. These requests are time jumps, section jumps,
 * next-section routes, current-section queries and prediction confirm/reject. Each entry point
 * validates its arguments first. resolveCandidate then copies the owner's live registrations under
 * the lock, reads each target's snapshot outside it, and filters by action, optional pack, token
 * and slot, active status and authority. Mutating calls must pass ActionScheduler.evaluate before
 * the target is called with the snapshot it was resolved from. Owner hit-stop is applied on the
 * server and broadcast.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.runtime.sync.ActionHitStopPayload
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor

object ActionPlaybackControlCenter {
    /**
     * Weak references keep the registry from holding a source or its target alive. An entry whose
     * source or target has been collected counts as dead and is pruned on the next register,
     * unregister or lookup.
     */
    private data class Registration(
        val source: WeakReference<Any>,
        val target: WeakReference<ActionPlaybackControlTarget>
    )

    /**
     * A matched target paired with the snapshot it produced. That same snapshot is handed back to
     * the target's jumpToTime, setNextSection, confirmPrediction or rejectPrediction call.
     */
    private data class Candidate(
        val source: Any,
        val target: ActionPlaybackControlTarget,
        val snapshot: ActionPlaybackControlSnapshot
    )

    /**
     * Strong references taken while the lock is held, so neither referent can be collected while
     * snapshots are read after the lock is released.
     */
    private data class LiveRegistration(
        val source: Any,
        val target: ActionPlaybackControlTarget
    )

    /**
     * Carries either the chosen candidate or the failure reason explaining why none was chosen.
     */
    private data class CandidateResolution(
        val candidate: Candidate? = null,
        val failure: ActionPlaybackControlFailure = ActionPlaybackControlFailure.NONE
    )

    /**
     * Guards targetsByOwner and the lists inside it; WeakHashMap is not thread-safe, so every
     * access happens inside synchronized(lock).
     */
    private val lock = Any()
    /**
     * Weak keys let an owner's whole entry vanish once the owner is no longer strongly reachable
     * elsewhere.
     */
    private val targetsByOwner = WeakHashMap<Any, MutableList<Registration>>()
    /**
     * Absolute tolerance, in section-time units, for treating two section positions as the same.
     */
    private const val SECTION_POSITION_EPSILON = 0.00001

    internal fun register(owner: Any, source: Any, target: ActionPlaybackControlTarget) {
        synchronized(lock) {
            val registrations = targetsByOwner.getOrPut(owner) { mutableListOf() }
            // Any earlier registration from the same source (by identity) is dropped before
            // appending, so each source has at most one target per owner; dead entries are pruned
            // in the same pass.
            registrations.removeAll { registration ->
                val registeredSource = registration.source.get()
                registeredSource == null ||
                    registration.target.get() == null ||
                    registeredSource === source
            }
            registrations += Registration(
                WeakReference(source),
                WeakReference(target)
            )
        }
    }

    /**
     * Removes the source's registration by identity, along with any dead ones; an owner that was
     * never registered is a no-op.
     */
    internal fun unregister(owner: Any, source: Any) {
        synchronized(lock) {
            val registrations = targetsByOwner[owner] ?: return
            registrations.removeAll { registration ->
                val registeredSource = registration.source.get()
                registeredSource == null ||
                    registeredSource === source ||
                    registration.target.get() == null
            }
            // Dropping the emptied list keeps owners with no targets out of the map.
            if (registrations.isEmpty()) {
                targetsByOwner.remove(owner)
            }
        }
    }

    /**
     * Asks every live predicted playback tagged with the token to reject its prediction. forEach
     * keeps calling the remaining candidates after one succeeds, and the result is true if at
     * least one handled it. A null owner or blank token yields false.
     */
    internal fun rejectPredictedRequest(owner: Any?, requestToken: String): Boolean {
        var handled = false
        predictedCandidatesForRequest(owner, requestToken).forEach { candidate ->
            if (candidate.target.rejectPrediction(candidate.snapshot)) {
                handled = true
            }
        }
        return handled
    }

    /**
     * Same fan-out as rejectPredictedRequest but confirming: every matching predicted playback is
     * called, and the result is true if any accepted the confirmation.
     */
    internal fun confirmPredictedRequest(owner: Any?, requestToken: String): Boolean {
        var handled = false
        predictedCandidatesForRequest(owner, requestToken).forEach { candidate ->
            if (candidate.target.confirmPrediction(candidate.snapshot)) {
                handled = true
            }
        }
        return handled
    }

    @JvmStatic
    fun applyOwnerHitStop(owner: Entity?, speedMultiplier: Double, durationSeconds: Double): Boolean {
        // Runs only on the logical server; a null owner or client-side level returns false without
        // touching hit-stop state.
        if (owner == null || owner.level().isClientSide) {
            return false
        }
        // When the runtime refuses the hit-stop, nothing is broadcast and false is returned.
        if (!ActionHitStopRuntime.apply(owner, speedMultiplier, durationSeconds)) {
            return false
        }
        // The payload carries both the network id and the UUID of the owner, and goes to every
        // tracking player plus the owner itself when it is a player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            owner,
            ActionHitStopPayload(
                owner.id,
                owner.uuid,
                speedMultiplier,
                durationSeconds
            )
        )
        return true
    }

    /**
     * Convenience overload with no pack filter.
     */
    @JvmStatic
    fun jumpToTime(owner: Any?, actionId: String?, targetTime: Double): ActionPlaybackControlResult {
        return jumpToTime(owner, null, actionId, targetTime)
    }

    @JvmStatic
    fun jumpToTime(
        owner: Any?,
        packId: String?,
        actionId: String?,
        targetTime: Double
    ): ActionPlaybackControlResult {
        // Checks run in a fixed order: owner, then action id, then time finiteness. Every result,
        // even a failure, reports the trimmed action id.
        val trimmedActionId = actionId?.trim().orEmpty()
        if (owner == null) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.INVALID_OWNER)
        }
        if (trimmedActionId.isBlank()) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.INVALID_ACTION_ID)
        }
        // NaN and infinities are rejected here; the range check has to wait for the candidate,
        // because it needs animationLength.
        if (!targetTime.isFinite()) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.INVALID_TARGET_TIME)
        }

        val resolution = resolveCandidate(owner, packId, trimmedActionId)
        val candidate = resolution.candidate
            ?: return failure(trimmedActionId, resolution.failure)
        // Both bounds are inclusive: with animationLength 2.0, times 0.0 and 2.0 pass, while 2.01
        // and -0.01 fail.
        if (targetTime < 0.0 || targetTime > candidate.snapshot.animationLength) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.INVALID_TARGET_TIME)
        }

        // The scheduler can veto the jump before any target state changes.
        if (!authorizeDispatch(
            owner = owner,
            candidate = candidate,
            operation = ActionDispatchOperation.TIME_JUMP,
            targetTime = targetTime
        )) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.SCHEDULER_REJECTED)
        }

        return acceptJump(candidate, trimmedActionId, targetTime)
    }

    @JvmStatic
    fun jumpToSection(owner: Any?, actionId: String?, sectionName: String?): ActionPlaybackControlResult {
        return jumpToSection(owner, null, actionId, sectionName)
    }

    @JvmStatic
    fun jumpToSection(
        owner: Any?,
        packId: String?,
        actionId: String?,
        sectionName: String?
    ): ActionPlaybackControlResult {
        // The public entry point acts only on authoritative playbacks, since allowPredicted is
        // false.
        return jumpToSectionInternal(owner, packId, actionId, sectionName, allowPredicted = false, predictionBaseline = null)
    }

    /**
     * Authoritative section jump restricted to the playback whose snapshot carries the given
     * request token.
     */
    internal fun jumpToSectionForRequest(
        owner: Any?,
        packId: String?,
        actionId: String?,
        sectionName: String?,
        requestId: String?
    ): ActionPlaybackControlResult {
        return jumpToSectionInternal(
            owner = owner,
            packId = packId,
            actionId = actionId,
            sectionName = sectionName,
            allowPredicted = false,
            predictionBaseline = null,
            requestToken = requestId
        )
    }

    /**
     * Authoritative section jump limited to the registration made by this exact source object.
     */
    internal fun jumpToSectionFromSource(
        owner: Any?,
        source: Any,
        packId: String?,
        actionId: String?,
        sectionName: String?
    ): ActionPlaybackControlResult {
        return jumpToSectionInternal(
            owner = owner,
            packId = packId,
            actionId = actionId,
            sectionName = sectionName,
            allowPredicted = false,
            predictionBaseline = null,
            preferredSource = source
        )
    }

    /**
     * Authoritative section jump restricted to the playback whose snapshot is in the given slot.
     */
    internal fun jumpToSectionInSlot(
        owner: Any?,
        packId: String?,
        actionId: String?,
        slotId: String?,
        sectionName: String?
    ): ActionPlaybackControlResult {
        return jumpToSectionInternal(
            owner = owner,
            packId = packId,
            actionId = actionId,
            sectionName = sectionName,
            allowPredicted = false,
            predictionBaseline = null,
            slotId = slotId
        )
    }

    /**
     * Predicted variant: non-authoritative playbacks are preferred when present. A non-null
     * baseline lets an already-applied authoritative jump be consumed instead of repeated.
     */
    @JvmStatic
    fun jumpToSectionPredicted(
        owner: Any?,
        packId: String?,
        actionId: String?,
        sectionName: String?,
        predictionBaseline: ActionSectionJumpSyncState? = null
    ): ActionPlaybackControlResult {
        return jumpToSectionInternal(owner, packId, actionId, sectionName, allowPredicted = true, predictionBaseline)
    }

    /**
     * Predicted section jump confined to one source; with a preferred source, both predicted and
     * authoritative matches stay eligible.
     */
    internal fun jumpToSectionPredictedFromSource(
        owner: Any?,
        source: Any,
        packId: String?,
        actionId: String?,
        sectionName: String?,
        predictionBaseline: ActionSectionJumpSyncState? = null
    ): ActionPlaybackControlResult {
        return jumpToSectionInternal(
            owner = owner,
            packId = packId,
            actionId = actionId,
            sectionName = sectionName,
            allowPredicted = true,
            predictionBaseline = predictionBaseline,
            preferredSource = source
        )
    }

    /**
     * Captures the clock session and discontinuity revision of the playback a predicted jump would
     * resolve to. Passing this back later as predictionBaseline lets
     * shouldConsumeAuthoritativeSectionJump see whether the clock moved since. It returns null
     * rather than a failure reason.
     */
    internal fun observeSectionJumpSyncState(
        owner: Any?,
        packId: String?,
        actionId: String?,
        preferredSource: Any? = null
    ): ActionSectionJumpSyncState? {
        val trimmedActionId = actionId?.trim().orEmpty()
        if (owner == null || trimmedActionId.isBlank()) {
            return null
        }

        val candidate = resolveCandidate(
            owner,
            packId,
            trimmedActionId,
            allowPredicted = true,
            preferredSource = preferredSource
        ).candidate ?: return null
        return ActionSectionJumpSyncState(
            sessionId = candidate.snapshot.clockSessionId,
            discontinuityRevision = candidate.snapshot.clockDiscontinuityRevision
        )
    }

    private fun jumpToSectionInternal(
        owner: Any?,
        packId: String?,
        actionId: String?,
        sectionName: String?,
        allowPredicted: Boolean,
        predictionBaseline: ActionSectionJumpSyncState?,
        preferredSource: Any? = null,
        requestToken: String? = null,
        slotId: String? = null
    ): ActionPlaybackControlResult {
        val trimmedActionId = actionId?.trim().orEmpty()
        if (owner == null) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.INVALID_OWNER)
        }
        if (trimmedActionId.isBlank()) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.INVALID_ACTION_ID)
        }
        // Section names are matched case-insensitively, so " Loop " becomes "loop" before the
        // lookup.
        val normalizedSectionName = sectionName?.trim()?.lowercase().orEmpty()
        if (normalizedSectionName.isBlank()) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.INVALID_SECTION_NAME)
        }

        val resolution = resolveCandidate(
            owner,
            packId,
            trimmedActionId,
            allowPredicted,
            preferredSource,
            requestToken,
            slotId
        )
        val candidate = resolution.candidate
            ?: return failure(trimmedActionId, resolution.failure)
        val targetTime = candidate.snapshot.sectionTimesByName[normalizedSectionName]
            ?: return failure(trimmedActionId, ActionPlaybackControlFailure.SECTION_NOT_FOUND)
        // A consumed jump is reported as accepted without calling the scheduler or the target.
        // previousTime is the current position because nothing moves.
        if (shouldConsumeAuthoritativeSectionJump(candidate.snapshot, targetTime, predictionBaseline)) {
            return ActionPlaybackControlResult(
                accepted = true,
                failure = ActionPlaybackControlFailure.NONE,
                actionId = trimmedActionId,
                previousTime = candidate.snapshot.position,
                targetTime = targetTime
            )
        }

        if (!authorizeDispatch(
            owner = owner,
            candidate = candidate,
            operation = ActionDispatchOperation.SECTION_JUMP,
            targetSectionName = normalizedSectionName,
            targetTime = targetTime
        )) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.SCHEDULER_REJECTED)
        }

        return acceptJump(candidate, trimmedActionId, targetTime)
    }

    /**
     * True when a predicted playback has already received the authoritative jump to the same
     * section time after the given baseline, so the jump must not be applied again.
     */
    internal fun shouldConsumeAuthoritativeSectionJump(
        snapshot: ActionPlaybackControlSnapshot,
        targetTime: Double,
        baseline: ActionSectionJumpSyncState?
    ): Boolean {
        if (snapshot.authoritative ||
            baseline == null ||
            snapshot.clockSessionId != baseline.sessionId ||
            snapshot.clockDiscontinuityRevision <= baseline.discontinuityRevision ||
            snapshot.authoritativeSectionJumpTargetTime == null
        ) {
            return false
        }

        // Example: baseline session S at revision 3; the snapshot is in session S at revision 4
        // with authoritative target 1.25. A request for 1.250004 differs by 0.000004, which is
        // within 0.00001, so the result is true. At revision 3 the result would be false, because
        // the revision must strictly exceed the baseline.
        return kotlin.math.abs(snapshot.authoritativeSectionJumpTargetTime - targetTime) <=
            SECTION_POSITION_EPSILON
    }

    private fun acceptJump(
        candidate: Candidate,
        actionId: String,
        targetTime: Double
    ): ActionPlaybackControlResult {
        // A null acceptance means the target no longer accepts this snapshot, reported as
        // STALE_SESSION. On success the result reports the times returned by the target, not the
        // requested value.
        val acceptance = candidate.target.jumpToTime(candidate.snapshot, targetTime)
            ?: return failure(actionId, ActionPlaybackControlFailure.STALE_SESSION)
        return ActionPlaybackControlResult(
            accepted = true,
            failure = ActionPlaybackControlFailure.NONE,
            actionId = actionId,
            previousTime = acceptance.previousTime,
            targetTime = acceptance.targetTime
        )
    }

    @JvmStatic
    fun getCurrentSection(owner: Any?, packId: String?, actionId: String?): ActionCurrentSectionResult {
        // Convenience overload without a request-token filter.
        return getCurrentSection(owner, packId, actionId, null)
    }

    @JvmStatic
    fun getCurrentSection(
        owner: Any?,
        packId: String?,
        actionId: String?,
        requestId: String?
    ): ActionCurrentSectionResult {
        val trimmedActionId = actionId?.trim().orEmpty()
        if (owner == null) {
            return ActionCurrentSectionResult(
                accepted = false,
                failure = ActionPlaybackControlFailure.INVALID_OWNER,
                actionId = trimmedActionId
            )
        }
        if (trimmedActionId.isBlank()) {
            return ActionCurrentSectionResult(
                accepted = false,
                failure = ActionPlaybackControlFailure.INVALID_ACTION_ID,
                actionId = trimmedActionId
            )
        }

        // allowPredicted stays false here, so only authoritative playbacks can answer.
        val resolution = resolveCandidate(
            owner = owner,
            packId = packId,
            actionId = trimmedActionId,
            requestToken = requestId
        )
        val candidate = resolution.candidate
            ?: return ActionCurrentSectionResult(
                accepted = false,
                failure = resolution.failure,
                actionId = trimmedActionId
            )
        // An active playback whose snapshot has no current section name yields SECTION_NOT_FOUND.
        val sectionName = candidate.snapshot.currentSectionName
            ?: return ActionCurrentSectionResult(
                accepted = false,
                failure = ActionPlaybackControlFailure.SECTION_NOT_FOUND,
                actionId = trimmedActionId
            )
        return ActionCurrentSectionResult(
            accepted = true,
            failure = ActionPlaybackControlFailure.NONE,
            actionId = trimmedActionId,
            sectionName = sectionName
        )
    }

    @JvmStatic
    fun setNextSection(
        owner: Any?,
        packId: String?,
        actionId: String?,
        sourceSectionName: String?,
        nextSectionName: String?
    ): ActionPlaybackControlResult {
        // Convenience overload without a request-token filter.
        return setNextSection(owner, packId, actionId, sourceSectionName, nextSectionName, null)
    }

    @JvmStatic
    fun setNextSection(
        owner: Any?,
        packId: String?,
        actionId: String?,
        sourceSectionName: String?,
        nextSectionName: String?,
        requestId: String?
    ): ActionPlaybackControlResult {
        val trimmedActionId = actionId?.trim().orEmpty()
        if (owner == null) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.INVALID_OWNER)
        }
        if (trimmedActionId.isBlank()) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.INVALID_ACTION_ID)
        }

        val resolution = resolveCandidate(
            owner = owner,
            packId = packId,
            actionId = trimmedActionId,
            requestToken = requestId
        )
        val candidate = resolution.candidate
            ?: return failure(trimmedActionId, resolution.failure)
        if (!candidate.snapshot.authoritative) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.NOT_AUTHORITATIVE)
        }

        // Without an explicit source section, the route starts from the section currently playing.
        val sourceName = sourceSectionName?.trim().orEmpty()
            .ifEmpty { candidate.snapshot.currentSectionName.orEmpty() }
        val targetName = nextSectionName?.trim().orEmpty()
        if (sourceName.isEmpty() || targetName.isEmpty()) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.INVALID_SECTION_NAME)
        }
        // Existence is checked with lowercase keys, while the scheduler and target receive the
        // trimmed names in their original case.
        val sourceKey = sourceName.lowercase()
        val targetKey = targetName.lowercase()
        if (!candidate.snapshot.sectionTimesByName.containsKey(sourceKey) ||
            !candidate.snapshot.sectionTimesByName.containsKey(targetKey)
        ) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.SECTION_NOT_FOUND)
        }

        // The scheduler request carries the target section's time from the snapshot as targetTime.
        if (!authorizeDispatch(
            owner = owner,
            candidate = candidate,
            operation = ActionDispatchOperation.SECTION_ROUTE,
            sourceSectionName = sourceName,
            targetSectionName = targetName,
            targetTime = candidate.snapshot.sectionTimesByName[targetKey]
        )) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.SCHEDULER_REJECTED)
        }
        // A false return after the scheduler has accepted is reported as STALE_SESSION.
        if (!candidate.target.setNextSection(candidate.snapshot, sourceName, targetName)) {
            return failure(trimmedActionId, ActionPlaybackControlFailure.STALE_SESSION)
        }
        // Both times come from the snapshot read during resolution, not from the target's
        // response.
        return ActionPlaybackControlResult(
            accepted = true,
            failure = ActionPlaybackControlFailure.NONE,
            actionId = trimmedActionId,
            previousTime = candidate.snapshot.position,
            targetTime = candidate.snapshot.sectionTimesByName[targetKey]
        )
    }

    /**
     * Builds a REQUEST-phase dispatch whose source pack and action equal the candidate's own.
     * Request id, sequence and authority are copied from the snapshot. sourceSectionName defaults
     * to the current section, or an empty string when there is none. Only the accepted flag of the
     * scheduler's answer is used.
     */
    private fun authorizeDispatch(
        owner: Any?,
        candidate: Candidate,
        operation: ActionDispatchOperation,
        sourceSectionName: String = candidate.snapshot.currentSectionName.orEmpty(),
        targetSectionName: String = "",
        targetTime: Double? = null
    ): Boolean {
        return ActionScheduler.evaluate(
            ActionDispatchRequest(
                operation = operation,
                phase = ActionDispatchPhase.REQUEST,
                owner = owner,
                packId = candidate.snapshot.packId,
                actionId = candidate.snapshot.actionId,
                sourcePackId = candidate.snapshot.packId,
                sourceActionId = candidate.snapshot.actionId,
                slotId = candidate.snapshot.slotId,
                sourceSectionName = sourceSectionName,
                targetSectionName = targetSectionName,
                targetTime = targetTime,
                requestId = candidate.snapshot.requestToken,
                requestSequence = candidate.snapshot.requestSequence,
                authoritative = candidate.snapshot.authoritative
            )
        ).accepted
    }

    /**
     * Finds the single active playback matching the filters. It re-checks owner and action id so
     * it can be called directly. Failures are ACTION_NOT_ACTIVE, NOT_AUTHORITATIVE or
     * AMBIGUOUS_ACTION.
     */
    private fun resolveCandidate(
        owner: Any?,
        packId: String?,
        actionId: String,
        allowPredicted: Boolean = false,
        preferredSource: Any? = null,
        requestToken: String? = null,
        slotId: String? = null
    ): CandidateResolution {
        if (owner == null) {
            return CandidateResolution(
                failure = ActionPlaybackControlFailure.INVALID_OWNER
            )
        }
        if (actionId.isBlank()) {
            return CandidateResolution(
                failure = ActionPlaybackControlFailure.INVALID_ACTION_ID
            )
        }

        // Blank optional filters count as absent, so a packId of "  " matches any pack.
        val normalizedPackId = packId?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedRequestToken = requestToken?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedSlotId = slotId?.trim()?.takeIf { it.isNotEmpty() }
        // Live registrations are copied and dead ones pruned under the lock. snapshot() runs
        // afterwards, outside it, so target code never executes while the lock is held.
        val registrations = synchronized(lock) {
            val registrations = targetsByOwner[owner] ?: return@synchronized emptyList()
            val liveTargets = registrations.mapNotNull { registration ->
                val source = registration.source.get() ?: return@mapNotNull null
                val target = registration.target.get() ?: return@mapNotNull null
                // With a preferred source, only that source's registration survives, compared by
                // identity.
                if (preferredSource != null && source !== preferredSource) {
                    return@mapNotNull null
                }
                LiveRegistration(
                    source = source,
                    target = target
                )
            }
            registrations.removeAll { registration ->
                registration.source.get() == null || registration.target.get() == null
            }
            if (registrations.isEmpty()) {
                targetsByOwner.remove(owner)
            }
            liveTargets
        }

        val matches = registrations.mapNotNull { registration ->
            val snapshot = registration.target.snapshot() ?: return@mapNotNull null
            // The action id is compared exactly; only the caller's value was trimmed.
            if (snapshot.actionId != actionId) {
                return@mapNotNull null
            }
            if (normalizedPackId != null && snapshot.packId != normalizedPackId) {
                return@mapNotNull null
            }
            if (normalizedRequestToken != null && snapshot.requestToken != normalizedRequestToken) {
                return@mapNotNull null
            }
            if (normalizedSlotId != null && snapshot.slotId != normalizedSlotId) {
                return@mapNotNull null
            }
            // Only PLAYING or PAUSED playbacks count; any other status is ignored.
            if (snapshot.status != ActionPlaybackStatus.PLAYING &&
                snapshot.status != ActionPlaybackStatus.PAUSED
            ) {
                return@mapNotNull null
            }
            Candidate(
                source = registration.source,
                target = registration.target,
                snapshot = snapshot
            )
        }
        // ACTION_NOT_ACTIVE covers a missing owner entry, dead or filtered registrations, null
        // snapshots and inactive statuses alike.
        if (matches.isEmpty()) {
            return CandidateResolution(
                failure = ActionPlaybackControlFailure.ACTION_NOT_ACTIVE
            )
        }
        // Predicted playbacks take precedence when allowed; otherwise only authoritative ones qualify.
        val eligibleMatches = when {
            // Example with one predicted and one authoritative match. With allowPredicted false,
            // the authoritative match is chosen. With allowPredicted true and no source, the
            // predicted one wins. With a preferred source, both stay eligible and the result is
            // AMBIGUOUS_ACTION.
            !allowPredicted -> matches.filter { it.snapshot.authoritative }
            preferredSource != null -> matches
            else -> matches
                .filter { !it.snapshot.authoritative }
                .ifEmpty { matches.filter { it.snapshot.authoritative } }
        }
        // Reached only when predicted playbacks are disallowed and every match is predicted.
        if (eligibleMatches.isEmpty()) {
            return CandidateResolution(
                failure = ActionPlaybackControlFailure.NOT_AUTHORITATIVE
            )
        }

        // Several eligible matches are never picked between; callers must narrow them by pack,
        // token, slot or source.
        return if (eligibleMatches.size == 1) {
            CandidateResolution(
                candidate = eligibleMatches.single()
            )
        } else {
            CandidateResolution(
                failure = ActionPlaybackControlFailure.AMBIGUOUS_ACTION
            )
        }
    }

    /**
     * Unlike resolveCandidate, this returns every matching predicted playback and ignores action,
     * pack and slot.
     */
    private fun predictedCandidatesForRequest(owner: Any?, requestToken: String): List<Candidate> {
        if (owner == null) {
            return emptyList()
        }
        val normalizedRequestToken = requestToken.trim()
        if (normalizedRequestToken.isEmpty()) {
            return emptyList()
        }

        // Prunes dead registrations and copies live ones under the lock, exactly as
        // resolveCandidate does, before reading snapshots outside it.
        val registrations = synchronized(lock) {
            val registrations = targetsByOwner[owner] ?: return@synchronized emptyList()
            val liveTargets = registrations.mapNotNull { registration ->
                val source = registration.source.get() ?: return@mapNotNull null
                val target = registration.target.get() ?: return@mapNotNull null
                LiveRegistration(
                    source = source,
                    target = target
                )
            }
            registrations.removeAll { registration ->
                registration.source.get() == null || registration.target.get() == null
            }
            if (registrations.isEmpty()) {
                targetsByOwner.remove(owner)
            }
            liveTargets
        }

        return registrations.mapNotNull { registration ->
            val snapshot = registration.target.snapshot() ?: return@mapNotNull null
            // Authoritative playbacks are excluded, and the token must equal the trimmed argument
            // exactly.
            if (snapshot.authoritative || snapshot.requestToken != normalizedRequestToken) {
                return@mapNotNull null
            }
            if (snapshot.status != ActionPlaybackStatus.PLAYING &&
                snapshot.status != ActionPlaybackStatus.PAUSED
            ) {
                return@mapNotNull null
            }
            Candidate(
                source = registration.source,
                target = registration.target,
                snapshot = snapshot
            )
        }
    }

    /**
     * Drops all registrations for every owner at once.
     */
    internal fun clearForTests() {
        synchronized(lock) {
            targetsByOwner.clear()
        }
    }

    /**
     * Builds a rejected result that carries the action id and reason; no times are passed, so
     * those fields take the result type's defaults.
     */
    private fun failure(
        actionId: String,
        reason: ActionPlaybackControlFailure
    ): ActionPlaybackControlResult {
        return ActionPlaybackControlResult(
            accepted = false,
            failure = reason,
            actionId = actionId
        )
    }
}
