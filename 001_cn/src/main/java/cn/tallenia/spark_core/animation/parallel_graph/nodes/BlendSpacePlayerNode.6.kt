package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceSample
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.util.BlendSpaceSampleTimeSync
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import org.slf4j.LoggerFactory

// This file shows part of the class BlendSpacePlayerNode. This part keeps the proxy anim instance
// that mirrors the output sample in sync, and writes the sprint blend and sample trace logs.
// Members used here and declared in other parts of the class:
//   private fun isSprintRelatedBlendSpace(definition: BlendSpaceDefinition): Boolean
//   private fun activeInternalSyncSamples(): List<BlendSpaceSampleTimeSync.Sample>
//   private fun formatBlendTraceFloat(value: Float?): String
//   private fun selectOutputSyncSampleInstance(): WeightedSampleInstance?
//   private fun traceSprintBlendSyncLambda1(sampleNames: Map<Int, BlendSpaceSample>, node: BlendSpacePlayerNode, sample: BlendSpaceSampleTimeSync.Sample): CharSequence
//   private class InternalSampleState
//   class WeightedSampleInstance
class BlendSpacePlayerNode : NodeInstance() {
    private var blendSpaceDefinition: BlendSpaceDefinition? = null
    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    private var sampleByIndex: Map<Int, BlendSpaceSample>? = null
    private val internalAnimInstances = mutableMapOf<Int, AnimInstance>()
    private val internalSampleStates = mutableMapOf<Int, InternalSampleState>()
    private var outputSyncInstance: AnimInstance? = null
    private var outputSyncSourceSampleIndex: Int? = null
    private var lastInternalSampleSyncResult: BlendSpaceSampleTimeSync.AlignResult? = null
    private var lastSprintBlendSyncTraceKey: String? = null
    private val lastSprintSamplePlaybackTraceByKey = mutableMapOf<Int, String>()
    private var playSpeed: Float = 1.0f
    private var syncGroupName: String? = null
    private var syncMethod: AnimInstance.SyncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole: AnimInstance.SyncRole = AnimInstance.SyncRole.CAN_BE_LEADER
    private var overridePositionAsLeader: Boolean = false
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()

    /**
     * Every internal sample instance is unbound from its sync group by refreshing it with a null
     * binding.
     */
    private fun clearInternalSyncGroupBindings(context: GraphContext) {
        internalAnimInstances.values.forEach { inst ->
            context.refreshEffectiveSyncGroupBinding(inst, null)
        }
    }

    private fun refreshSyncMarkerNameRemap(context: GraphContext) {
        // Four parameter spellings are read, camelCase and snake_case for both sync and mirror
        // marker remaps, and merged into one map.
        syncMarkerNameRemap = parseSyncMarkerNameRemap(
            getParameter("syncMarkerRemap", context),
            getParameter("sync_marker_remap", context),
            getParameter("mirrorMarkerRemap", context),
            getParameter("mirror_marker_remap", context),
        )
    }

    private fun refreshOutputSyncInstance(
        context: GraphContext,
        animationDeltaTime: Float,
        nodeWeight: Float,
    ): AnimInstance? {
        // Without an effective binding, or without a sample to follow, the proxy is torn down and
        // null is returned, so no stale proxy stays in a sync group.
        val binding = resolveEffectiveSyncGroupBinding(syncGroupName, syncMethod, syncRole, overridePositionAsLeader, context)
            ?: run {
                clearOutputSyncInstance()
                return null
            }
        val primary = selectOutputSyncSampleInstance() ?: run {
            clearOutputSyncInstance()
            return null
        }
        val proxy = ensureOutputSyncInstance(context, primary)
        proxy.speed = primary.instance.speed
        proxy.loopOverride = primary.instance.loopOverride
        proxy.syncMarkerNameRemap = syncMarkerNameRemap
        proxy.maxLength = primary.instance.maxLength
        // Transition times are zeroed because the proxy only mirrors timing; blending in and out
        // is left to the sample instances.
        proxy.inTransitionTime = 0f
        proxy.outTransitionTime = 0f
        if (proxy.state == AnimState.IDLE) {
            proxy.start()
        }
        // Time is copied before the tick so the proxy starts from the primary sample's position
        // each frame instead of drifting on its own clock.
        proxy.time = primary.instance.time
        proxy.graphPlaybackWeight = nodeWeight
        val previousSelfDriving = proxy.selfDriving
        // physTick runs with selfDriving forced on so the proxy advances on its own for this tick,
        // then the previous flag is restored so the caller's setting is left as it was.
        proxy.selfDriving = true
        proxy.physTick(0f, animationDeltaTime)
        proxy.selfDriving = previousSelfDriving
        // The playback state is copied from the primary after physTick, so the proxy ends the tick
        // on the primary's sync state rather than on whatever physTick produced.
        proxy.copySyncPlaybackFrom(primary.instance)
        // graphPlaybackWeight is set again after physTick and copySyncPlaybackFrom in case either
        // changed it, so the proxy always leaves with the node weight.
        proxy.graphPlaybackWeight = nodeWeight
        context.refreshEffectiveSyncGroupBinding(proxy, binding)
        return proxy
    }

