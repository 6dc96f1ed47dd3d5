/*
 * Turns per-player animation playback, as published in snapshots, into server notify emissions.
 * publish stores the latest snapshot under a trimmed player key. update then drops players whose
 * snapshot is gone and resets a player's baseline when its request token or animation index
 * changes. It then calls updatePlayer to fire point notifies that the time advance crossed, and
 * begin, tick and end for state notifies. Open state notifies are kept in PlayerState.activeStates
 * so that a begun state can later get its END, also from clear and clearAll. Every public method
 * synchronizes on the instance, so publishing, updating and clearing never interleave.
 */
package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.parallel_graph.integration.AnimNotifyContext
import kotlin.math.floor
import net.minecraft.world.entity.Entity

/**
 * Notifies with this name are kept off the server event bus by isServerEventBusNotify.
 */
private const val LEGACY_ORIGIN_NOTIFY_NAME = "fromOrigin"

// Only finite, non-negative times are accepted; otherwise fall back.
internal fun AnimNotifyPlayerSnapshot.safeRawTime(): Float {
    return rawTime.takeIf { it.isFinite() && it >= 0f }
        ?: sampleTime.takeIf { it.isFinite() && it >= 0f }
        ?: 0f
}

/**
 * A valid sampleTime is returned as is. Otherwise it is derived from the safe raw time: wrapped
 * into [0, length) when looping, clamped to [0, length] otherwise. For example, raw 5.5 with
 * length 2 gives 1.5 when looping and 2.0 when not.
 */
internal fun AnimNotifyPlayerSnapshot.safeSampleTime(length: Float): Float {
    sampleTime.takeIf { it.isFinite() && it >= 0f }?.let { return it }
    if (length <= 0f) return 0f
    if (loop == Loop.TRUE) {
        val wrapped = safeRawTime() % length
        return if (wrapped < 0f) wrapped + length else wrapped
    }
    return safeRawTime().coerceIn(0f, length)
}

fun AnimNotify.isPointNotify(): Boolean = when (this) {
    is AnimNotify.Point -> true
    is AnimNotify.GameplayEventPoint -> true
    else -> false
}

fun AnimNotify.pointNotifyTime(): Float? = when (this) {
    is AnimNotify.Point -> time
    is AnimNotify.GameplayEventPoint -> time
    else -> null
}

/**
 * Only the four types handled by stateNotifyStart and stateNotifyEnd can be state notifies.
 */
fun AnimNotify.isStateNotify(): Boolean = stateNotifyStart() != null && stateNotifyEnd() != null

/**
 * Excluded notifies are never dispatched by updatePlayer and never counted by
 * currentStateNotifyKeys.
 */
internal fun AnimNotify.isServerEventBusNotify(): Boolean =
    notifyName != LEGACY_ORIGIN_NOTIFY_NAME &&
        this !is AnimNotify.IkLockState &&
        this !is AnimNotify.RootMotionWarp &&
        this !is AnimNotify.RootMotionSkewWarp

/**
 * Point, begin and end always dispatch; tick dispatches only for notifyType "ParticleEffectState".
 */
internal fun AnimNotify.dispatchesServerPhase(phase: AnimNotifyPhase): Boolean {
    return phase != AnimNotifyPhase.TICK || notifyType == "ParticleEffectState"
}

fun AnimNotify.stateNotifyStart(): Float? = when (this) {
    is AnimNotify.State -> start
    is AnimNotify.IkLockState -> start
    is AnimNotify.RootMotionWarp -> start
    is AnimNotify.RootMotionSkewWarp -> start
    else -> null
}

fun AnimNotify.stateNotifyEnd(): Float? = when (this) {
    is AnimNotify.State -> end
    is AnimNotify.IkLockState -> end
    is AnimNotify.RootMotionWarp -> end
    is AnimNotify.RootMotionSkewWarp -> end
    else -> null
}

/**
 * State lives in two maps keyed by trimmed player key. snapshots holds what producers published;
 * players holds what update has already processed.
 */
internal class AnimNotifyPlayerRuntime {

    /**
     * Per-key progress: last raw time, last token and animation id, and open states. Entries are
     * created lazily by update.
     */
    private val players = LinkedHashMap<String, PlayerState>()
    /**
     * Latest snapshot per key, replaced whole by each publish and emptied by clear and clearAll.
     */
    private val snapshots = LinkedHashMap<String, AnimNotifyPlayerSnapshot>()

