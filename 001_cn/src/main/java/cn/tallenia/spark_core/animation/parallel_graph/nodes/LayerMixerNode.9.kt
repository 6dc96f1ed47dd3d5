package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.PlaybackRequestScope

class LayerMixerNode : NodeInstance() {

    private enum class EntryWeightMode {
        FIXED,
        CONDITION,
        TRIGGER
    }

    private val runtimeEntryWeights = mutableMapOf<Int, Float>()
    private val lastEntryContributionWeights = mutableMapOf<Int, Float>()
    private val playbackSessions = mutableMapOf<Int, EntryPlaybackSession>()
    private val entryPoseSnapshots = mutableMapOf<Int, EntryPoseSnapshot>()
    private val replacementIncomingByOutgoing = mutableMapOf<Int, Int>()
    private var previousBasePose: PoseData? = null
    private var lastBasePose: PoseData? = null
    private var lastBaseRootMotion: RootMotionData = RootMotionData.ZERO
    private var lastBaseAction: ActiveAnimationData? = null
    private var lastRootMotion: RootMotionData = RootMotionData.ZERO

    private fun resolveReplacementVisualOutput(
        heldSnapshot: EntryPoseSnapshot?,
        blendingSnapshot: EntryPoseSnapshot?,
        currentOutput: NodeOutput?,
        pose: PoseData?,
        alpha: Float
    ): NodeOutput? {
        if (heldSnapshot != null) return heldSnapshot.visualOutput ?: currentOutput
        val incomingOutput = blendingSnapshot?.visualOutput ?: return currentOutput
        if (currentOutput == null) return incomingOutput
        val t = alpha.coerceIn(0f, 1f)
        // A held snapshot wins outright, and its missing output falls back to the live output
        // rather than to the blend.
        if (t >= 0.999f) return currentOutput
        // Incoming fades out as current fades in; at t = 0.25 the incoming output weighs 0.75 and
        // the current output 0.25.
        val blendSources = arrayOf(incomingOutput to (1f - t), currentOutput to t)
        val rootConfig = NodeOutput.blendAuthorizedRootMotionConfig(*blendSources)
        // The pose falls back from the given pose to the current output's, then to the incoming
        // one's; with none, the unblended current output is returned.
        return NodeOutput.fromPose(
            pose = pose ?: currentOutput.pose ?: incomingOutput.pose ?: return currentOutput,
            rootMotion = NodeOutput.blendAuthorizedRootMotion(*blendSources),
            rootMotionAuthorized = rootConfig != null,
            rootMotionConfig = rootConfig,
            headLook = NodeOutput.blendHeadLook(*blendSources),
        )
    }

    private fun resolveReplacementSnapshotFallback(entries: List<EntryInput>): List<EntryInput> {
        val incoming = entries.filter { it.replacementHandoffActive }
        if (incoming.isEmpty()) return entries
        val byIndex = entries.associateBy { it.config.index }
        // Outgoing counts as live only if every outgoing index with runtime weight above 0.0001
        // has pose data and effective weight above 0.0001; no such index means not live.
        val outgoingLive = incoming.associate { entry ->
            entry.config.index to replacementIncomingByOutgoing
                .filterValues { it == entry.config.index }
                .keys
                .filter { (runtimeEntryWeights[it] ?: 0f) > 0.0001f }
                .let { indices ->
                    indices.isNotEmpty() && indices.all { index ->
                        byIndex[index]?.let { it.hasPoseData() && it.effectiveWeight > 0.0001f } ?: false
                    }
                }
        }
        return entries.map { entry ->
            if (entry.replacementHandoffActive && outgoingLive[entry.config.index] == true) {
                // While the outgoing entry still shows, the incoming one is silenced and its
                // handoff flag cleared, so the two never stack.
                return@map entry.copy(effectiveWeight = 0f, replacementHandoffActive = false)
            }
            val ownSession = playbackSessions[entry.config.index]
            // A non-incoming entry with no session, a hidden one or one being released is muted by
            // an incoming entry on the same layer and additive flag whose scope conflicts. A
            // missing own session compares as a default scope; an incoming entry without a session
            // never covers.
            val coveredByMixerIncoming = !entry.replacementHandoffActive &&
                (ownSession == null || !ownSession.visible || ownSession.releaseRequested) &&
                incoming.any { incomingEntry ->
                    outgoingLive[incomingEntry.config.index] != true &&
                        incomingEntry.config.additive == entry.config.additive &&
                        incomingEntry.config.layer == entry.config.layer &&
                        ((playbackSessions[incomingEntry.config.index]?.scope ?: return@any false)
                            .conflictsWith(ownSession?.scope ?: PlaybackRequestScope()))
                }
            if (coveredByMixerIncoming) entry.copy(effectiveWeight = 0f) else entry
        }
    }