    private fun ensureOutputSyncInstance(context: GraphContext, primary: WeightedSampleInstance): AnimInstance {
        val existing = outputSyncInstance
        // The proxy is reused only while it mirrors the same sample index and the same animation;
        // a change of either builds a fresh instance so state never carries across animations.
        if (existing != null && outputSyncSourceSampleIndex == primary.sampleIndex && existing.animIndex == primary.instance.animIndex) {
            return existing
        }
        // The old proxy is detached from its sync group before a new one takes its place, so two
        // proxies never stay registered for one node.
        clearOutputSyncInstance()
        val proxy = AnimInstance(
            animatable = context.animatable,
            animIndex = primary.instance.animIndex,
        ).apply {
            speed = primary.instance.speed
            loopOverride = primary.instance.loopOverride
            syncMarkerNameRemap = this@BlendSpacePlayerNode.syncMarkerNameRemap
            // Weight stays zero so the proxy takes part in sync-group timing without adding to the
            // blended pose.
            weight = 0f
            selfDriving = true
            maxLength = primary.instance.maxLength
            // The member id is fixed per graph and node, so a rebuilt proxy keeps the same
            // identity in the sync group.
            syncMemberIdOverride = outputSyncMemberId()
            inTransitionTime = 0f
            outTransitionTime = 0f
        }
        outputSyncInstance = proxy
        outputSyncSourceSampleIndex = primary.sampleIndex
        return proxy
    }

    private fun clearOutputSyncInstance() {
        outputSyncInstance?.apply {
            graphPlaybackWeight = 0f
            onRefresh = null
            onTimeAssigned = null
            syncMemberIdOverride = null
            syncMarkerNameRemap = emptyMap()
            // Unregistering comes before the sync fields are reset, while the instance still
            // carries its group settings.
            holder.animController.unregisterExternalSyncGroupInstance(this)
            syncGroupName = null
            syncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC
            syncRole = AnimInstance.SyncRole.CAN_BE_LEADER
            overridePositionWhenJoiningSyncGroupAsLeader = false
        }
        outputSyncInstance = null
        outputSyncSourceSampleIndex = null
    }

    /**
     * The id joins the graph definition id and node definition id, e.g. "blendspace:g1:n2".
     */
    private fun outputSyncMemberId(): String =
        "blendspace:${graphInstance.definition.id}:${definition.id}"

    private fun alignInternalSamplesAfterTick(isTeleporting: Boolean, preferredLeaderSampleIndex: Int? = null) {
        // A teleport resets every sample's time tracking and root motion and skips alignment, so
        // the next tick starts fresh instead of lining up to times before the jump.
        if (isTeleporting) {
            lastInternalSampleSyncResult = null
            internalSampleStates.values.forEach {
                it.prevAnimTime = 0f
                it.hasInitializedTime = false
                it.lastRootMotion = RootMotionData.ZERO
            }
            return
        }

        val samples = activeInternalSyncSamples()
        // With no active samples there is nothing to align, and the last result is cleared so
        // traces do not report an old leader.
        if (samples.isEmpty()) {
            lastInternalSampleSyncResult = null
            return
        }

        val result = BlendSpaceSampleTimeSync.alignTimes(
            samples = samples,
            preferredLeaderSampleIndex = preferredLeaderSampleIndex,
        )
        lastInternalSampleSyncResult = result
        // Only samples named in the result get a new time; a null result leaves every instance
        // time as it is.
        result?.newTimes?.forEach { (sampleIndex, time) ->
            internalAnimInstances[sampleIndex]?.time = time
        }
        traceSprintBlendSync(result, samples)
    }

    private fun traceSprintBlendSync(
        result: BlendSpaceSampleTimeSync.AlignResult?,
        samples: List<BlendSpaceSampleTimeSync.Sample>,
    ) {
        // Trace work is skipped unless both the diagnostic switch and info logging are on, so the
        // key building costs nothing in normal play.
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val def = blendSpaceDefinition ?: return
        val sampleNames = sampleByIndex ?: emptyMap()
        // Sprint relation is decided by a case-insensitive "sprint" in the blend space id or in
        // any sample's animation name.
        val sprintRelated = def.id.contains("sprint", ignoreCase = true) ||
            sampleNames.values.any { it.animation.contains("sprint", ignoreCase = true) }
        if (!sprintRelated) return
        val output = selectOutputSyncSampleInstance()
        val activeSummary = samples.joinToString(",") { traceSprintBlendSyncLambda1(sampleNames, this, it) }
        val key = listOf(
            result?.syncMode,
            result?.leaderId,
            output?.sampleIndex,
            formatBlendTraceFloat(smoothedX),
            formatBlendTraceFloat(smoothedY),
            activeSummary,
        ).joinToString("|")
        // A line is logged only when the key changes, so repeated identical frames do not flood
        // the log.
        if (lastSprintBlendSyncTraceKey == key) return
        lastSprintBlendSyncTraceKey = key
        logger.info(
            "[SprintBlendSyncTrace] node={} blendSpace={} syncGroup={} method={} role={} mode={} leader={} output={} x={} y={} active={}",
            definition.id,
            def.id,
            syncGroupName.orEmpty(),
            syncMethod,
            syncRole,
            result?.syncMode ?: "NONE",
            result?.leaderId,
            output?.sampleIndex,
            formatBlendTraceFloat(smoothedX),
            formatBlendTraceFloat(smoothedY),
            activeSummary,
        )
    }