    @Synchronized
    fun publish(snapshot: AnimNotifyPlayerSnapshot) {
        // Trimming makes " a " and "a" share one entry, and blank keys are ignored.
        val key = snapshot.playerKey.trim().takeIf { it.isNotEmpty() } ?: return
        snapshots[key] = snapshot.copy(playerKey = key)
    }

    @Synchronized
    fun updateSyncGroupNotifyRoles(leaders: Set<AnimInstance>, followers: Set<AnimInstance>) {
        if (leaders.isEmpty() && followers.isEmpty()) return
        val leaderSet = leaders.toSet()
        val followerSet = followers.filterNot { it in leaderSet }.toSet()
        if (leaderSet.isEmpty() && followerSet.isEmpty()) return
        val updated = snapshots.mapValues { (_, snapshot) ->
            val syncOwner = snapshot.syncOwnerInstance ?: snapshot.ownerInstance ?: return@mapValues snapshot
            val playbackOwner = snapshot.ownerInstance
            val canGenerate = syncOwner !in followerSet || syncOwner in leaderSet
            snapshot.copy(
                rawTime = playbackOwner?.time ?: snapshot.rawTime,
                sampleTime = playbackOwner?.typedTime ?: snapshot.sampleTime,
                triggerWeight = if (canGenerate) snapshot.triggerWeight else 0.0f,
                generateNotifies = canGenerate,
            )
        }
        snapshots.clear()
        snapshots.putAll(updated)
    }

    @Synchronized
    fun clear(playerKey: String): List<ServerAnimNotifyEmission> {
        val key = playerKey.trim().takeIf { it.isNotEmpty() } ?: return emptyList()
        snapshots.remove(key)
        // A key that was published but never updated has no PlayerState and so no open states to
        // end.
        val state = players.remove(key) ?: return emptyList()
        return endAllActiveStates(entity = null, state = state, collectedGameTime = Long.MIN_VALUE, sampleTime = currentSampleTime(state))
    }

    @Synchronized
    fun update(entity: Entity?, gameTime: Long): List<ServerAnimNotifyEmission> {
        val emissions = ArrayList<ServerAnimNotifyEmission>()

        // filterNot builds a separate list first, so players can be changed inside the loop
        // without a concurrent modification error.
        players.keys.filterNot { it in snapshots.keys }.forEach { key ->
            val state = players.remove(key) ?: return@forEach
            emissions += endAllActiveStates(entity, state, gameTime, currentSampleTime(state))
        }

        snapshots.forEach { (key, snapshot) ->
            val state = players.getOrPut(key) { PlayerState(snapshot = snapshot) }
            // A new request token or animation index marks a different playback. Open states are
            // ended and the baseline restarts, so no range is computed across the switch.
            val shouldResetBaseline =
                state.previousRequestToken != snapshot.requestToken ||
                    state.previousAnimationId != snapshot.animIndex.toString()
            if (shouldResetBaseline) {
                // This runs before state.snapshot is replaced, so these ENDs use the old snapshot
                // and its sample time.
                emissions += endAllActiveStates(entity, state, gameTime, currentSampleTime(state))
                state.rawTime = snapshot.safeRawTime()
                state.lastUpdateGameTime = snapshot.publishedGameTime
                state.previousRequestToken = snapshot.requestToken
                state.previousAnimationId = snapshot.animIndex.toString()
            }
            state.snapshot = snapshot
            emissions += updatePlayer(entity, state, gameTime)
            // Only the PlayerState is dropped. The snapshot stays in snapshots, so the next update
            // recreates the player from it.
            if (!snapshot.active && state.activeStates.isEmpty()) {
                players.remove(key)
            }
        }

        return emissions
    }

    @Synchronized
    fun clearAll(): List<ServerAnimNotifyEmission> {
        val emissions = players.values.flatMap { state ->
            endAllActiveStates(null, state, Long.MIN_VALUE, currentSampleTime(state))
        }
        players.clear()
        snapshots.clear()
        return emissions
    }

