package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class LayerMixerNode : NodeInstance() {

    companion object {
        private const val EPSILON = 0.0001f
    }

    private enum class EntryWeightMode {
        FIXED,
        CONDITION,
        TRIGGER
    }

    private data class EntryPlaybackSession(
        val active: Boolean,
        val visible: Boolean,
        val moduleRequested: Boolean = false,
        val completed: Boolean = false,
        val sequence: Long,
        val inheritedSequence: Long? = null,
        val scope: PlaybackRequestScope,
        val completedIteration: Long? = null
    )

    private data class EntryPlaybackIntent(
        val index: Int,
        val requested: Boolean,
        val speed: Float,
        val explicitTime: Float?,
        val explicitAction: ActiveAnimationData?,
        val scope: PlaybackRequestScope,
        val explicitPlaybackParams: Boolean,
        val playbackTrigger: Int,
        val explicitDistance: Float?,
        val restartRequested: Boolean
    )

    private data class BaseReturnBlend(
        val tail: PoseData,
        val startTimeSeconds: Float
    )

    private data class EntryPoseSnapshot(
        val pose: PoseData,
        val previousPose: PoseData?,
        val rootMotion: RootMotionData,
        val referenceSequence: Long,
        val inertialInterrupt: Boolean = false,
        val sourceKind: String = "",
        val visualOutput: NodeOutput?
    )


    // -- 运行时字段

    private val connectedEntryWeightCache = linkedMapOf<Int, Float>()
    private val runtimeEntryWeights = linkedMapOf<Int, Float>()
    private val runtimeEntryTargetWeights = linkedMapOf<Int, Float>()
    private val runtimeEntryInTransitionDurations = linkedMapOf<Int, Float>()
    private val runtimeEntryOutTransitionDurations = linkedMapOf<Int, Float>()
    private val lastEntryContributionWeights = linkedMapOf<Int, Float>()
    private val lastEntryActions = linkedMapOf<Int, ActiveAnimationData>()
    private val playbackSessions = linkedMapOf<Int, EntryPlaybackSession>()
    private val entryPoseSnapshots = linkedMapOf<Int, EntryPoseSnapshot>()
    private val replacementPoseAwaitingIncoming = linkedSetOf<Int>()
    private val replacementIncomingByOutgoing = linkedMapOf<Int, Int>()
    private val replacementOutgoingStartWeights = linkedMapOf<Int, Float>()
    private var previousCompositePose: PoseData? = null
    private var lastCompositePose: PoseData? = null
    /** 最近一次合成产出的输出，用于生成替换快照的可视输出。 */
    private var lastCompositeVisualOutput: NodeOutput? = null
    private var lastRootMotion = RootMotionData.ZERO
    private var lastOverrideCoverage: Float = 0f
    private var baseReturnBlend: BaseReturnBlend? = null

    /**
     * Warmup prunes per-entry state beyond the current entry count, then sets weights directly
     * with no blending.
     */
    private fun updateEntryWeightsForWarmup(updateContext: UpdateContext) {
        val context = updateContext.graphContext ?: return
        val count = resolveEntryCount(context)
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
        // A replacement pair is dropped when either its outgoing or its incoming index is out of
        // range, so no pairing points at a removed entry.
        replacementIncomingByOutgoing.entries.removeAll { it.key >= count || it.value >= count }
        replacementOutgoingStartWeights.keys.removeAll { it >= count }
        for (index in 0 until count) {
            val connected = entryPosePortConnected(index)
            val mode = resolveEntryWeightMode(index, context)
            val rawWeight = resolveRawEntryWeight(index, context)
            val condition = resolveEntryCondition(index)
            // For fixed weights, "satisfied" just means the raw weight is above EPSILON. Other
            // modes evaluate the condition, defaulting to false.
            val conditionSatisfied = if (mode == EntryWeightMode.FIXED) rawWeight > EPSILON else {
                GraphConditionRules.evaluate(
                    condition,
                    context,
                    false
                )
            }
            val effectiveWeight = if (!connected) 0f else {
                when (mode) {
                    EntryWeightMode.FIXED -> rawWeight
                    EntryWeightMode.CONDITION -> if (conditionSatisfied) resolveEntryMaxWeight(index, context) else 0f
                    // Trigger entries always start at zero weight until triggered.
                    EntryWeightMode.TRIGGER -> 0f
                }
            }.coerceIn(0f, 1f)
            // Target and current weight are set equal, so warmup starts with no transition. For
            // example, a raw weight of 1.4 is clamped to 1.0 for both.
            runtimeEntryTargetWeights[index] = effectiveWeight
            runtimeEntryWeights[index] = effectiveWeight
            val initialActive = connected && effectiveWeight > EPSILON
            val initialSession = EntryPlaybackSession(
                initialActive,
                initialActive,
                sequence = if (initialActive) staticPlaybackOrder(index) else 0L,
                scope = resolveEntryPlaybackScope(index, context)
            )
            // Condition and trigger entries get no session here, so their first real update
            // decides their playback.
            if (mode == EntryWeightMode.FIXED) {
                // 只有固定权重的条目在预热时写入会话与记忆。
                playbackSessions[index] = initialSession
                writePlaybackSession(updateContext, index, initialSession)
                writeMemory(updateContext, entryWeightTargetMemoryKey(index), effectiveWeight)
                writeMemory(updateContext, entryWeightMemoryKey(index), effectiveWeight)
                writeMemory(updateContext, entryConditionMemoryKey(index), conditionSatisfied)
                writeMemory(updateContext, entryConditionOneShotConsumedMemoryKey(index), false)
            }
        }
    }

    private fun captureReplacementSnapshot(
        intent: EntryPlaybackIntent,
        decisionVisible: Boolean,
        decisionRestart: Boolean,
        decisionSequence: Long,
        previousSessions: Map<Int, EntryPlaybackSession>,
        intentByIndex: Map<Int, EntryPlaybackIntent>
    ) {
        // An entry that still has a contribution weight from the last mix is continuing rather
        // than starting, so its snapshot and every replacement pairing that involves it are
        // dropped, and no new snapshot is taken.
        if (intent.index in lastEntryContributionWeights) {
            entryPoseSnapshots.remove(intent.index)
            replacementPoseAwaitingIncoming.remove(intent.index)
            replacementIncomingByOutgoing.remove(intent.index)
            val repeatedTransitivePairs = replacementIncomingByOutgoing
                .filterValues { it == intent.index }
                .keys
                .toList()
            repeatedTransitivePairs.forEach { outgoing ->
                replacementIncomingByOutgoing.remove(outgoing)
                replacementOutgoingStartWeights.remove(outgoing)
            }
            replacementOutgoingStartWeights.remove(intent.index)
            return
        }
        if (!decisionVisible) return
        // The entry being replaced is the most recently sequenced active session, other than this
        // one, that is not itself requested this tick. Ties or an empty map leave no outgoing
        // entry.
        val outgoing = previousSessions.asSequence()
            .filter { (index, session) ->
                index != intent.index &&
                    session.active &&
                    intentByIndex[index]?.requested != true
            }
            .maxByOrNull { (_, session) -> session.sequence }
        if (outgoing != null) {
            val (outgoingIndex, outgoingSession) = outgoing
            // If the incoming entry was itself fading out towards another entry, that pairing is
            // cancelled so it does not fade in and out at the same time.
            if (replacementIncomingByOutgoing.remove(intent.index) != null) {
                replacementOutgoingStartWeights.remove(intent.index)
            }
            replacementIncomingByOutgoing
                .filterValues { it == outgoingIndex }
                .keys
                .filter { it != intent.index }
                .toList()
                .forEach { earlierIncoming ->
                    // Entries that were being replaced by the outgoing entry now fade towards the new incoming entry.
                    replacementIncomingByOutgoing[earlierIncoming] = intent.index
                    // A missing runtime weight is treated as fully weighted (1.0).
                    replacementOutgoingStartWeights[earlierIncoming] =
                        (runtimeEntryWeights[earlierIncoming] ?: 1f).coerceIn(0f, 1f)
                }
            replacementIncomingByOutgoing[outgoingIndex] = intent.index
            // Capture the outgoing entry's current weight as the start of its fade-out.
            replacementOutgoingStartWeights[outgoingIndex] =
                (runtimeEntryWeights[outgoingIndex] ?: 1f).coerceIn(0f, 1f)
            // The incoming entry is marked as awaiting even when no composite pose exists yet to
            // snapshot.
            replacementPoseAwaitingIncoming.add(intent.index)
            val snapshotPose = lastCompositePose
            if (snapshotPose != null) {
                // Deep copies keep the snapshot fixed while later mixes overwrite the composite
                // pose.
                entryPoseSnapshots[intent.index] = EntryPoseSnapshot(
                    pose = snapshotPose.deepCopy(),
                    previousPose = previousCompositePose?.deepCopy(),
                    rootMotion = lastRootMotion,
                    referenceSequence = outgoingSession.sequence,
                    inertialInterrupt = lastEntryActions[outgoingIndex]?.inertialInterrupt == true,
                    sourceKind = "previous_entry:$outgoingIndex",
                    visualOutput = replacementSnapshotVisualOutput(snapshotPose, lastRootMotion)
                )
            }
            return
        }

        if (intent.requested || decisionRestart || intent.restartRequested) {
            val previousSameEntry = previousSessions[intent.index]
            // A same-entry restart needs a previous session, plus either an explicit restart or a
            // new sequence together with a request or restart decision.
            val sameEntryRestart = previousSameEntry != null &&
                (
                    intent.restartRequested ||
                        (
                            previousSameEntry.sequence != decisionSequence &&
                                (intent.requested || decisionRestart)
                            )
                    )
            // Restarting a visible, active entry blends from the current composite. The method
            // returns even when there is no composite to capture.
            if (sameEntryRestart && previousSameEntry?.visible == true && previousSameEntry.active) {
                val snapshotPose = lastCompositePose
                if (snapshotPose != null) {
                    entryPoseSnapshots[intent.index] = EntryPoseSnapshot(
                        pose = snapshotPose.deepCopy(),
                        previousPose = previousCompositePose?.deepCopy(),
                        rootMotion = lastRootMotion,
                        referenceSequence = previousSameEntry.sequence,
                        inertialInterrupt = lastEntryActions[intent.index]?.inertialInterrupt == true,
                        sourceKind = "same_entry",
                        visualOutput = replacementSnapshotVisualOutput(snapshotPose, lastRootMotion)
                    )
                    replacementPoseAwaitingIncoming.add(intent.index)
                }
                return
            }
            // The fallback snapshot applies only to an entry with no previous action.
            if (lastEntryActions[intent.index] != null) return
            // The fallback also needs some override coverage or a base return blend still in
            // progress.
            if (lastOverrideCoverage <= EPSILON && baseReturnBlend == null) return
            val snapshotPose = lastCompositePose ?: return
            entryPoseSnapshots[intent.index] = EntryPoseSnapshot(
                pose = snapshotPose.deepCopy(),
                previousPose = previousCompositePose?.deepCopy(),
                rootMotion = lastRootMotion,
                referenceSequence = previousSessions.values.maxOfOrNull { it.sequence } ?: 0L,
                inertialInterrupt = false,
                sourceKind = "last_composite_fallback",
                visualOutput = replacementSnapshotVisualOutput(snapshotPose, lastRootMotion)
            )
            replacementPoseAwaitingIncoming.add(intent.index)
        }
    }

    /**
     * 复用最近一次合成输出，并替换为快照姿态与给定的 RootMotion。
     */
    private fun replacementSnapshotVisualOutput(
        snapshotPose: PoseData,
        rootMotion: RootMotionData
    ): NodeOutput? {
        // This returns null until a composite output has been produced, so early snapshots carry
        // no visual output.
        val current = lastCompositeVisualOutput ?: return null
        return current.copy(
            pose = snapshotPose.deepCopy(),
            rootMotion = rootMotion
        )
    }

}
