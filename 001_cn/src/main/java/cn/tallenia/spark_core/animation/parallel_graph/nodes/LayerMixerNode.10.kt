package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.PlaybackRequestKind
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.PlaybackRequestScope
import java.util.Locale

class LayerMixerNode : NodeInstance() {

    private val runtimeEntryWeights: MutableMap<Int, Float> = linkedMapOf()
    private val runtimeEntryTargetWeights: MutableMap<Int, Float> = linkedMapOf()
    private val playbackSessions: MutableMap<Int, EntryPlaybackSession> = linkedMapOf()
    /**
     * These are entry indices whose replacement waits for the incoming pose before its weight
     * starts.
     */
    private val replacementPoseAwaitingIncoming: MutableSet<Int> = linkedSetOf()
    /**
     * This maps each outgoing entry index to the incoming index that replaces it.
     */
    private val replacementIncomingByOutgoing: MutableMap<Int, Int> = linkedMapOf()
    /**
     * This holds the weight each outgoing entry had when its replacement began, which sets its
     * fade rate.
     */
    private val replacementOutgoingStartWeights: MutableMap<Int, Float> = linkedMapOf()

    private fun moveEntryWeightTowards(current: Float, target: Float, duration: Float, deltaTime: Float): Float {
        val safeTarget = target.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f
        // A non-finite current weight is treated as already at the target.
        val safeCurrent = current.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: safeTarget
        val safeDuration = duration.takeIf { it.isFinite() && it > 0f } ?: 0f
        val safeDelta = deltaTime.takeIf { it.isFinite() && it > 0f } ?: 0f
        if (safeDuration <= 0f || safeDelta <= 0f) return safeTarget
        // The weight moves at a constant 1/duration per second. For example, current 0.2, target
        // 1, duration 0.5 and delta 0.1 give 0.4. A zero or non-finite duration or delta snaps
        // straight to the target.
        val step = safeDelta / safeDuration
        return when {
            safeCurrent < safeTarget -> (safeCurrent + step).coerceAtMost(safeTarget)
            safeCurrent > safeTarget -> (safeCurrent - step).coerceAtLeast(safeTarget)
            else -> safeTarget
        }.coerceIn(0f, 1f)
    }

    private fun moveReplacementWeightTowardsZero(current: Float, startWeight: Float, duration: Float, deltaTime: Float): Float {
        val safeCurrent = current.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f
        val safeStart = startWeight.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: safeCurrent
        val safeDuration = duration.takeIf { it.isFinite() && it > 0f } ?: return 0f
        val safeDelta = deltaTime.takeIf { it.isFinite() && it > 0f } ?: return safeCurrent
        // The step scales with the start weight, so the fade reaches zero in exactly one duration
        // from any start. For example, start 0.8, duration 0.4 and delta 0.1 give a step of 0.2,
        // so 0.8 becomes 0.6. A bad duration drops straight to 0, and a bad delta holds the
        // current weight.
        return (safeCurrent - safeStart * safeDelta / safeDuration).coerceAtLeast(0f)
    }

    private fun Float.sanitizedTransitionDuration(): Float {
        return takeIf { it.isFinite() && it > 0f } ?: 0f
    }

    private fun resolveEntryMixerWeightAfterSnapshotCapture(
        config: EntryConfig,
        action: ActiveAnimationData?,
        updateContext: UpdateContext?,
        incomingPoseReady: Boolean,
        authoredContribution: Boolean
    ): Float {
        val weight = config.weight.coerceIn(0f, 1f)
        if (authoredContribution) {
            // An authored contribution keeps its runtime weight and falls back to the configured
            // weight.
            return (runtimeEntryWeights[config.index] ?: weight).coerceIn(0f, 1f)
        }
        val session = playbackSessions[config.index]
        // remove() consumes the waiting flag, and because of && it runs only once the incoming
        // pose is ready, so this start fires once.
        val startsAfterPoseReady = incomingPoseReady &&
            replacementPoseAwaitingIncoming.remove(config.index)
        // With no in-transition the incoming entry jumps to its target at once, and every outgoing
        // entry it replaces is zeroed in the same frame.
        if (startsAfterPoseReady && (action?.inTransitionTime ?: 0f).sanitizedTransitionDuration() == 0f) {
            val target = (runtimeEntryTargetWeights[config.index] ?: weight).coerceIn(0f, 1f)
            runtimeEntryWeights[config.index] = target
            if (updateContext != null) {
                writeMemory(
                    updateContext,
                    entryWeightMemoryKey(config.index),
                    target
                )
            }
            // The keys are copied first because the loop removes entries from this map.
            val completedOutgoing = replacementIncomingByOutgoing
                .filterValues { it == config.index }
                .keys
                .toList()
            completedOutgoing.forEach { outgoingIndex ->
                runtimeEntryTargetWeights[outgoingIndex] = 0f
                runtimeEntryWeights[outgoingIndex] = 0f
                replacementIncomingByOutgoing.remove(outgoingIndex)
                replacementOutgoingStartWeights.remove(outgoingIndex)
                if (updateContext != null) {
                    writeMemory(updateContext, entryWeightTargetMemoryKey(outgoingIndex), 0f)
                    writeMemory(updateContext, entryWeightMemoryKey(outgoingIndex), 0f)
                }
            }
            return target
        }
        val startsWithTimedAction = (session?.restartThisFrame == true || startsAfterPoseReady) &&
            action != null &&
            action.inTransitionTime.sanitizedTransitionDuration() > 0f &&
            weight > 0.0001f
        if (!startsWithTimedAction) {
            return resolveEntryMixerExitWeightAfterSnapshotCapture(config, action, updateContext, weight)
        }
        val previous = runtimeEntryWeights[config.index] ?: 0f
        val target = runtimeEntryTargetWeights[config.index] ?: weight
        // An entry restarted while still fading in below its target is not reset to zero, so its
        // fade-in is not cut short.
        if (!startsAfterPoseReady && previous < target - 0.0001f) {
            return resolveEntryMixerExitWeightAfterSnapshotCapture(config, action, updateContext, weight)
        }
        // A timed start begins from zero so the in-transition fades up from nothing.
        runtimeEntryWeights[config.index] = 0f
        if (updateContext != null) {
            writeMemory(updateContext, entryWeightMemoryKey(config.index), 0f)
        }
        return 0f
    }