    /**
     * Steps run in order: record the time, end everything if playback stopped, return if notifies
     * are off, end everything if the weight is too low, end states whose notify vanished, then
     * scan notifies over the crossed ranges.
     */
    private fun updatePlayer(entity: Entity?, state: PlayerState, gameTime: Long): List<ServerAnimNotifyEmission> {
        val snapshot = state.snapshot
        val emissions = ArrayList<ServerAnimNotifyEmission>()
        // Without a positive finite length nothing happens, not even the rawTime update below.
        val length = snapshot.animationLength.takeIf { it.isFinite() && it > 0.0f } ?: return emptyList()
        val previousRawTime = state.rawTime
        val currentRawTime = snapshot.safeRawTime()
        // safeRawTime always returns a finite value, so in practice this reduces to the active
        // flag.
        val acceptedPlayback = snapshot.active && currentRawTime.isFinite()

        // rawTime is stored before the early returns, so the next update measures its advance from
        // here even if this one emitted nothing.
        state.lastUpdateGameTime = snapshot.publishedGameTime
        state.rawTime = currentRawTime
        if (!acceptedPlayback) {
            emissions += endAllActiveStates(entity, state, gameTime, currentSampleTime(state))
            return emissions
        }
        // Open states are left as they are here, neither ended nor ticked, while the snapshot does
        // not generate notifies.
        if (!snapshot.generateNotifies) {
            return emptyList()
        }

        val currentSampleTime = snapshot.safeSampleTime(length)
        // A queued blendspace needs its weight above the threshold; other sources need a weight
        // above zero. A weight exactly equal to the threshold counts as inactive.
        if (!isWeightActive(snapshot)) {
            emissions += endAllActiveStates(entity, state, gameTime, currentSampleTime)
            return emissions
        }
        emissions += endMissingActiveStates(
            entity = entity,
            state = state,
            snapshot = snapshot,
            collectedGameTime = gameTime,
            sampleTime = currentSampleTime,
        )
        // Non-looping playback that paused or went back fires nothing further. For looping,
        // playbackRanges returns no range on a non-advance, but states are still checked against
        // the current sample time.
        if (currentRawTime <= previousRawTime && snapshot.loop != Loop.TRUE) {
            return emissions
        }

        val ranges = playbackRanges(previousRawTime, currentRawTime, length, snapshot.loop)

        snapshot.notifies.forEach { notify ->
            if (!notify.isServerEventBusNotify()) return@forEach
            when {
                notify.isPointNotify() -> {
                    val time = notify.pointNotifyTime() ?: return@forEach
                    // The start of a range is inclusive while playback starts at or before zero
                    // or the range begins a new loop at zero, so a notify at time 0 fires once per
                    // loop. Other ranges use a half-open (start, end] test, so a point on the
                    // shared edge of two updates fires once.
                    if (ranges.any { time.isInPointRange(it, includeStart = previousRawTime <= 0.0f || it.start == 0.0f) }) {
                        // ranges.any lets a point fire at most once per update, even when the
                        // advance spans several loops.
                        emissions += buildEmission(entity, snapshot, notify, AnimNotifyPhase.POINT, gameTime, time, currentSampleTime)
                    }
                }

                notify.isStateNotify() -> {
                    val start = notify.stateNotifyStart() ?: return@forEach
                    val end = notify.stateNotifyEnd() ?: return@forEach
                    val activeKey = activeStateKey(snapshot, notify)
                    // The interval is half-open, so a sample exactly at end counts as outside.
                    val currentInside = currentSampleTime >= start && currentSampleTime < end
                    val crossedStart = ranges.any { start.isInPointRange(it, includeStart = previousRawTime <= 0.0f) }
                    val crossedEnd = ranges.any { end.isInPointRange(it, includeStart = false) }
                    // End is handled before begin, so in one looping update a state can end and
                    // then begin again.
                    if (activeKey in state.activeStates && (crossedEnd || !currentInside)) {
                        state.activeStates.remove(activeKey)
                        if (notify.dispatchesServerPhase(AnimNotifyPhase.END)) {
                            emissions += buildEmission(entity, snapshot, notify, AnimNotifyPhase.END, gameTime, end, currentSampleTime)
                        }
                    }
                    // A state also begins when its start was crossed but the sample already left
                    // it. For example, with [1.0, 1.1] and an advance from 0.9 to 1.5, it begins
                    // now and ends on the next update, which finds it outside.
                    if (activeKey !in state.activeStates && (currentInside || crossedStart)) {
                        // The BEGIN-time context is captured so the later END reports the same
                        // source, token and weights even if the snapshot changes.
                        state.activeStates[activeKey] = ActiveNotifyState(
                            notify = notify,
                            source = snapshot.source,
                            requestToken = snapshot.requestToken,
                            triggerWeight = snapshot.triggerWeight,
                            triggerWeightThreshold = snapshot.triggerWeightThreshold,
                            sampleSource = snapshot.sampleSource,
                            notifyContext = snapshot.notifyContext,
                        )
                        if (notify.dispatchesServerPhase(AnimNotifyPhase.BEGIN)) {
                            emissions += buildEmission(entity, snapshot, notify, AnimNotifyPhase.BEGIN, gameTime, start, currentSampleTime)
                        }
                    }
                    if (activeKey in state.activeStates && currentInside && notify.dispatchesServerPhase(AnimNotifyPhase.TICK)) {
                        emissions += buildEmission(entity, snapshot, notify, AnimNotifyPhase.TICK, gameTime, currentSampleTime, currentSampleTime)
                    }
                }
            }
        }
        return emissions
    }

