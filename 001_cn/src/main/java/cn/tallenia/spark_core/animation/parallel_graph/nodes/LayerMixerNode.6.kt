package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.AnimationPlaybackRequestScheduler
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.PlaybackRequest

/**
 * 图层混合节点：按 additive 分组调度各通道的播放请求，维护通道的 playback session，并逐帧过渡通道权重。
 */
class LayerMixerNode : NodeInstance() {
    private val connectedEntryWeightCache = mutableMapOf<Int, Float>()
    private val runtimeEntryWeights = mutableMapOf<Int, Float>()
    private val runtimeEntryTargetWeights = mutableMapOf<Int, Float>()
    private val runtimeEntryInTransitionDurations = mutableMapOf<Int, Float>()
    private val runtimeEntryOutTransitionDurations = mutableMapOf<Int, Float>()
    private val lastEntryContributionWeights = mutableMapOf<Int, Float>()
    private val lastEntryActions = mutableMapOf<Int, ActiveAnimationData?>()
    private val playbackSessions = mutableMapOf<Int, EntryPlaybackSession>()
    private val entryPoseSnapshots = mutableMapOf<Int, EntryPoseSnapshot>()
    private val replacementPoseAwaitingIncoming = mutableSetOf<Int>()
    private val replacementIncomingByOutgoing = mutableMapOf<Int, Int>()
    private val replacementOutgoingStartWeights = mutableMapOf<Int, Float>()

