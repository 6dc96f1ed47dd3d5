package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class LayerMixerNode : NodeInstance() {

    /**
     * Updated on every evaluation except the warmup pass-through.
     */
    private var lastRootMotionMode = RootMotionSourceMode.ROOT_BONE

    private enum class RootMotionSourceMode {
        BASE,
        ROOT_BONE,
        BLEND,
        NONE,
    }

    private fun evaluateWithWeights(context: GraphContext, entryWeights: Map<Int, Float>, updateContext: UpdateContext? = null): NodeOutput {
        // The base input is looked up as "base", then "basePose". With neither, the base is an
        // empty pose with zero root motion.
        val baseInput = getInputOrNull("base") ?: getInputOrNull("basePose")
        val rawBasePose = baseInput?.pose ?: PoseData.empty()
        // A missing update context means no warmup preload.
        val warmupPreload = updateContext?.warmupPreload == true
        val entries = resolveEntryConfigs(context, entryWeights).map { config ->
            resolveEntryInput(config, context, updateContext)
        }.let(::resolveReplacementSnapshotFallback)
        // Weights at or below 0.0001 count as absent here and in every filter below.
        val hasWeightedEntry = entries.any { hasPoseData(it) && maximumEffectiveWeight(it) > 0.0001f }
        // When no entry is weighted, the handoff is checked at zero coverage. Otherwise it is
        // resolved later with the real coverage.
        val zeroWeightReplacementCompletion = if (hasWeightedEntry) null else {
            resolveReplacementHandoff(
                entries = entries,
                targetPose = rawBasePose,
                overrideCoverage = 0f,
            )
        }
        // A warmup preload with nothing to blend passes the base straight through. It returns
        // before the root motion mode and coverage bookkeeping are updated.
        if (warmupPreload && !hasWeightedEntry && zeroWeightReplacementCompletion == null) {
            rememberCompositePose(rawBasePose)
            rememberRootMotion(baseInput?.rootMotion ?: RootMotionData.ZERO)
            rememberBase(rawBasePose, baseInput)
            return NodeOutput.fromPoseWithRootMotionSource(
                pose = rawBasePose,
                rootMotion = baseInput?.rootMotion,
                rootMotionSource = baseInput,
            )
        }
        val rootMotionSourceMode = resolveRootMotionSourceMode(context)
        lastRootMotionMode = rootMotionSourceMode
        val currentOverrideCoverage = resolveOverrideCoverage(entries)
        val activeOverrideEntries = entries.filter {
            !it.config.additive && hasPoseData(it) && maximumEffectiveWeight(it) > 0.0001f
        }
        val currentOverrideFullyAuthoredContribution = activeOverrideEntries.isNotEmpty() &&
            activeOverrideEntries.all { it.authoredContribution }
        if (currentOverrideCoverage > 0.0001f) {
            // The strongest override action is recorded only while overrides cover the pose. It is
            // cleared when a replacement handoff completes.
            activeOverrideEntries.maxByOrNull { it.effectiveWeight }?.action?.let { action ->
                lastOverrideAction = action
            }
        }
        // These values are read here, before any path below overwrites them for the next frame, so
        // the base-return logic compares against the previous frame's coverage.
        val previousOverrideCoverage = lastOverrideCoverage
        val previousOverrideFullyAuthoredContribution = lastOverrideFullyAuthoredContribution
        val replacementCompletion = zeroWeightReplacementCompletion
            ?: resolveReplacementHandoff(entries, rawBasePose, currentOverrideCoverage)
        val hasExitWindowReturn = updateBaseReturnBlendForExitWindow(entries)
        val basePose = resolveBasePoseForBlend(rawBasePose, baseInput, entries)
        val weightedEntries = entries.filter { hasPoseData(it) && maximumEffectiveWeight(it) > 0.0001f }
        if (weightedEntries.isEmpty()) {
            val baseReturn = replacementCompletion?.let { (_, completedPose) ->
                baseReturnBlend = null
                lastOverrideAction = null
                BaseReturnResult(completedPose, "replacement_handoff", false)
            } ?: resolveBaseReturnPose(
                basePose = basePose,
                previousOverrideCoverage = previousOverrideCoverage,
                previousOverrideFullyAuthoredContribution = previousOverrideFullyAuthoredContribution,
                currentOverrideCoverage = currentOverrideCoverage,
                context = context,
            )
            rememberCompositePose(baseReturn.pose)
            rememberRootMotion(baseInput?.rootMotion ?: RootMotionData.ZERO)
            rememberBase(rawBasePose, baseInput)
            if (replacementCompletion == null) {
                lastOverrideCoverage = currentOverrideCoverage
                lastOverrideFullyAuthoredContribution = currentOverrideFullyAuthoredContribution
            } else {
                // After a replacement handoff the previous coverage is kept instead of the current
                // one, so the next frame still sees the coverage from before the handoff.
                lastOverrideCoverage = previousOverrideCoverage
                lastOverrideFullyAuthoredContribution = previousOverrideFullyAuthoredContribution
            }
            // A replacement handoff keeps the visual output remembered for the handed-off entry
            val handoffVisualOutput = replacementCompletion?.first?.config?.index
                ?.let(entryPoseSnapshots::get)
                ?.visualOutput
            val output = if (handoffVisualOutput != null) {
                NodeOutput.fromPose(
                    pose = baseReturn.pose,
                    rootMotion = handoffVisualOutput.rootMotion,
                    rootMotionAuthorized = handoffVisualOutput.rootMotionAuthorized,
                    rootMotionConfig = handoffVisualOutput.rootMotionConfig,
                    headLookControl = handoffVisualOutput.headLookControl,
                )
            } else {
                NodeOutput.fromPoseWithRootMotionSource(
                    pose = baseReturn.pose,
                    rootMotion = baseInput?.rootMotion,
                    rootMotionSource = baseInput,
                )
            }
            // A deep copy of the pose is stored, so later changes to the returned pose do not
            // alter the remembered output.
            return output.also { output ->
                lastCompositeVisualOutput = output.copy(
                    pose = output.pose?.deepCopy()
                )
            }
        }
        // The fast path applies only to exactly one weighted entry that passes
        // canUseSingleEntryFastPath. Otherwise evaluation falls through to the general blend,
        // which keeps the same bookkeeping.
        weightedEntries.singleOrNull()?.let { entry ->
            if (canUseSingleEntryFastPath(entry)) {
                if (currentOverrideCoverage > 0.0001f) {
                    if (!hasExitWindowReturn) baseReturnBlend = null
                }
                val posedBlendedPose = applyBaseReturnBlend(blendSingleEntry(basePose, entry), context)
                rememberCompositePose(posedBlendedPose)
                val rootMotionSources = singleEntryRootMotionSources(rootMotionSourceMode, context, baseInput, entry)
                val rootMotion = NodeOutput.blendAuthorizedRootMotion(*rootMotionSources)
                val rootMotionConfig = blendRootMotionConfig(rootMotionSourceMode, rootMotionSources)
                val adjustedRootMotion = applyInertialRootMotion(rootMotion, listOf(entry), rootMotionConfig != null)
                return NodeOutput.fromPose(
                    pose = posedBlendedPose.copy(metadata = posedBlendedPose.metadata + mapOf("layerMixer" to true)),
                    rootMotion = adjustedRootMotion,
                    rootMotionAuthorized = rootMotionConfig != null,
                    rootMotionConfig = rootMotionConfig,
                    headLookControl = NodeOutput.blendHeadLook(*singleEntryHeadLookSources(baseInput, entry, context)),
                ).withPlaybackFrom(*singleEntryPlaybackSources(baseInput, entry)).also { output ->
                    lastCompositeVisualOutput = output.copy(
                        pose = output.pose?.deepCopy()
                    )
                    rememberRootMotion(adjustedRootMotion)
                    rememberBase(rawBasePose, baseInput)
                    lastOverrideCoverage = currentOverrideCoverage
                    lastOverrideFullyAuthoredContribution = currentOverrideFullyAuthoredContribution
                }
            }
        }
        if (currentOverrideCoverage > 0.0001f) {
            // The overlay is active: drop any stale base-return blend unless an exit window is returning to base.
            if (!hasExitWindowReturn) baseReturnBlend = null
        }
        val blendedPose = blendEntries(basePose, entries)
        val posedBlendedPose = applyBaseReturnBlend(blendedPose, context)
        rememberCompositePose(posedBlendedPose)
        // Root motion comes only from non-additive entries, while head look and playback draw on
        // all entries.
        val overrideEntries = entries.filterNot { it.config.additive }
        val rootMotionWeights = resolveRootMotionWeights(rootMotionSourceMode, context, overrideEntries)
        val rootMotionSources = rootMotionSources(baseInput, overrideEntries, rootMotionWeights)
        val rootMotion = NodeOutput.blendAuthorizedRootMotion(*rootMotionSources)
        val rootMotionConfig = blendRootMotionConfig(rootMotionSourceMode, rootMotionSources)
        val adjustedRootMotion = applyInertialRootMotion(rootMotion, entries, rootMotionConfig != null)
        val headLookSources = headLookSources(baseInput, entries, context)
        val playbackSources = buildList {
            val explicitEntryWeight = entries
                .filter { NodeOutput.playbackPayloadOf(it.output) != null }
                .maxOfOrNull { it.effectiveWeight.coerceIn(0f, 1f) }
                ?: 0f
            // The base gets the playback weight left over by the strongest entry that carries a
            // playback payload. An entry at 0.7 leaves the base 0.3, and entries without a payload
            // take nothing from the base.
            add(baseInput to (1f - explicitEntryWeight).coerceIn(0f, 1f))
            entries.forEach { add(it.output to it.effectiveWeight.coerceIn(0f, 1f)) }
        }
        return NodeOutput.fromPose(
            pose = posedBlendedPose.copy(metadata = posedBlendedPose.metadata + mapOf("layerMixer" to true)),
            rootMotion = adjustedRootMotion,
            rootMotionAuthorized = rootMotionConfig != null,
            rootMotionConfig = rootMotionConfig,
            headLookControl = NodeOutput.blendHeadLook(*headLookSources),
        ).withPlaybackFrom(
            *playbackSources.toTypedArray(),
        ).also { output ->
            lastCompositeVisualOutput = output.copy(
                pose = output.pose?.deepCopy()
            )
            rememberRootMotion(adjustedRootMotion)
            rememberBase(rawBasePose, baseInput)
            lastOverrideCoverage = currentOverrideCoverage
            lastOverrideFullyAuthoredContribution = currentOverrideFullyAuthoredContribution
        }
    }

    private val entryPoseSnapshots = mutableMapOf<Int, EntryPoseSnapshot>()
    private var baseReturnBlend: BaseReturnBlend? = null
    private var lastOverrideCoverage = 0f
    private var lastOverrideFullyAuthoredContribution = false
    private var lastOverrideAction: ActiveAnimationData? = null
    private var lastCompositeVisualOutput: NodeOutput? = null

    /**
     * Only non-additive entries with pose data and effective weight above 0.0001 count toward
     * coverage.
     */
    private fun resolveOverrideCoverage(entries: List<EntryInput>): Float {
        val overrideEntries = entries
            .asSequence()
            .filterNot { it.config.additive }
            .filter { it.effectiveWeight > 0.0001f && hasPoseData(it) }
            .toList()
        val regularCoverage = overrideEntries
            .maxOfOrNull { maximumEffectiveWeight(it) }
            ?: 0f
        val stableReplacementCoverage = liveReplacementGroups(overrideEntries)
            .values
            .maxOfOrNull { group -> group.sumOf { maximumEffectiveWeight(it).toDouble() }.toFloat().coerceAtMost(1f) }
            ?: 0f
        // Coverage is the larger of the strongest single override and the summed weight of any
        // live replacement group, capped at 1. Replacement members 0.4 and 0.5 give 0.9 even
        // though neither alone exceeds 0.5.
        return maxOf(regularCoverage, stableReplacementCoverage)
    }

}
