package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * Keeps state across updates: per-entry weights, transition durations, playback sessions and pose
 * snapshots, all keyed by an Int entry key.
 */
class LayerMixerNode : NodeInstance() {

    /**
     * Built once, so getCapabilities returns the same set instance on every call.
     */
    private val capabilities = setOf(
        NodeCapability.UPDATE_STATEFUL
    )

    private var lastRootMotionMode = RootMotionSourceMode.ROOT_BONE
    /**
     * LinkedHashMap keeps insertion order, so every per-entry pass walks entries in the same
     * order.
     */
    private val connectedEntryWeightCache = LinkedHashMap<Int, Float>()
    private val runtimeEntryWeights = LinkedHashMap<Int, Float>()
    private val runtimeEntryTargetWeights = LinkedHashMap<Int, Float>()
    private val runtimeEntryInTransitionDurations = LinkedHashMap<Int, Float>()
    private val runtimeEntryOutTransitionDurations = LinkedHashMap<Int, Float>()
    private val lastEntryContributionWeights = LinkedHashMap<Int, Float>()
    private val lastEntryActions = LinkedHashMap<Int, ActiveAnimationData>()
    private val playbackSessions = LinkedHashMap<Int, EntryPlaybackSession>()
    private val entryPoseSnapshots = LinkedHashMap<Int, EntryPoseSnapshot>()
    private val replacementPoseAwaitingIncoming = LinkedHashSet<Int>()
    private val replacementIncomingByOutgoing = LinkedHashMap<Int, Int>()
    private val replacementOutgoingStartWeights = LinkedHashMap<Int, Float>()
    private var basePoseSnapshot: EntryPoseSnapshot? = null
    private var previousBasePose: PoseData? = null
    private var lastBasePose: PoseData? = null
    private var lastBaseRootMotion: RootMotionData = RootMotionData.ZERO
    private var lastBaseAction: ActiveAnimationData? = null
    private var previousCompositePose: PoseData? = null
    private var lastCompositePose: PoseData? = null
    private var lastCompositeVisualOutput: NodeOutput? = null
    private var lastRootMotion: RootMotionData = RootMotionData.ZERO
    private var lastOverrideCoverage = 0f
    private var lastOverrideFullyAuthoredContribution = false
    private var lastOverrideAction: ActiveAnimationData? = null
    private var entryExitFadeActive = false
    private var baseReturnBlend: BaseReturnBlend? = null
    private var cachedMaskModel: OModel? = null
    private val cachedBoneMasks = LinkedHashMap<String, Set<String>>()

    override fun getCapabilities(): Set<NodeCapability> = capabilities

    private enum class RootMotionSourceMode {
        BASE,
        ROOT_BONE,
        BLEND,
        NONE
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // An empty runtime weight map is passed as null rather than as an empty map. No
        // UpdateContext exists on this path.
        val inlineWeights = if (runtimeEntryWeights.isNotEmpty()) runtimeEntryWeights else null
        return evaluateWithWeights(
            context = context,
            entryWeights = inlineWeights,
            updateContext = null
        )
    }

    override fun onUpdate(context: UpdateContext) {
        // Base update runs first, before this node adjusts its own weights.
        super.onUpdate(context)

        // Warmup preload uses its own weight update and returns early, so updateEntryWeights never
        // runs during warmup.
        if (context.warmupPreload) {
            updateEntryWeightsForWarmup(context)
            return
        }

        updateEntryWeights(context)
    }

    override fun onUpdateEvaluate(
        context: GraphContext,
        updateContext: UpdateContext
    ): NodeOutput {
        // Unlike onEvaluate, this passes runtimeEntryWeights even when it is empty.
        return evaluateWithWeights(
            context = context,
            entryWeights = runtimeEntryWeights,
            updateContext = updateContext
        )
    }

    companion object {
        private const val BASE_PORT = "base"
        private const val WEIGHT_EPSILON = 0.0001f
        private const val BASE_RETURN_DEFAULT_DURATION = 0.15f
        private const val ENTRY_ACTIVE_WEIGHT = 1.0f
        private const val PLAYBACK_ORDER_CLOCK_KEY = "playback_order_clock"
        const val MAX_ENTRIES = 16

        /**
         * Only the base port and the ports for entry 0 are listed here.
         */
        private val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition(BASE_PORT, DataType.POSE, false),
            PortDefinition(entryPosePort(0), DataType.POSE, false),
            PortDefinition(entryWeightPort(0), DataType.FLOAT, false)
        )

        private val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("pose", DataType.POSE, false)
        )
    }

}
