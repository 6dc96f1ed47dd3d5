package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchContext
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchSource
import cn.tallenia.spark_core.animation.anim.AnimNotifyPlayerSnapshot
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceNotifyTriggerMode
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceSample
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphUpdateMode
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Blend space player node: reads and smooths the blend inputs, drives the sample animations,
 * and publishes notify snapshots for them.
 */
class BlendSpacePlayerNode : NodeInstance() {

    private var blendSpaceDefinition: BlendSpaceDefinition? = null

    // 速度与平滑状态
    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    private var smoothedWeights: FloatArray? = null
    private var lastLocomotionChainTraceNanos = 0L

    // 子动画缓存（按需初始化）
    private var sampleByIndex: Map<Int, BlendSpaceSample>? = null
    private val internalAnimInstances = mutableMapOf<Int, AnimInstance>()

    // 播放状态
    private var playSpeed = 1f
    private var loopEnabled = true
    private var completedOneShotPlayback = false
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()
    private var resetSmoothingOnNextActiveUpdate = true

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val graphContext = context.graphContext ?: return
        val definition = blendSpaceDefinition ?: return

        refreshPlaybackParameters(graphContext)
        clearInternalSyncGroupBindings(graphContext)

        if (!isActive()) {
            resetBlendSpaceLifecycle()
            resetBlendSpaceSmoothing()
            clearOutputSyncInstance()
            val effectiveSpeed = 0f
            publishBlendSpaceNotifySnapshots(
                updateContext = context,
                graphContext = graphContext,
                definition = definition,
                effectiveSpeed = effectiveSpeed,
                notifyTriggerWeightThreshold = resolveNotifyTriggerWeightThreshold(graphContext, definition),
                notifyTriggerMode = resolveNotifyTriggerMode(graphContext, definition),
                forceInactive = true,
                syncOwnerInstance = null
            )
            clearInternalInstanceWeights()
            return
        }
        // The inactive cleanup above runs in every update mode. In REUSE mode an active node keeps
        // last frame's sample state and publishes nothing new.
        if (context.updateMode == GraphUpdateMode.REUSE) return

        // 获取输入参数（支持 2D）
        val preview = getClientBlendSpacePreview(definition.id)
        val previewTarget = graphContext.animatable.animatable
        val previewEntityId = (previewTarget as? Entity)?.id
        // The client preview only replaces the graph parameters when it targets the same entity
        // that this graph is animating. For a non-entity target, previewEntityId is null, so the
        // parameters are always used.
        val canUsePreview = preview != null && previewEntityId != null && preview.entityId == previewEntityId

        val rawX = if (canUsePreview) preview.x else getFloatParameter("x", 0f, graphContext)
        val rawY = if (definition.is2D()) {
            if (canUsePreview) preview.y else getFloatParameter("y", 0f, graphContext)
        } else {
            0f
        }
        val x = definition.axisX.normalizeInput(rawX)
        val y = definition.axisY?.normalizeInput(rawY) ?: 0f