    private fun resolveEntryMixerExitWeightAfterSnapshotCapture(
        config: EntryConfig,
        action: ActiveAnimationData?,
        updateContext: UpdateContext?,
        weight: Float
    ): Float {
        if (action == null || !action.startsLayerExitFade()) return weight
        if ((runtimeEntryTargetWeights[config.index] ?: weight) <= 0.0001f) return weight
        val nextWeight = moveEntryWeightTowards(
            current = weight,
            target = 0f,
            duration = action.outTransitionTime.sanitizedTransitionDuration(),
            deltaTime = updateContext?.animationDeltaTime ?: 0f
        )
        runtimeEntryTargetWeights[config.index] = 0f
        runtimeEntryWeights[config.index] = nextWeight
        if (updateContext != null) {
            writeMemory(updateContext, entryWeightTargetMemoryKey(config.index), 0f)
            writeMemory(updateContext, entryWeightMemoryKey(config.index), nextWeight)
        }
        return nextWeight
    }

    private fun completeOutgoingReplacement(
        outgoingIndex: Int,
        incomingIndex: Int,
        updateContext: UpdateContext
    ) {
        runtimeEntryTargetWeights[outgoingIndex] = 0f
        runtimeEntryWeights[outgoingIndex] = 0f
        playbackSessions[outgoingIndex]?.let { session ->
            writePlaybackSession(
                updateContext,
                outgoingIndex,
                session.copy(
                    active = false,
                    visible = false,
                    restartThisFrame = false,
                    releaseRequested = true,
                    releaseReason = "replacement_complete"
                )
            )
        }
        replacementIncomingByOutgoing.remove(outgoingIndex)
        replacementOutgoingStartWeights.remove(outgoingIndex)
        writeMemory(updateContext, entryWeightTargetMemoryKey(outgoingIndex), 0f)
        writeMemory(updateContext, entryWeightMemoryKey(outgoingIndex), 0f)
    }

    // True when the action is leaving the layer, or a "once" action is within its out-transition of the end.
    private fun ActiveAnimationData.startsLayerExitFade(): Boolean {
        if (phase == "exiting" && canExit && !active && !finished) return true
        if (finished && canExit && weight <= 0.0001f) return true
        if (phase == "exiting" && outTransitionTime > 0.0001f) return true
        if (outTransitionTime <= 0.0001f) return false
        val remainingUntilTerminal = remaining
        // For example, an out-transition of 0.25 with 0.2 remaining starts the fade.
        return playbackMode == "once" && remainingUntilTerminal <= outTransitionTime + 0.0001f
    }