    private fun updateEntryWeights(updateContext: UpdateContext) {
        val context = updateContext.graphContext ?: return
        val count = resolveEntryCount(context)
        // 清除通道替换自身的无效替换映射。
        replacementIncomingByOutgoing
            .filterKeys { it == replacementIncomingByOutgoing[it] }
            .keys
            .toList()
            .forEach { index ->
                replacementIncomingByOutgoing.remove(index)
                replacementOutgoingStartWeights.remove(index)
            }

        // When the entry count shrinks, for example from 5 to 3, all state for indices 3 and 4 is
        // dropped so a later entry at that index starts clean.
        runtimeEntryWeights.keys.removeAll { it >= count }
        runtimeEntryTargetWeights.keys.removeAll { it >= count }
        runtimeEntryInTransitionDurations.keys.removeAll { it >= count }
        runtimeEntryOutTransitionDurations.keys.removeAll { it >= count }
        lastEntryContributionWeights.keys.removeAll { it >= count }
        connectedEntryWeightCache.keys.removeAll { it >= count }
        lastEntryActions.keys.removeAll { it >= count }
        playbackSessions.keys.removeAll { it >= count }
        entryPoseSnapshots.keys.removeAll { it >= count }
        replacementPoseAwaitingIncoming.removeAll { it >= count }
        // A pairing is dropped if either side is out of range.
        replacementIncomingByOutgoing.entries.removeAll { (outgoing, incoming) -> outgoing >= count || incoming >= count }
        replacementOutgoingStartWeights.keys.removeAll { it >= count }

        val intents = (0 until count).map { index ->
            buildEntryPlaybackIntent(index, context, updateContext)
        }
        // This holds the sessions as they were before this frame's decisions, so the replacement
        // checks compare against last frame.
        val previousSessions = playbackSessions.toMap()
        
        // 按 additive 分组：不同组之间独立，互不干涉
        val decisions = intents
            .groupBy { it.additive }
            .flatMap { (_, channelIntents) ->
                val requests = channelIntents.map { intent ->
                    PlaybackRequest(
                        id = intent.index,
                        layer = intent.layer,
                        requested = intent.poseConnected && intent.requested,
                        keepAlive = intent.poseConnected && intent.keepAlive,
                        order = intent.order,
                        kind = intent.kind,
                        targetWhenActive = if (intent.poseConnected) intent.targetWhenActive else 0f,
                        scope = intent.scope
                    )
                }
                // Each additive group is scheduled on its own. Entry indices are unique, so
                // merging the decisions by id cannot collide.
                val schedule = AnimationPlaybackRequestScheduler.schedule(requests)
                schedule.decisions.values
            }
            .associateBy { it.id }
        val intentByIndex = intents.associateBy { it.index }

        val nextSessions = LinkedHashMap<Int, EntryPlaybackSession>()
        intents.forEach { intent ->
            val decision = decisions[intent.index]
            // The scheduler's sequence is used only when it is positive; otherwise the intent's
            // own order is used.
            val sessionSequence = decision?.sequence?.takeIf { it > 0L } ?: intent.order
            captureReplacementSnapshot(
                intent = intent,
                visible = intent.poseConnected && decision?.visible == true,
                restartThisFrame = intent.poseConnected && decision?.restartThisFrame == true,
                sequence = sessionSequence,
                previousSessions = previousSessions,
                intentByIndex = intentByIndex
            )
            val previousSession = previousSessions[intent.index]
            // 同层被替换时，旧会话保持活跃但不可见，并请求释放。
            val replacedBySameLayer = intent.poseConnected &&
                decision?.releaseReason == "replaced" &&
                previousSession?.active == true
            // A same-layer replacement keeps the old session active but hidden and asks it to
            // release. An earlier release request carries over only if the action can keep the
            // session and nothing restarts it this frame.
            nextSessions[intent.index] = EntryPlaybackSession(
                active = intent.poseConnected && (replacedBySameLayer || decision?.active == true),
                visible = intent.poseConnected && !replacedBySameLayer && decision?.visible == true,
                restartThisFrame = !replacedBySameLayer && intent.poseConnected && decision?.visible == true &&
                    (decision.restartThisFrame || intent.restartRequested),
                releaseRequested = intent.poseConnected && (
                    (previousSession?.releaseRequested == true && intent.actionCanKeepSession && decision?.restartThisFrame != true && !intent.restartRequested) ||
                        replacedBySameLayer ||
                        (decision?.visible == true && intent.releaseRequested)
                    ),
                sequence = if (replacedBySameLayer) {
                    // A replaced session keeps its earlier positive sequence, so its place in the
                    // order does not move to the new request.
                    previousSession?.sequence?.takeIf { it > 0L } ?: sessionSequence
                } else {
                    sessionSequence
                },
                kind = intent.kind,
                scope = intent.scope,
                releaseReason = if (replacedBySameLayer) "replaced" else decision?.releaseReason ?: ""
            )
        }

        // This runs as a second pass because the replacement checks read the incoming entry's new
        // session, which may have a higher index than the outgoing one.
        intents.forEach { intent ->
            val session = nextSessions[intent.index] ?: EntryPlaybackSession()
            val nextOneShotConsumed = nextConditionOneShotConsumed(intent)
            writeMemory(updateContext, entryConditionMemoryKey(intent.index), intent.conditionSatisfied)
            GraphConditionRules.triggerSequence(intent.condition, context)?.let {
                writeMemory(updateContext, entryTriggerSequenceMemoryKey(intent.index), it)
            }
            writeMemory(updateContext, entryConditionOneShotConsumedMemoryKey(intent.index), nextOneShotConsumed)
            writePlaybackSession(updateContext, intent.index, session)
            val index = intent.index
            // An entry with no pose connected always fades toward 0.
            val target = if (intent.poseConnected) {
                resolveEntryTargetWeight(index, intent, session, lastEntryActions[index])
            } else {
                0f
            }
            // The weight falls back from the runtime map to stored memory and then to 0, so a new
            // node instance carries on from the last written weight.
            val previousWeight = runtimeEntryWeights[index]
                ?: readMemory(updateContext, entryWeightMemoryKey(index))
                ?: 0f
            // An outgoing entry only counts as being replaced while its incoming entry's new
            // session is active, visible and not releasing; otherwise the pairing is ended below.
            val replacementIncoming = replacementIncomingByOutgoing[index]
                ?.takeIf { incomingIndex ->
                    val incomingSession = nextSessions[incomingIndex]
                    incomingSession?.active == true &&
                        incomingSession.visible &&
                        !incomingSession.releaseRequested
                }
            if (replacementIncoming == null && replacementIncomingByOutgoing.containsKey(index)) {
                val inactiveIncomingIndex = replacementIncomingByOutgoing.getValue(index)
                completeOutgoingReplacement(index, inactiveIncomingIndex, updateContext)
            }
            // The duration is known only once the incoming entry has a last action or a configured
            // in-duration.
            val replacementDurationKnown = replacementIncoming?.let { incomingIndex ->
                lastEntryActions.containsKey(incomingIndex) ||
                    runtimeEntryInTransitionDurations.containsKey(incomingIndex)
            } == true
            val replacementInDuration = replacementIncoming
                ?.takeIf { replacementDurationKnown }
                ?.let { incomingIndex ->
                    lastEntryActions[incomingIndex]?.let { sanitizedTransitionDuration(it.inTransitionTime) }
                        ?: runtimeEntryInTransitionDurations[incomingIndex]
                }
            // The outgoing entry waits while the incoming in-duration is unknown or the incoming
            // entry still awaits its pose. A waiting weight is frozen, not faded.
            val replacementWaiting = replacementIncoming?.let {
                !replacementDurationKnown || it in replacementPoseAwaitingIncoming
            } == true
            // The incoming side also freezes while it awaits its pose and some outgoing entry
            // still points at it.
            val incomingReplacementWaiting = index in replacementPoseAwaitingIncoming &&
                replacementIncomingByOutgoing.values.any { it == index }
            // 替换等待期间冻结权重，保持上一帧的值。
            val transitionTarget = if (replacementWaiting || incomingReplacementWaiting) previousWeight else target
            val duration = resolveEntryWeightTransitionDuration(
                target = transitionTarget,
                previousWeight = previousWeight,
                action = lastEntryActions[index],
                inConfiguredDuration = runtimeEntryInTransitionDurations[index],
                outConfiguredDuration = runtimeEntryOutTransitionDurations[index],
                replacementInDuration = replacementInDuration,
                hadPreviousContribution = lastEntryContributionWeights.containsKey(index)
            )
            // The outgoing entry fades on the replacement curve, timed by the incoming entry's
            // in-duration, only while it is falling and not waiting. Rising or steady weights use
            // the normal move.
            val entryWeight = if (replacementIncoming != null && !replacementWaiting && transitionTarget < previousWeight) {
                // Without a recorded start weight, the fade starts from this frame's weight.
                val start = replacementOutgoingStartWeights[index] ?: previousWeight
                moveReplacementWeightTowardsZero(
                    current = previousWeight,
                    start = start,
                    duration = duration,
                    deltaTime = updateContext.animationDeltaTime
                )
            } else {
                moveEntryWeightTowards(previousWeight, transitionTarget, duration, updateContext.animationDeltaTime)
            }

            runtimeEntryTargetWeights[index] = target
            runtimeEntryWeights[index] = entryWeight
            writeMemory(updateContext, entryWeightTargetMemoryKey(index), target)
            writeMemory(updateContext, entryWeightMemoryKey(index), entryWeight)
            // Weights at or below 0.0001 count as zero. The configured durations are cleared only
            // once the session is also inactive.
            if (entryWeight <= 0.0001f && target <= 0.0001f && !session.active) {
                runtimeEntryInTransitionDurations.remove(index)
                runtimeEntryOutTransitionDurations.remove(index)
            }
            // A replacement is finished once the outgoing entry has faded to zero.
            if (entryWeight <= 0.0001f && target <= 0.0001f) {
                replacementIncomingByOutgoing[index]?.let { incomingIndex ->
                    completeOutgoingReplacement(index, incomingIndex, updateContext)
                }
            }
            if (!session.visible) {
                // 不可见的通道丢弃姿态快照与替换等待标记。
                entryPoseSnapshots.remove(index)
                replacementPoseAwaitingIncoming.remove(index)
            }
        }
    }

}