    /**
     * Emits END for each open state in insertion order, then clears them. Used when playback
     * stops, the baseline resets or the player is removed.
     */
    private fun endAllActiveStates(
        entity: Entity?,
        state: PlayerState,
        collectedGameTime: Long,
        sampleTime: Float,
    ): List<ServerAnimNotifyEmission> {
        if (state.activeStates.isEmpty()) return emptyList()
        val snapshot = state.snapshot
        val emissions = state.activeStates.values.map { active ->
            buildActiveEndEmission(entity, snapshot, active, collectedGameTime, sampleTime)
        }
        state.activeStates.clear()
        return emissions
    }

    private fun buildActiveEndEmission(
        entity: Entity?,
        snapshot: AnimNotifyPlayerSnapshot,
        active: ActiveNotifyState,
        collectedGameTime: Long,
        sampleTime: Float,
    ): ServerAnimNotifyEmission {
        // Null captured weights fall back to the current snapshot's weights.
        val snapshotForEnd = snapshot.copy(
            source = active.source,
            requestToken = active.requestToken,
            triggerWeight = active.triggerWeight ?: snapshot.triggerWeight,
            triggerWeightThreshold = active.triggerWeightThreshold ?: snapshot.triggerWeightThreshold,
            sampleSource = active.sampleSource,
            notifyContext = active.notifyContext,
        )
        return buildEmission(
            entity = entity,
            snapshot = snapshotForEnd,
            notify = active.notify,
            phase = AnimNotifyPhase.END,
            collectedGameTime = collectedGameTime,
            time = active.notify.stateNotifyEnd() ?: sampleTime,
            sampleTime = sampleTime,
        )
    }

    private fun buildEmission(
        entity: Entity?,
        snapshot: AnimNotifyPlayerSnapshot,
        notify: AnimNotify,
        phase: AnimNotifyPhase,
        collectedGameTime: Long,
        time: Float,
        sampleTime: Float,
    ): ServerAnimNotifyEmission {
        val payload = buildPayload(entity, snapshot, notify, phase, collectedGameTime, time, sampleTime)
        return ServerAnimNotifyEmission(
            event = AnimNotifyDispatchEvent(
                entityOverride = entity,
                notifyName = notify.notifyName,
                notifyKey = notify.notifyKey,
                notifyInstanceId = notify.notifyInstanceId,
                notifyType = notify.notifyType,
                phase = phase,
                gameTime = collectedGameTime,
                payload = payload,
            ),
            context = AnimNotifyDispatchContext(
                snapshot.source,
                requestToken = snapshot.requestToken,
                triggerWeight = snapshot.triggerWeight.takeIf { it.isFinite() },
                triggerWeightThreshold = snapshot.triggerWeightThreshold.takeIf { it.isFinite() && it >= 0.0f },
                sampleSource = snapshot.sampleSource,
                branching = notify.branching,
            ),
        )
    }