    private fun traceSprintSamplePlayback(
        sampleIndex: Int,
        instance: AnimInstance,
        beforeState: AnimState,
        beforeTimeTicks: Float,
        sampleWeight: Float,
        nodeWeight: Float,
        effectiveSpeed: Float,
        animationDeltaTime: Float,
    ) {
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val def = blendSpaceDefinition ?: return
        if (!isSprintRelatedBlendSpace(def)) return
        val animationName = sampleByIndex?.get(sampleIndex)?.animation ?: "sample$sampleIndex"
        val afterTimeTicks = instance.typedTime
        val deltaTicks = afterTimeTicks - beforeTimeTicks
        // A sample counts as stuck when it has weight, the node has weight, speed and delta time
        // are positive, yet time moved less than 1e-4 ticks.
        val stuck = sampleWeight > 0.001f &&
            nodeWeight > 0.001f &&
            effectiveSpeed > 0f &&
            animationDeltaTime > 0f &&
            kotlin.math.abs(deltaTicks) < 1.0E-4f
        val key = listOf(
            animationName,
            beforeState,
            instance.state,
            formatBlendTraceFloat(sampleWeight),
            formatBlendTraceFloat(nodeWeight),
            formatBlendTraceFloat(beforeTimeTicks),
            formatBlendTraceFloat(afterTimeTicks),
            formatBlendTraceFloat(deltaTicks),
            formatBlendTraceFloat(effectiveSpeed),
            formatBlendTraceFloat(animationDeltaTime),
            formatBlendTraceFloat(instance.maxLength),
            instance.effectiveLoop,
            stuck,
        ).joinToString("|")
        // Keys are stored per sample, so one sample's change does not stop another's trace.
        if (lastSprintSamplePlaybackTraceByKey[sampleIndex] == key) return
        lastSprintSamplePlaybackTraceByKey[sampleIndex] = key
        logger.info(
            "[SprintSamplePlaybackTrace] node={} blendSpace={} sample={} animation={} " +
                "beforeState={} afterState={} weight={} nodeWeight={} beforeTime={} afterTime={} timeDelta={} " +
                "length={} loop={} playSpeed={} effectiveSpeed={} deltaTime={} stuck={}",
            definition.id,
            def.id,
            sampleIndex,
            animationName,
            beforeState,
            instance.state,
            formatBlendTraceFloat(sampleWeight),
            formatBlendTraceFloat(nodeWeight),
            formatBlendTraceFloat(beforeTimeTicks),
            formatBlendTraceFloat(afterTimeTicks),
            formatBlendTraceFloat(deltaTicks),
            formatBlendTraceFloat(instance.maxLength),
            instance.effectiveLoop,
            formatBlendTraceFloat(playSpeed),
            formatBlendTraceFloat(effectiveSpeed),
            formatBlendTraceFloat(animationDeltaTime),
            stuck,
        )
    }

    private fun traceSprintSampleEvaluate(
        sampleIndex: Int,
        instance: AnimInstance,
        phase: String,
        poseBoneCount: Int,
    ) {
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val def = blendSpaceDefinition ?: return
        if (!isSprintRelatedBlendSpace(def)) return
        val animationName = sampleByIndex?.get(sampleIndex)?.animation ?: "sample$sampleIndex"
        val key = listOf(
            phase,
            animationName,
            instance.state,
            formatBlendTraceFloat(instance.currentWeight),
            formatBlendTraceFloat(instance.typedTime),
            formatBlendTraceFloat(instance.maxLength),
            poseBoneCount,
        ).joinToString("|")
        // Sample playback traces use keys 0 and up, so evaluate traces use -sampleIndex - 1 to
        // share the map without collision: sample 0 maps to -1, sample 3 to -4.
        val traceKey = -sampleIndex - 1
        if (lastSprintSamplePlaybackTraceByKey[traceKey] == key) return
        lastSprintSamplePlaybackTraceByKey[traceKey] = key
        logger.info(
            "[SprintSampleEvaluateTrace] node={} blendSpace={} sample={} animation={} phase={} " +
                "state={} weight={} time={} length={} poseBones={}",
            definition.id,
            def.id,
            sampleIndex,
            animationName,
            phase,
            instance.state,
            formatBlendTraceFloat(instance.currentWeight),
            formatBlendTraceFloat(instance.typedTime),
            formatBlendTraceFloat(instance.maxLength),
            poseBoneCount,
        )
    }


    companion object {
        private val logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
    }
}
