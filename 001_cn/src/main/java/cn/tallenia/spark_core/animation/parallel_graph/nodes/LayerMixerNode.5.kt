package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.PlaybackRequestIdentity
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class LayerMixerNode : NodeInstance() {

    private val connectedEntryWeightCache = mutableMapOf<Int, Float>()
    private val runtimeEntryWeights = mutableMapOf<Int, Float>()
    private val runtimeEntryTargetWeights = mutableMapOf<Int, Float>()
    private val runtimeEntryInTransitionDurations = mutableMapOf<Int, Float>()
    private val runtimeEntryOutTransitionDurations = mutableMapOf<Int, Float>()
    private val lastEntryContributionWeights = mutableMapOf<Int, Float>()
    private val lastEntryActions = mutableMapOf<Int, ActiveAnimationData>()
    private val playbackSessions = mutableMapOf<Int, EntryPlaybackSession>()
    private val entryPoseSnapshots = mutableMapOf<Int, EntryPoseSnapshot>()
    private val replacementPoseAwaitingIncoming = mutableSetOf<Int>()
    private val replacementIncomingByOutgoing = mutableMapOf<Int, Int>()
    private val replacementOutgoingStartWeights = mutableMapOf<Int, Float>()
    private var basePoseSnapshot: EntryPoseSnapshot? = null
    private var previousBasePose: PoseData? = null
    private var lastBasePose: PoseData? = null
    private var lastBaseRootMotion: RootMotionData = RootMotionData.ZERO
    private var lastBaseAction: ActiveAnimationData? = null
    private var previousCompositePose: PoseData? = null
    private var lastCompositePose: PoseData? = null
    private var lastCompositeVisualOutput: NodeOutput? = null
    private var lastRootMotion: RootMotionData = RootMotionData.ZERO
    private var lastOverrideCoverage: Float = 0.0f
    private var lastOverrideFullyAuthoredContribution: Boolean = false
    private var lastOverrideAction: ActiveAnimationData? = null
    private var entryExitFadeActive: Boolean = false
    private var baseReturnBlend: BaseReturnBlend? = null
    private var cachedMaskModel: OModel? = null
    private val cachedBoneMasks = mutableMapOf<String, MutableSet<String>>()

    // Replaces base bones that are covered by an active entry with the snapshot's transform.
    private fun applyCoveredBaseSnapshot(
        rawBasePose: PoseData,
        snapshotPose: PoseData,
        entries: List<EntryInput>
    ): PoseData {
        // A base pose in a different space from the snapshot, or no entries at all, is returned
        // unchanged rather than mixed across spaces.
        if (rawBasePose.space != snapshotPose.space || entries.isEmpty()) return rawBasePose

        val blended = rawBasePose.boneTransforms.toMutableMap()
        // Union of bone names from the base, the snapshot and every entry pose, kept in insertion
        // order.
        val boneNames = linkedSetOf<String>().apply {
            addAll(rawBasePose.boneTransforms.keys)
            addAll(snapshotPose.boneTransforms.keys)
            entries.forEach { entry -> addAll(entry.pose?.boneTransforms?.keys.orEmpty()) }
        }
        boneNames.forEach { boneName ->
            val covered = entries.any { entry ->
                affectsBone(entry.config, boneName) && weightForBone(entry, boneName) > 0.0001f && entry.pose?.boneTransforms?.containsKey(boneName) == true
            }
            if (covered) {
                // A covered bone missing from the snapshot keeps its raw base transform. Otherwise
                // a copy is stored, not the snapshot's own instance.
                blended[boneName] = snapshotPose.boneTransforms[boneName]?.copy() ?: return@forEach
            }
        }
        return PoseData(rawBasePose.space, blended, rawBasePose.metadata)
    }

    private fun ActiveAnimationData.inBaseReturnExitWindow(): Boolean {
        return startsLayerExitFade()
    }

    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val baseWeight = updateContext.weight
        // A zero or negative parent weight silences every port, base included.
        if (baseWeight <= 0f) return 0f

        return when {
            targetPort == "base" || targetPort == "basePose" -> baseWeight
            entryWeightPortIndex(targetPort) != null -> baseWeight
            entryPosePortIndex(targetPort) != null -> {
                val index = entryPosePortIndex(targetPort) ?: return 0f
                if (!entryPosePortConnected(index)) return 0f
                val session = playbackSessions[index]
                val runtimeWeight = runtimeEntryWeights[index] ?: 0f
                if (session != null) {
                    // With a session the child gets all or nothing. It keeps the full parent
                    // weight while still fading (weight above 0.0001), or while active, visible
                    // and not released.
                    if (runtimeWeight > 0.0001f || (session.active && session.visible && !session.releaseRequested)) baseWeight else 0f
                } else {
                    val graphContext = updateContext.graphContext ?: return 0f
                    // Without a session the weight is scaled, e.g. parent 0.8 with resolved 0.5
                    // gives 0.4. Out-of-range resolved values are clamped to 0..1.
                    baseWeight * resolveEntryEvaluateWeight(index, graphContext, runtimeEntryWeights).coerceIn(0f, 1f)
                }
            }
            else -> baseWeight
        }
    }

    override fun shouldForceUpdateChild(targetPort: String, updateContext: UpdateContext): Boolean {
        val index = entryPosePortIndex(targetPort) ?: return false
        if (!entryPosePortConnected(index)) return false
        // An active session or a nonzero runtime weight forces updates regardless of the
        // parameters below.
        if (playbackSessions[index]?.active == true) return true
        if ((runtimeEntryWeights[index] ?: 0f) > 0.0001f) return true

        val graphContext = updateContext.graphContext ?: return false
        // Entries are force-updated by default, because force_update_entries defaults to true.
        return getBoolParameter("force_update_entries", true, graphContext) ||
            getBoolParameter("force_update_layers", false, graphContext)
    }

    override fun shouldResetChildOnActivation(targetPort: String, updateContext: UpdateContext): Boolean {
        // Children are never reset on activation. Restarts come only from the trigger flag in
        // shouldRestartChildThisFrame.
        return false
    }

    override fun shouldRestartChildThisFrame(targetPort: String, updateContext: UpdateContext): Boolean {
        val index = entryPosePortIndex(targetPort) ?: return false
        return entryPosePortConnected(index) &&
            readMemory<Boolean>(updateContext, entryTriggerRestartMemoryKey(index)) == true
    }

    override fun playbackRequestIdentityForChild(targetPort: String, updateContext: UpdateContext): PlaybackRequestIdentity? {
        val index = entryPosePortIndex(targetPort) ?: return null
        // An identity passed down from above takes precedence over one built per entry.
        updateContext.playbackRequestIdentity?.normalizedOrNull()?.let { return it }

        val ownsFreshRequest = readMemory<Boolean>(updateContext, entryTriggerRestartMemoryKey(index)) == true
        if (!ownsFreshRequest) return null

        // Sequence fallback order is trigger memory, then the live session, then session memory.
        // Zero or negative values are skipped, and with none left no identity is made.
        val sequence = readMemory<Long>(updateContext, entryTriggerSequenceMemoryKey(index))
            ?.takeIf { value -> value > 0L }
            ?: playbackSessions[index]?.sequence?.takeIf { value -> value > 0L }
            ?: readMemory<Long>(updateContext, entrySessionSequenceMemoryKey(index))
                ?.takeIf { value -> value > 0L }
            ?: return null

        val graphContext = updateContext.graphContext
        // The scope looks like "path:id:entry2". Without a graph context the path part is
        // "unbound".
        val runtimeGraphPath = graphContext?.runtimeGraphPath ?: "unbound"
        return PlaybackRequestIdentity(
            scope = "$runtimeGraphPath:${id}:entry$index",
            sequence = sequence
        )
    }

    override fun shouldReleaseChildThisFrame(targetPort: String, updateContext: UpdateContext): Boolean {
        val index = entryPosePortIndex(targetPort) ?: return false
        // A disconnected entry port is always released.
        if (!entryPosePortConnected(index)) return true
        val releaseRequested = readMemory<Boolean>(updateContext, entrySessionReleaseRequestedMemoryKey(index)) == true
        // The live runtime weight wins over the stored memory weight.
        val resolvedWeight = runtimeEntryWeights[index] ?: readMemory<Float>(updateContext, entryWeightMemoryKey(index)) ?: 0f
        // Release waits until it was requested and the entry weight has faded to 0.0001 or below.
        return releaseRequested && resolvedWeight <= 0.0001f
    }

    /**
     * All per-activation state is dropped so a later activation starts from no sessions, snapshots
     * or cached poses.
     */
    override fun onDeactivate() {
        connectedEntryWeightCache.clear()
        runtimeEntryWeights.clear()
        runtimeEntryTargetWeights.clear()
        runtimeEntryInTransitionDurations.clear()
        runtimeEntryOutTransitionDurations.clear()
        lastEntryContributionWeights.clear()
        lastEntryActions.clear()
        playbackSessions.clear()
        entryPoseSnapshots.clear()
        replacementPoseAwaitingIncoming.clear()
        replacementIncomingByOutgoing.clear()
        replacementOutgoingStartWeights.clear()
        basePoseSnapshot = null
        baseReturnBlend = null
        lastOverrideCoverage = 0.0f
        lastOverrideFullyAuthoredContribution = false
        lastOverrideAction = null
        entryExitFadeActive = false
        previousBasePose = null
        lastBasePose = null
        lastBaseRootMotion = RootMotionData.ZERO
        lastBaseAction = null
        previousCompositePose = null
        lastCompositePose = null
        lastCompositeVisualOutput = null
        lastRootMotion = RootMotionData.ZERO
        cachedBoneMasks.clear()
        cachedMaskModel = null
        super.onDeactivate()
    }
}