    /**
     * System keys go in first. Custom entries are then copied on top unless their key is in
     * AnimNotifyPayload.SYSTEM_KEYS, and null values are removed last.
     */
    private fun buildPayload(
        entity: Entity?,
        snapshot: AnimNotifyPlayerSnapshot,
        notify: AnimNotify,
        phase: AnimNotifyPhase,
        collectedGameTime: Long,
        time: Float,
        sampleTime: Float,
    ): Map<String, Any> {
        val customPayload = notify.customPayload
            .filterKeys { it.isNotBlank() }
            .toMap(LinkedHashMap())
        // sampleTime / length clamped to [0, 1], so 1.5 of 2.0 gives 0.75. A non-positive length
        // gives 0.
        val normalizedPayload = snapshot.animationLength
            .takeIf { it > 0.0f }
            ?.let { sampleTime / it }
            ?.coerceIn(0.0f, 1.0f)
            ?: 0.0f
        val context = snapshot.notifyContext
        val payload = linkedMapOf<String, Any?>(
            "notifyName" to notify.notifyName,
            "notifyKey" to notify.notifyKey,
            "notifyInstanceId" to notify.notifyInstanceId,
            "notifyType" to notify.notifyType,
            "phase" to phase.id,
            "gameTime" to collectedGameTime,
            "collectedGameTime" to collectedGameTime,
            "animationId" to snapshot.animIndex.toString(),
            "timeSeconds" to sampleTime,
            "sampleTime" to sampleTime,
            "authoredNotifyTime" to time,
            "normalizedTime" to normalizedPayload,
            "trackIndex" to notify.trackIndex,
            "startTime" to notify.startTime,
            "duration" to notify.duration,
            "stateMachineId" to context?.stateMachineId,
            "stateId" to context?.stateId,
            "stack" to context?.stack.orEmpty().map { (machine, state) -> "$machine:$state" },
            "entityId" to entity?.id,
            "customPayload" to customPayload,
            "requestToken" to snapshot.requestToken,
            "notifySource" to
                if (notify.branching) AnimNotifyDispatchSource.BRANCHING.id else snapshot.source.id,
            "triggerWeight" to snapshot.triggerWeight.takeIf { it.isFinite() },
            "triggerWeightThreshold" to snapshot.triggerWeightThreshold.takeIf { it.isFinite() && it >= 0.0f },
            "sampleSource" to snapshot.sampleSource,
            "branching" to notify.branching,
        )
        // Custom entries therefore appear twice: nested under customPayload and flattened at the
        // top level.
        customPayload.forEach { (key, value) ->
            if (key.isNotBlank() && key !in AnimNotifyPayload.SYSTEM_KEYS) {
                payload[key] = value
            }
        }
        // Dropping nulls, such as a missing context or entity, is what lets the cast to non-null
        // values hold.
        @Suppress("UNCHECKED_CAST")
        return payload.filterValues { it != null } as Map<String, Any>
    }

    private fun isWeightActive(snapshot: AnimNotifyPlayerSnapshot): Boolean = when (snapshot.source) {
        AnimNotifyDispatchSource.QUEUED_BLENDSPACE -> snapshot.triggerWeight > snapshot.triggerWeightThreshold
        else -> snapshot.triggerWeight > 0.0f
    }

    /**
     * Reads the snapshot stored in the state, which is not always the newest published one.
     */
    private fun currentSampleTime(state: PlayerState): Float = state.snapshot.safeSampleTime(state.snapshot.animationLength)

    /**
     * Ends open states whose key matches no state notify of the current snapshot, such as after
     * the notify list or the sample source changes.
     */
    private fun endMissingActiveStates(
        entity: Entity?,
        state: PlayerState,
        snapshot: AnimNotifyPlayerSnapshot,
        collectedGameTime: Long,
        sampleTime: Float,
    ): List<ServerAnimNotifyEmission> {
        if (state.activeStates.isEmpty()) return emptyList()
        val activeStillExists = currentStateNotifyKeys(snapshot)
        // Fast path: every open key is still present.
        if (activeStillExists.containsAll(state.activeStates.keys)) return emptyList()
        val emissions = ArrayList<ServerAnimNotifyEmission>()
        val iterator = state.activeStates.entries.iterator()
        while (iterator.hasNext()) {
            val (activeKey, active) = iterator.next()
            if (activeKey in activeStillExists) continue
            // Removing through the iterator avoids a concurrent modification error while scanning.
            iterator.remove()
            emissions += buildActiveEndEmission(entity, snapshot, active, collectedGameTime, sampleTime)
        }
        return emissions
    }

    private fun currentStateNotifyKeys(snapshot: AnimNotifyPlayerSnapshot): Set<String> {
        return snapshot.notifies
            .asSequence()
            .filter { it.isServerEventBusNotify() && it.isStateNotify() }
            .map { notify -> activeStateKey(snapshot, notify) }
            .toSet()
    }