        // 平滑速度
        var targetWeights: FloatArray
        // After the node has been inactive, the smoothed inputs and weights jump straight to the
        // current target. Otherwise the first active frame would blend from values left over from
        // the last activation.
        if (resetSmoothingOnNextActiveUpdate) {
            // 优化混合系统中重新激活时，避免从旧值插值到新值
            smoothedX = x
            smoothedY = if (definition.is2D()) y else 0f
            targetWeights = computeWeights(smoothedX!!, smoothedY!!)
            smoothedWeights = targetWeights.copyOf()
            resetSmoothingOnNextActiveUpdate = false
        } else {
            smoothedX = smoothParameter(context, smoothedX, x, definition.inputSmoothTime, definition.axisX)
            // On a 1D blend space, Y stays at 0, so computeWeights always receives a non-null Y.
            smoothedY = if (definition.is2D()) smoothParameter(context, smoothedY, y, definition.inputSmoothTime, definition.axisY) else 0f
            targetWeights = computeWeights(smoothedX!!, smoothedY!!)
            smoothedWeights = smoothWeights(context, targetWeights, definition.effectiveTargetWeightInterpolationSpeedPerSec)
        }
        if (
            definition.id.startsWith("player_move") &&
            SparkRuntimeDiagnostics.playerInputTraceEnabled() &&
            logger.isInfoEnabled
        ) {
            val nowNanos = System.nanoTime()
            // The trace is throttled to at most one line per 250 ms, which is 250,000,000 ns.
            if (nowNanos - lastLocomotionChainTraceNanos >= 250_000_000L) {
                lastLocomotionChainTraceNanos = nowNanos
                val currentWeights = smoothedWeights ?: FloatArray(0)
                val activeSamples = currentWeights.indices
                    .asSequence()
                    .filter { index -> currentWeights[index] > 0f }
                    .sortedByDescending { index -> currentWeights[index] }
                    .take(4)
                    .joinToString(",") { index ->
                        "${definition.samples.getOrNull(index)?.animation ?: "sample$index"}=${currentWeights[index]}"
                    }
                    .ifBlank { "none" }
                logger.info(
                    "[LocomotionChainTrace] stage=blend_space graph={} node={} blendSpace={} rawX={} rawY={} normalizedX={} normalizedY={} smoothedX={} smoothedY={} samples={}",
                    graphContext.graphDefinition.id,
                    this.definition.id,
                    definition.id,
                    rawX,
                    rawY,
                    x,
                    y,
                    smoothedX,
                    smoothedY,
                    activeSamples
                )
            }
        }

        val overallSpeed = graphContext.animController.getOverallSpeed()
        val stateMachinePlayRate = resolveStateMachinePlayRate(context, graphContext)
        // The controller's overall speed and the state machine play rate are multiplied. For
        // example, 1.0 × 0.5 gives 0.5, and a missing play rate leaves the overall speed
        // unchanged.
        val effectiveSpeed = overallSpeed * stateMachinePlayRate
        val notifyTriggerWeightThreshold = resolveNotifyTriggerWeightThreshold(graphContext, definition)
        val notifyTriggerMode = resolveNotifyTriggerMode(graphContext, definition)

        // The node weight is clamped to the range 0..1, so an overshooting blend cannot amplify
        // sample weights.
        val nodeWeight = weight.coerceIn(0f, 1f)
        val effectiveWeights = smoothedWeights
        // With a forced update at near-zero weight, and no playback restart or release, the
        // samples are muted and not ticked. Completion, lifecycle weight and timing are still
        // refreshed so downstream state stays consistent.
        if (nodeWeight <= 0.001f && context.forceUpdate && !context.playbackRestart && !context.playbackRelease) {
            internalAnimInstances.values.forEach { animInstance ->
                animInstance.setGraphPlaybackWeight(0f)
            }
            clearOutputSyncInstance()
            updateBlendSpaceCompletion(effectiveWeights)
            updateBlendSpaceLifecycleWeight(context)
            syncZeroWeightSampleTimes()
            publishClipTiming(0f)
            return
        }