    private fun applyEntryPoseSnapshot(
        snapshot: EntryPoseSnapshot?,
        currentPose: PoseData?,
        alpha: Float,
        duration: Float,
        index: Int
    ): PoseData? {
        if (snapshot == null) return currentPose
        // A snapshot in another pose space, or with no live pose, cannot be blended and is dropped
        // for good.
        if (currentPose == null || snapshot.pose.space != currentPose.space) {
            entryPoseSnapshots.remove(index)
            return currentPose
        }
        val t = alpha.coerceIn(0f, 1f)
        if (t >= 0.999f) {
            entryPoseSnapshots.remove(index)
            return currentPose
        }
        return if (snapshot.inertial) {
            applyInertialSnapshot(snapshot, currentPose, t, duration)
        } else {
            snapshot.pose.blend(currentPose, t)
        }
    }

    private fun applyInertialSnapshot(
        snapshot: EntryPoseSnapshot,
        currentPose: PoseData,
        alpha: Float,
        duration: Float
    ): PoseData =
        InertialBlendCalculator.applyPose(
            animationPose = snapshot.pose,
            previousPose = snapshot.previousPose,
            currentPose = currentPose,
            alpha = alpha,
            duration = duration
        )

    private fun applyInertialRootMotion(
        rootMotion: RootMotionData,
        entries: List<EntryInput>,
        authorized: Boolean
    ): RootMotionData {
        if (!authorized) return rootMotion
        val active = entries.mapNotNull { entry ->
            val snapshot = entryPoseSnapshots[entry.config.index] ?: return@mapNotNull null
            if (!snapshot.inertial) return@mapNotNull null
            val action = entry.action ?: return@mapNotNull null
            if (!action.active) return@mapNotNull null
            val weight = entry.effectiveWeight
            if (!weight.isFinite()) return@mapNotNull null
            snapshot to weight.coerceIn(0f, 1f)
        }.minByOrNull { (_, weight) -> weight } ?: return rootMotion
        val (snapshot, weight) = active
        return InertialBlendCalculator.applyRootMotion(
            currentRootMotion = rootMotion,
            animationRootMotion = snapshot.rootMotion,
            alpha = weight
        )
    }

    private fun rememberRootMotion(rootMotion: RootMotionData) {
        lastRootMotion = rootMotion
    }

    private fun rememberBase(basePose: PoseData, base: NodeOutput?) {
        // The old last pose must move into previousBasePose before lastBasePose is overwritten.
        previousBasePose = lastBasePose?.deepCopy()
        lastBasePose = basePose.deepCopy()
        lastBaseRootMotion = base?.rootMotion ?: RootMotionData.ZERO
        lastBaseAction = base.mixerPlaybackData()
    }

    private fun resolveEntryEvaluateWeight(
        index: Int,
        context: GraphContext,
        entryWeights: Map<Int, Float>?
    ): Float {
        // An explicit weight for this index overrides the entry's mode.
        entryWeights?.get(index)?.let { return it.coerceIn(0f, 1f) }
        return when (resolveEntryWeightMode(index, context)) {
            EntryWeightMode.FIXED -> resolveRawEntryWeight(index, context)
            EntryWeightMode.CONDITION -> if (entryConditionSatisfied(index, context)) resolveEntryMaxWeight(index, context) else 0f
            // Trigger entries get no evaluate weight of their own.
            EntryWeightMode.TRIGGER -> 0f
        }.coerceIn(0f, 1f)
    }

    private fun resolveEntryTargetWeight(
        index: Int,
        intent: EntryPlaybackIntent,
        session: EntryPlaybackSession,
        action: ActiveAnimationData?
    ): Float {
        // An entry that has never contributed and whose action starts a layer exit fade targets
        // zero at once.
        if (index !in lastEntryContributionWeights && action?.startsLayerExitFade() == true) return 0f
        val active = when (intent.mode) {
            EntryWeightMode.FIXED -> intent.targetWhenActive
            EntryWeightMode.CONDITION -> if (intent.conditionSatisfied && session.visible) intent.targetWhenActive else 0f
            EntryWeightMode.TRIGGER -> if (session.visible) intent.targetWhenActive else 0f
        }
        return active.coerceIn(0f, 1f)
    }

    private fun resolveEntryWeightTransitionDuration(
        target: Float,
        current: Float,
        action: ActiveAnimationData?,
        cachedInDuration: Float?,
        cachedOutDuration: Float?,
        replacementInDuration: Float?,
        authoredContribution: Boolean
    ): Float {
        if (authoredContribution) return 0f
        val duration = when {
            // Checked before the plain fade-out case: a falling weight during a replacement uses
            // the incoming entry's in-duration.
            target < current && replacementInDuration != null -> replacementInDuration
            target > current -> action?.inTransitionTime ?: cachedInDuration ?: 0f
            target < current -> action?.outTransitionTime ?: cachedOutDuration ?: 0f
            else -> 0f
        }
        return duration.sanitizedTransitionDuration()
    }

}