    // Splits the advanced raw time into in-clip sample ranges, wrapping around the clip length when looping.
    private fun playbackRanges(
        previousRawTime: Float,
        currentRawTime: Float,
        length: Float,
        loop: Loop,
    ): List<NotifyRange> {
        if (!length.isFinite() || !previousRawTime.isFinite() || !currentRawTime.isFinite() || length <= 0.0f) {
            return emptyList()
        }

        if (loop != Loop.TRUE) {
            // Both ends are clamped to the length, so once playback is past the clip the range
            // collapses to [length, length].
            if (currentRawTime <= previousRawTime) return emptyList()
            return listOf(
                NotifyRange(
                    start = previousRawTime.coerceAtMost(length),
                    end = currentRawTime.coerceAtMost(length),
                )
            )
        }

        if (currentRawTime <= previousRawTime) return emptyList()
        // Loop numbers come from floor(raw / length), so raw 4.5 with length 2 is loop 2 at 0.5.
        val previousLoop = floor(previousRawTime / length).toLong()
        val currentLoop = floor(currentRawTime / length).toLong()
        val previousTime = previousRawTime.modLength(length)
        val currentTime = currentRawTime.modLength(length)
        // When the loop did not change, one range between the wrapped times is enough.
        if (currentLoop <= previousLoop) {
            return listOf(NotifyRange(previousTime, currentTime))
        }

        // Example with length 2, previous 1.5 and current 4.5: the ranges are (1.5, 2], [0, 2] and
        // [0, 0.5]. Only one full-clip range is added however many loops were skipped.
        return buildList(3) {
            if (previousTime < length) {
                add(NotifyRange(previousTime, length))
            }
            val completedFullLoops = currentLoop - previousLoop
            if (completedFullLoops > 1L) {
                add(NotifyRange(0.0f, length))
            }
            // A current time of exactly 0 adds no range. The next update's range then starts at 0
            // and includes that point.
            if (currentTime > 0.0f) {
                add(NotifyRange(0.0f, currentTime))
            }
        }
    }

    private fun sampleTime(rawTime: Float, length: Float, loop: Loop): Float {
        if (length <= 0.0f) return 0.0f
        return if (loop == Loop.TRUE) rawTime.modLength(length) else rawTime.coerceIn(0.0f, length)
    }

    /**
     * Keeps the result in [0, length) even for negative input, so -0.5 with length 2 gives 1.5.
     */
    private fun Float.modLength(length: Float): Float {
        val mod = this % length
        return if (mod < 0.0f) mod + length else mod
    }

    /**
     * includeStart selects the closed range [start, end]; otherwise the test is (start, end].
     */
    private fun Float.isInPointRange(range: NotifyRange, includeStart: Boolean): Boolean {
        return if (includeStart) {
            this in range.start..range.end
        } else {
            this > range.start && this <= range.end
        }
    }

    /**
     * Missing parts become "_" and a missing sample source becomes "sample". The same notify on
     * two sample sources therefore gets two separate open states.
     */
    private fun activeStateKey(snapshot: AnimNotifyPlayerSnapshot, notify: AnimNotify): String {
        val sampleSource = snapshot.sampleSource ?: "sample"
        return listOf(
            snapshot.playerKey,
            sampleSource,
            notify.notifyInstanceId ?: notify.notifyKey,
            notify.trackIndex ?: "_",
            notify.startTime ?: "_",
            notify.duration ?: "_",
        ).joinToString("|")
    }

    private data class NotifyRange(
        val start: Float,
        val end: Float,
    )

    private data class ActiveNotifyState(
        val notify: AnimNotify,
        val source: AnimNotifyDispatchSource,
        val requestToken: String?,
        val triggerWeight: Float?,
        val triggerWeightThreshold: Float?,
        val sampleSource: String?,
        val notifyContext: AnimNotifyContext?,
    )

    /**
     * Defaults come from the first snapshot, so a new player starts with no time advance and no
     * baseline reset.
     */
    private data class PlayerState(
        var snapshot: AnimNotifyPlayerSnapshot,
        var rawTime: Float = snapshot.safeRawTime(),
        var previousRequestToken: String? = snapshot.requestToken,
        var previousAnimationId: String = snapshot.animIndex.toString(),
        var lastUpdateGameTime: Long = snapshot.publishedGameTime,
        val activeStates: MutableMap<String, ActiveNotifyState> = LinkedHashMap(),
    )
}