    /**
     * restartThisFrame is never read back, so a restart lasts only for the frame that wrote it.
     */
    private fun readPlaybackSession(updateContext: UpdateContext, index: Int): EntryPlaybackSession {
        // Unknown or missing kind names fall back to SUSTAINED
        val kind = readMemory<String>(updateContext, entrySessionKindMemoryKey(index))
            ?.let { runCatching { PlaybackRequestKind.valueOf(it) }.getOrNull() }
            ?: PlaybackRequestKind.SUSTAINED
        val scope = PlaybackRequestScope(
            readMemory<Collection<String>>(updateContext, entrySessionScopeBonesMemoryKey(index))?.toSet() ?: emptySet(),
            readMemory<Boolean>(updateContext, entrySessionScopeInvertedMemoryKey(index)) ?: false
        )
        return EntryPlaybackSession(
            active = readMemory<Boolean>(updateContext, entrySessionActiveMemoryKey(index)) ?: false,
            visible = readMemory<Boolean>(updateContext, entrySessionVisibleMemoryKey(index)) ?: false,
            restartThisFrame = false,
            releaseRequested = readMemory<Boolean>(updateContext, entrySessionReleaseRequestedMemoryKey(index)) ?: false,
            sequence = readMemory<Long>(updateContext, entrySessionSequenceMemoryKey(index)) ?: 0L,
            kind = kind,
            scope = scope,
            releaseReason = readMemory<String>(updateContext, entrySessionReleaseReasonMemoryKey(index)) ?: ""
        )
    }

    private fun resolveEntryPlaybackScope(index: Int, context: GraphContext): PlaybackRequestScope {
        return PlaybackRequestScope(
            resolveBoneMask(resolveEntryMask(index, context), context.modelController.model?.origin),
            resolveEntryMaskInverted(index, context)
        )
    }

    private fun resolveEntryRequestKind(mode: EntryWeightMode, action: ActiveAnimationData?): PlaybackRequestKind {
        // A "once" action is always a one-shot, whatever the weight mode.
        if (action?.playbackMode == "once") return PlaybackRequestKind.ONE_SHOT
        return if (mode == EntryWeightMode.TRIGGER) PlaybackRequestKind.ONE_SHOT else PlaybackRequestKind.SUSTAINED
    }

    /**
     * A finished action that can exit ends the session. An inactive action keeps it only while it
     * cannot exit.
     */
    private fun actionKeepsSessionAlive(action: ActiveAnimationData?): Boolean {
        return when {
            action == null -> false
            action.finished && action.canExit -> false
            action.active -> true
            else -> !action.canExit
        }
    }

    /**
     * The session is cached and also written to memory, so readPlaybackSession can rebuild it. The
     * bone mask is stored as a list.
     */
    private fun writePlaybackSession(updateContext: UpdateContext, index: Int, session: EntryPlaybackSession) {
        playbackSessions[index] = session
        writeMemory(updateContext, entrySessionActiveMemoryKey(index), session.active)
        writeMemory(updateContext, entrySessionVisibleMemoryKey(index), session.visible)
        writeMemory(updateContext, entryTriggerRestartMemoryKey(index), session.restartThisFrame)
        writeMemory(updateContext, entrySessionReleaseRequestedMemoryKey(index), session.releaseRequested)
        writeMemory(updateContext, entrySessionSequenceMemoryKey(index), session.sequence)
        writeMemory(updateContext, entrySessionKindMemoryKey(index), session.kind.name)
        writeMemory(updateContext, entrySessionScopeBonesMemoryKey(index), session.scope.boneMask.toList())
        writeMemory(updateContext, entrySessionScopeInvertedMemoryKey(index), session.scope.maskInverted)
        writeMemory(updateContext, entrySessionReleaseReasonMemoryKey(index), session.releaseReason)
    }

    /**
     * This is a counter kept in memory that goes up by one on every call. The first call returns
     * 1.
     */
    private fun nextPlaybackOrder(updateContext: UpdateContext): Long {
        val next = (readMemory<Long>(updateContext, "playback_order_clock") ?: 0L) + 1L
        writeMemory(updateContext, "playback_order_clock", next)
        return next
    }

    /**
     * The static order depends only on the index, so it is the same every frame.
     */
    private fun staticPlaybackOrder(index: Int): Long {
        return index.toLong()
    }

    private fun resolveEntryWeightMode(index: Int, context: GraphContext): EntryWeightMode {
        // The first non-blank of the two parameter names wins. The value is trimmed, lowercased
        // with Locale.ROOT, and hyphens become underscores, so "One-Shot" matches "one_shot".
        val raw = firstNonBlank(
            getStringParameter(entryWeightModeParam(index), "", context),
            getStringParameter("entry${index}WeightMode", "", context)
        ).trim().lowercase(Locale.ROOT).replace('-', '_')
        // A blank or unknown mode falls back to FIXED.
        return when (raw) {
            "trigger", "once", "one_shot", "\u89e6\u53d1", "\u77ac\u95f4\u542f\u7528\u4e00\u6b21" -> EntryWeightMode.TRIGGER
            "condition", "conditional", "\u6761\u4ef6", "\u6ee1\u8db3\u6761\u4ef6\u65f6\u542f\u7528" -> EntryWeightMode.CONDITION
            else -> EntryWeightMode.FIXED
        }
    }

    private enum class EntryWeightMode {
        FIXED,
        CONDITION,
        TRIGGER
    }

}