        // 更新所有子动画（root motion 随后单独更新）
        internalAnimInstances.forEach { (sampleIndex, animInstance) ->
            if (animInstance.state == AnimState.IDLE && !completedOneShotPlayback) {
                animInstance.start()
            }
            val previousTime = animInstance.typedTime
            val previousState = animInstance.state
            animInstance.setSpeed(playSpeed)
            animInstance.setLoopOverride(if (loopEnabled) Loop.TRUE else Loop.ONCE)
            animInstance.setSyncMarkerNameRemap(syncMarkerNameRemap)
            // A sample index with no smoothed weight, or a weight outside the array, is treated as
            // weight 0. The final playback weight is the sample weight times the node weight, so
            // 0.6 × 0.5 gives 0.3.
            val sampleWeight = effectiveWeights?.getOrNull(sampleIndex)?.coerceIn(0f, 1f) ?: 0f
            animInstance.setGraphPlaybackWeight(sampleWeight * nodeWeight)

            val previousSelfDriving = animInstance.selfDriving
            // The graph owns this sample's time, so self-driving is switched off only for this
            // physTick call and then restored. Restoring it means any other code that advances the
            // instance sees its flag unchanged.
            animInstance.selfDriving = false
            animInstance.physTick(effectiveSpeed, context.animationDeltaTime)
            animInstance.selfDriving = previousSelfDriving
            traceSprintSamplePlayback(
                sampleIndex = sampleIndex,
                instance = animInstance,
                beforeState = previousState,
                beforeTime = previousTime,
                sampleWeight = sampleWeight,
                nodeWeight = nodeWeight,
                effectiveSpeed = effectiveSpeed,
                animationDeltaTime = context.animationDeltaTime
            )
        }
        updateBlendSpaceCompletion(effectiveWeights)
        updateBlendSpaceLifecycleWeight(context)
        alignInternalSamplesAfterTick(context.isTeleporting)
        val outputSyncInstance = refreshOutputSyncInstance(
            context = graphContext,
            animationDeltaTime = context.animationDeltaTime,
            nodeWeight = nodeWeight
        )
        // 在排队 notify 激活之前发布快照
        publishBlendSpaceNotifySnapshots(
            updateContext = context,
            graphContext = graphContext,
            definition = definition,
            effectiveSpeed = effectiveSpeed,
            notifyTriggerWeightThreshold = notifyTriggerWeightThreshold,
            notifyTriggerMode = notifyTriggerMode,
            forceInactive = false,
            syncOwnerInstance = outputSyncInstance
        )
        internalAnimInstances.forEach { (sampleIndex, animInstance) ->
            updateInternalSampleRootMotion(sampleIndex, animInstance, graphContext)
        }
        // 与 publishBlendSpaceNotifySnapshots 共用同一选择函数
        val sampleIndicesToActivate: Iterable<Int> = selectBlendSpaceNotifySampleIndices(
            smoothedWeights,
            internalAnimInstances.keys,
            notifyTriggerMode,
            notifyTriggerWeightThreshold
        )
        sampleIndicesToActivate.forEach { sampleIndex ->
            val animInstance = internalAnimInstances[sampleIndex] ?: return@forEach
            val sampleName = (sampleByIndex?.get(sampleIndex)?.animation ?: "").ifBlank { "sample$sampleIndex" }
            // The tick is deferred through the controller rather than run here. The closure
            // captures this frame's threshold and sample name, and reads currentWeight when it
            // runs.
            val notifyTick = {
                animInstance.tick(
                    context.notifyContext,
                    AnimNotifyDispatchContext(
                        dispatchSource = AnimNotifyDispatchSource.QUEUED_BLENDSPACE,
                        blendWeight = animInstance.currentWeight,
                        notifyTriggerWeightThreshold = notifyTriggerWeightThreshold,
                        parentTag = sampleName,
                        fromSyncGroup = false
                    )
                )
            }
            graphContext.animController.deferGraphNotifyTick(notifyTick)
        }
        // Zero-weight sample times are realigned after a forced update, so a muted node resumes in
        // step with the others.
        if (context.forceUpdate && nodeWeight <= 0.001f) {
            syncZeroWeightSampleTimes()
        }

        // Clip timing reflects the effective speed only on a full active update. The muted
        // early-return path publishes 0 instead.
        publishClipTiming(effectiveSpeed)
    }

    private fun publishBlendSpaceNotifySnapshots(
        updateContext: UpdateContext,
        graphContext: GraphContext,
        definition: BlendSpaceDefinition,
        effectiveSpeed: Float,
        notifyTriggerWeightThreshold: Float,
        notifyTriggerMode: BlendSpaceNotifyTriggerMode,
        forceInactive: Boolean,
        syncOwnerInstance: AnimInstance?
    ) {
        val level = graphContext.animatable.animLevel ?: return
        // Notify snapshots are only published on the server side. On the client, or with no level,
        // nothing is published.
        if (level.isClientSide) return
        val samples = sampleByIndex ?: return
        // When the node is inactive, every cached sample gets a snapshot, not just those above the
        // notify threshold. Each one is published with weight 0 and active = false, so no sample
        // is left looking as if it were playing.
        val sampleIndices = if (forceInactive) {
            internalAnimInstances.keys
        } else {
            selectBlendSpaceNotifySampleIndices(
                smoothedWeights,
                internalAnimInstances.keys,
                notifyTriggerMode,
                notifyTriggerWeightThreshold
            )
        }
        sampleIndices.forEach { sampleIndex ->
            val animInstance = internalAnimInstances[sampleIndex] ?: return@forEach
            val sample = samples[sampleIndex]
            val sampleName = sample?.animation?.ifBlank { "sample$sampleIndex" } ?: "sample$sampleIndex"
            val rawSpeed = animInstance.speed * effectiveSpeed
            // A negative, NaN or infinite product becomes 0, which also forces the snapshot's
            // active flag to false. For example, a sample speed of -1 times 2 gives -2, which is
            // published as 0.
            val negotiatedSpeed = if (rawSpeed.isFinite() && rawSpeed >= 0f) rawSpeed else 0f
            val notifyOwnerInstance = syncOwnerInstance ?: animInstance
            val sampleGeneratesNotifies = graphContext.animController.shouldGenerateSyncGroupNotifies(notifyOwnerInstance)
            AnimNotifyPlayerSnapshot(
                snapshotId = "${graphInstance.definition.id}:${definition.id}:${this.definition.id}:$sampleIndex",
                dispatchSource = AnimNotifyDispatchSource.QUEUED_BLENDSPACE,
                animIndex = animInstance.animIndex,
                duration = animInstance.maxLength,
                loop = animInstance.effectiveLoop,
                playing = null,
                time = animInstance.time,
                tickTime = animInstance.typedTime,
                speed = negotiatedSpeed,
                currentWeight = if (!forceInactive) animInstance.currentWeight.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f else 0f,
                notifyTriggerWeightThreshold = notifyTriggerWeightThreshold,
                parentTag = sampleName,
                stableParentTag = this.definition.id,
                active = !forceInactive && negotiatedSpeed > 0f,
                registeredNotifiesByEventId = animInstance.registeredNotifiesSnapshot(),
                notifyContext = updateContext.notifyContext,
                clientGameTime = level.gameTime,
                sourceInstance = animInstance,
                syncOwnerInstance = syncOwnerInstance,
                generatesNotifies = sampleGeneratesNotifies
            ).also(graphContext.animController::publishServerAnimNotifyPlayer)
        }
    }

    private fun resolveStateMachinePlayRate(context: UpdateContext, graphContext: GraphContext): Float {
        if (context.updateMode == GraphUpdateMode.REUSE) return 0f
        // A missing or blank state machine id means a play rate of 1. Otherwise the id-scoped
        // parameter wins over the shared "stateMachine.playRate", and 1 is the final fallback.
        val stateMachineId = context.notifyContext?.stateMachineId?.takeIf { it.isNotBlank() } ?: return 1f
        val scoped = "stateMachine.playRate.$stateMachineId"
        return readPlayRate(graphContext.getGraphParameter(scoped))
            ?: readPlayRate(graphContext.getGraphParameter("stateMachine.playRate"))
            ?: 1f
    }

    private fun resolveNotifyTriggerWeightThreshold(
        context: GraphContext,
        definition: BlendSpaceDefinition
    ): Float {
        // 节点参数 notifyTriggerWeightThreshold 优先，其次 notify_trigger_weight_threshold，
        // 最后回退到 BlendSpace 定义的 triggerWeightThreshold；非有限或负值时使用 0.001。
        val emitterOverride = getFloatParameter("notifyTriggerWeightThreshold", Float.NaN, context)
            .takeIf { it.isFinite() }
        val surface = emitterOverride
            ?: getFloatParameter("notify_trigger_weight_threshold", Float.NaN, context)
                .takeIf { it.isFinite() }
        // The definition threshold is used only when neither node parameter is finite. A NaN or
        // negative result becomes 0.001, so -0.5 gives 0.001 while 0 stays 0.
        return (surface ?: definition.triggerWeightThreshold)
            .takeIf { it.isFinite() && it >= 0f } ?: 0.001f
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
    }

}
