package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchContext
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchSource
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationWarmupDiagnostics
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A graph node that plays one named animation instance. Playback can be normal or pinned to a
 * fixed sample time.
 */
open class ClipNode(
    context: NodeContext,
    graphInstance: cn.tallenia.spark_core.animation.parallel_graph.instance.GraphInstance,
) : NodeInstance(context, graphInstance) {

    private var animInstance: AnimInstance? = null
    private var prevAnimTime = 0.0f
    private var hasInitializedTime = false
    private var animationName: String = ""
    private var playSpeed = 1.0f
    private var loopEnabled = true
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    private var clipTag: String? = null
    private var fixedSampleActive = false
    private var teleportToExplicitTime = true
    private var fixedSampleReinitializationBehavior: FixedSampleReinitializationBehavior =
        FixedSampleReinitializationBehavior.EXPLICIT_TIME
    private var fixedSampleStartPosition = 0.0f
    private var fixedSampleAdvancesTime = false
    /**
     * This token is attached to every notify dispatch from this clip.
     */
    private var lastHandledAnimationRequestToken: String? = null
    private var completedOneShotPlayback = false
    private var playbackElapsed = 0.0f
    private var playbackInterrupted = false

    // Per-tick clip update: resolves the instance, sync binding, playback parameters, fixed sampling,
    // weight, time advance and notify dispatch, timing each stage for stall diagnostics.
    override fun onUpdate(context: UpdateContext) {
        val updateStartNs = System.nanoTime()
        super.onUpdate(context)
        PlayerAnimationStallDiagnostics.recordSlowGraphContext(
            context.graphContext,
            graphInstance.definition.id,
            "clip.superUpdate",
            updateStartNs
        ) { clipUpdateTraceDetail(context, stage = "super") }

        val graphContext = context.graphContext
        // A listen-only update is a forced tick with near-zero graph weight and no restart or
        // release. The node is ticked only to keep its status and bindings current. It must never
        // start, advance or weigh the clip.
        val listenOnlyUpdate = context.forceUpdate && context.weight <= 0.0001f && !context.playbackRestart && !context.playbackRelease
        // Without an animation name the clip is muted and its current-clip parameters are cleared
        // where they match this node.
        if (animationName.isBlank()) {
            val instance = animInstance
            publishClipStatus(instance, active = false, maxLength = Float.MAX_VALUE, playRate = 0.0f)
            if (instance != null) {
                instance.graphPlaybackWeight = 0.0f
            }
            if (graphContext != null) {
                clearCurrentClipParametersIfMatches(graphContext)
            }
            return
        }
        // Warmup preload must not create an instance on its own.
        if (context.warmupPreload && animInstance == null) {
            publishClipStatus(null, active = false, maxLength = Float.MAX_VALUE, playRate = 0.0f)
            return
        }
        // A listen-only tick on a node whose own weight is also near zero returns before
        // ensureAnimInstance, so this path never creates an instance.
        if (listenOnlyUpdate && weight <= 0.0001f) {
            val instance = animInstance
            publishClipStatus(
                instance,
                active = false,
                maxLength = instance?.maxLength?.takeIf { it > 0.0f },
                playRate = 0.0f
            )
            if (instance != null) {
                instance.graphPlaybackWeight = 0.0f
            }
            return
        }
        // A silent node with no restart or release still publishes a snapshot with contributing =
        // false. Notify consumers then see the clip drop out instead of keeping its last
        // contributing state.
        if (weight <= 0.0001f && !context.playbackRestart && !context.playbackRelease) {
            val instance = animInstance
            publishClipStatus(
                instance,
                active = false,
                maxLength = instance?.maxLength?.takeIf { it > 0.0f },
                playRate = 0.0f
            )
            if (instance != null) {
                instance.graphPlaybackWeight = 0.0f
            }
            if (graphContext != null && instance != null) {
                publishServerNotifySnapshot(context, graphContext, instance, playRate = 0.0f, contributing = false)
            }
            return
        }
        val ensureStartNs = System.nanoTime()
        // Only an active node resolves or creates its instance and may start it from idle. An
        // inactive node reuses whatever instance it already holds. startIfIdle is skipped on
        // listen-only and release ticks.
        val instance = try {
            if (isActive) {
                graphContext?.let { graph ->
                    ensureAnimInstance(graph)?.also { currentInstance ->
                        refreshTransitionParameters(graph, currentInstance)
                        if (!listenOnlyUpdate && !context.playbackRelease) {
                            val startIfIdleStartNs = System.nanoTime()
                            try {
                                startIfIdle(currentInstance)
                            } finally {
                                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                                    graph,
                                    graphInstance.definition.id,
                                    "clip.startIfIdle",
                                    startIfIdleStartNs
                                ) { clipUpdateTraceDetail(context, currentInstance, "startIfIdle") }
                            }
                        }
                    }
                }
            } else {
                animInstance
            }
        } finally {
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                graphContext,
                graphInstance.definition.id,
                "clip.ensureInstance",
                ensureStartNs
            ) { clipUpdateTraceDetail(context, stage = "ensureInstance") }
        }

        val target = instance
        // There is no instance when the node holds none while inactive, when there is no graph
        // context, or when ensureAnimInstance yields null.
        if (target == null) {
            publishClipStatus(null, active = false, maxLength = Float.MAX_VALUE, playRate = 0.0f)
            return
        }
        if (graphContext != null) {
            val syncBindingStartNs = System.nanoTime()
            try {
                refreshSyncMarkerNameRemap(graphContext)
                refreshSyncGroupBinding(graphContext, target)
            } finally {
                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                    graphContext,
                    graphInstance.definition.id,
                    "clip.refreshSyncBinding",
                    syncBindingStartNs
                ) { clipUpdateTraceDetail(context, target, "syncBinding") }
            }
        }

        // Listen-only returns after the sync binding refresh, so the binding stays current while
        // playback stays frozen.
        if (listenOnlyUpdate) {
            publishClipStatus(
                target,
                active = false,
                maxLength = target.maxLength.takeIf { it > 0.0f },
                playRate = 0.0f
            )
            target.graphPlaybackWeight = 0.0f
            return
        }

        // An inactive node publishes a non-contributing snapshot, like the zero-weight path.
        if (!isActive) {
            publishClipStatus(
                target,
                active = false,
                maxLength = target.maxLength.takeIf { it > 0.0f },
                playRate = 0.0f
            )
            target.graphPlaybackWeight = 0.0f
            if (graphContext != null) {
                publishServerNotifySnapshot(context, graphContext, target, playRate = 0.0f, contributing = false)
            }
            return
        }

        // With no graph context the controller speed is 1.0.
        val controllerSpeed = graphContext?.animController?.overallSpeed ?: 1.0f
        if (graphContext != null) {
            val refreshParamsStartNs = System.nanoTime()
            try {
                refreshTransitionParameters(graphContext, target)
                handleAnimationRequest(graphContext, target)
                // "playSpeed" wins when finite. Its NaN default lets a missing value fall through
                // to "play_speed", which defaults to the current speed. A negative or non-finite
                // result becomes 1.0, so -2 gives 1.0. target.speed is written only when the value
                // changes.
                val nextPlaySpeed = (getFloatParameter("playSpeed", Float.NaN, graphContext).takeIf { it.isFinite() }
                    ?: getFloatParameter("play_speed", playSpeed, graphContext))
                    .takeIf { it.isFinite() && it >= 0.0f }
                    ?: 1.0f
                if (nextPlaySpeed != playSpeed) {
                    playSpeed = nextPlaySpeed
                    target.speed = nextPlaySpeed
                }
                val controlledPlaybackMode = resolvePlaybackMode(graphContext, playbackMode)
                // A new playback mode restarts one-shot bookkeeping. Completion, elapsed time and
                // interruption are cleared so the old mode's state cannot end the new one.
                if (controlledPlaybackMode != playbackMode) {
                    playbackMode = controlledPlaybackMode
                    loopEnabled = playbackMode == ClipPlaybackMode.LOOP
                    target.loopOverride = loopForPlaybackMode(playbackMode)
                    completedOneShotPlayback = false
                    playbackElapsed = 0.0f
                    playbackInterrupted = false
                }
                refreshExplicitFrameParameters(graphContext)
                // Either spelling set to false turns teleporting off. Both must be true for it to
                // stay on.
                teleportToExplicitTime = getBoolParameter("teleportToExplicitTime", teleportToExplicitTime, graphContext)
                    && getBoolParameter("teleport_to_explicit_time", teleportToExplicitTime, graphContext)
                fixedSampleReinitializationBehavior = resolveFixedSampleReinitializationBehavior(graphContext, fixedSampleReinitializationBehavior)
                fixedSampleStartPosition = resolveFixedSampleStartPosition(graphContext, fixedSampleStartPosition)
                refreshSyncMarkerNameRemap(graphContext)
            } finally {
                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                    graphContext,
                    graphInstance.definition.id,
                    "clip.refreshParams",
                    refreshParamsStartNs
                ) { clipUpdateTraceDetail(context, target, "refreshParams") }
            }
        }

        val fixedSampleStartNs = System.nanoTime()
        val fixedSampleTime = graphContext?.let { resolveFixedSampleTime(target, it) }
        fixedSampleActive = fixedSampleTime != null
        PlayerAnimationStallDiagnostics.recordSlowGraphContext(
            graphContext,
            graphInstance.definition.id,
            "clip.resolveFixedSample",
            fixedSampleStartNs
        ) { clipUpdateTraceDetail(context, target, "fixedSample") }
        val fixedSampleParticipatesInSync = fixedSampleActive && shouldFixedSampleParticipateInSync(target)
        // A fixed sample that syncs, or that may not teleport, moves from the previous sample
        // time. That move feeds the tick range and notifies. Otherwise the clip jumps to the
        // sample time without moving.
        this.fixedSampleAdvancesTime = fixedSampleActive && (fixedSampleParticipatesInSync || !teleportToExplicitTime)
        if (context.playbackRelease) {
            requestGraphPlaybackRelease(target, context)
        }
        // Branch order sets priority. A fixed sample outside sync mutes the clip before the
        // one-shot and release checks run. Release keeps the larger of node and instance weight,
        // clamped to 0..1. A zero or NaN release weight falls back to 1.0 so the releasing clip
        // stays visible. Ordinary node weight falls back to 0.0. For example, weight 0.3 with
        // instance weight 0.8 on release gives 0.8.
        val graphPlaybackWeightReason = when {
            fixedSampleActive && !fixedSampleParticipatesInSync -> "fixed_sample_no_sync"
            isCompletedIdleOneShot(target) -> "completed_idle_once"
            context.playbackRelease && target.state != AnimState.IDLE ->
                "playback_release"
            else -> "node_weight"
        }
        val graphPlaybackWeight = when (graphPlaybackWeightReason) {
            "fixed_sample_no_sync" -> 0.0f
            "completed_idle_once" -> 0.0f
            "playback_release" -> max(weight, target.weight).takeIf { it.isFinite() && it > 0.0f }?.coerceIn(0.0f, 1.0f) ?: 1.0f
            else -> weight.takeIf { it.isFinite() && it > 0.0f }?.coerceIn(0.0f, 1.0f) ?: 0.0f
        }
        // The weights are captured before assignment so the trace can show the change.
        val previousGraphWeight = target.weight
        val previousCurrentWeight = target.currentWeight
        target.graphPlaybackWeight = graphPlaybackWeight
        traceClipWeightDecision(
            graphContext = graphContext,
            context = context,
            instance = target,
            reason = graphPlaybackWeightReason,
            graphPlaybackWeight = graphPlaybackWeight,
            previousGraphWeight = previousGraphWeight,
            previousCurrentWeight = previousCurrentWeight,
            fixedSampleParticipatesInSync = fixedSampleParticipatesInSync
        )
        var currentClipTimeForParameters: Float? = null

        clipTag?.let { tag ->
            val timingParamStartNs = System.nanoTime()
            val currentClipTime = fixedSampleTime ?: target.typedTime
            // The remaining time is clamped at zero. With maxLength 2.0 and time 1.5 it is 0.5,
            // and overshooting past the end gives 0.0. A fixed sample uses its sampled time
            // instead of typedTime. The value stored for parameters is this remaining time, not
            // the elapsed time.
            val currentTimeRemaining = (target.maxLength - currentClipTime).coerceAtLeast(0.0f)
            currentClipTimeForParameters = currentTimeRemaining
            val timingParamKey = "clip.$tag.timeRemaining"
            try {
                // A failed parameter write is logged and does not abort the clip update.
                graphInstance.setParameter(timingParamKey, currentTimeRemaining)
            } catch (e: Exception) {
                logger.warn("ClipNode ${definition.id}: 写入图参数 $timingParamKey 失败", e)
            } finally {
                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                    graphContext,
                    graphInstance.definition.id,
                    "clip.writeTimingParam",
                    timingParamStartNs
                ) { clipUpdateTraceDetail(context, target, "timeRemaining") }
            }
        }

        val stateMachinePlayRate = resolveStateMachinePlayRate(context, graphContext)
        // A fixed sample runs physTick at speed 0, so only setTime moves the clip.
        val effectiveSpeed = if (fixedSampleActive) 0.0f else controllerSpeed * stateMachinePlayRate
        var currentClipPlayRateForParameters: Float? = null
        clipTag?.let { tag ->
            val playRateKey = "clip.$tag.playRate"
            // This rate is published as a parameter and falls back to 1.0 when invalid. The tick
            // rate below falls back to 0.0 instead. With speed 1.5, controller 1.0 and state
            // machine rate 0.5, both give 0.75.
            val currentClipPlayRate = (target.speed * effectiveSpeed).takeIf { it.isFinite() && it >= 0.0f } ?: 1.0f
            currentClipPlayRateForParameters = currentClipPlayRate
            try {
                graphInstance.setParameter(playRateKey, currentClipPlayRate)
            } catch (e: Exception) {
                logger.debug("ClipNode ${definition.id}: 写入图参数 $playRateKey 失败", e)
            }
        }
        val authoredTickPlayRate = (target.speed * effectiveSpeed)
            .takeIf { it.isFinite() && it >= 0.0f }
            ?: 0.0f
        // Elapsed time grows only while the clip really advances and is not idle. At 0.75 with a
        // delta of 0.05 it grows by 0.0375.
        if (!fixedSampleActive && authoredTickPlayRate > 0.0f && target.state != AnimState.IDLE) {
            playbackElapsed += (context.animationDeltaTime * authoredTickPlayRate).coerceAtLeast(0.0f)
        }
        publishClipStatus(
            target,
            active = isClipLifecycleActive(target),
            maxLength = currentClipTimeForParameters,
            playRate = currentClipPlayRateForParameters
        )
        if (graphContext != null) {
            val publishCurrentClipStartNs = System.nanoTime()
            try {
                publishCurrentClipParameters(
                    graphContext = graphContext,
                    instance = target,
                    remaining = currentClipTimeForParameters,
                    playRate = currentClipPlayRateForParameters
                )
            } finally {
                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                    graphContext,
                    graphInstance.definition.id,
                    "clip.publishCurrentClip",
                    publishCurrentClipStartNs
                ) { clipUpdateTraceDetail(context, target, "publishCurrentClip") }
            }
        }

        // Self-driving is switched off while the graph drives this tick and is restored once the
        // fixed sample has been applied.
        val originalSelfDriving = target.selfDriving
        target.selfDriving = false

        // The fixed time is set before physTick so the tick starts from it. It is set again
        // afterwards so the sampled time holds whatever physTick changed.
        fixedSampleTime?.let { target.setTime(it) }

        val timeBeforeUpdate = target.typedTime
        val stateBeforeUpdate = target.state
        var timeAfterUpdate = timeBeforeUpdate
        var fixedSampleNotifyPlayRate = 0.0f
        var fixedSampleTimelineMoved = false
        val physTickStartNs = System.nanoTime()
        try {
            target.physTick(effectiveSpeed, context.animationDeltaTime)
            timeAfterUpdate = target.typedTime
        } finally {
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                graphContext,
                graphInstance.definition.id,
                "clip.physTick",
                physTickStartNs
            ) {
                clipUpdateTraceDetail(
                    context,
                    target,
                    "physTick",
                    timeBeforeUpdate,
                    timeAfterUpdate,
                    stateMachinePlayRate,
                    effectiveSpeed
                )
            }
        }
        traceClipTimeSync(
            graphContext = graphContext,
            context = context,
            instance = target,
            stateBeforeUpdate = stateBeforeUpdate,
            typedTimeBeforeUpdate = timeBeforeUpdate,
            typedTimeAfterPhysicsTick = timeAfterUpdate,
            effectiveSpeed = effectiveSpeed
        )
        fixedSampleTime?.let { sampleTime ->
            val applyFixedSampleStartNs = System.nanoTime()
            try {
                target.setTime(sampleTime)
                // When the sample does not advance, previous equals current. The move delta is
                // then 0 and no tick range is recorded.
                val previousSampleTime = if (fixedSampleAdvancesTime) {
                    resolveFixedSamplePreviousTimeForTick(target, sampleTime)
                } else {
                    sampleTime
                }
                val explicitMoveDelta = if (fixedSampleAdvancesTime) {
                    computeExplicitSampleMoveDelta(
                        fromTime = previousSampleTime,
                        toTime = sampleTime,
                        maxLength = target.maxLength,
                        loop = target.effectiveLoop
                    )
                } else {
                    0.0f
                }
                if (fixedSampleAdvancesTime) {
                    // Moves of 0.0001 or less count as standing still, so a fixed sample then
                    // dispatches no timeline notifies.
                    fixedSampleTimelineMoved = kotlin.math.abs(explicitMoveDelta) > 0.0001f
                    fixedSampleNotifyPlayRate = resolveFixedSampleNotifyPlayRate(explicitMoveDelta, context.animationDeltaTime)
                    target.recordAssetTickRange(previousSampleTime, sampleTime, context.animationDeltaTime, explicitMoveDelta)
                }
                // prevAnimTime is re-anchored to the sample when it does not advance, and on the
                // first tick. An advancing sample keeps its own history.
                if (!fixedSampleAdvancesTime || !hasInitializedTime) {
                    prevAnimTime = sampleTime
                    hasInitializedTime = true
                }
            } finally {
                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                    graphContext,
                    graphInstance.definition.id,
                    "clip.applyFixedSample",
                    applyFixedSampleStartNs
                ) { clipUpdateTraceDetail(context, target, "applyFixedSample") }
            }
        }
        target.selfDriving = originalSelfDriving
        // Completion is judged from the state and time captured around physTick, before the fixed
        // sample overwrote them.
        emitAnimationRequestCompletionIfNeeded(graphContext, target, stateBeforeUpdate, timeBeforeUpdate, timeAfterUpdate)
        if (PlayerAnimationWarmupDiagnostics.enabled()) {
            PlayerAnimationWarmupDiagnostics.recordClipUpdate(
                graphContext = graphContext,
                graphId = graphInstance.definition.id.toString(),
                nodeId = definition.id,
                animationName = animationName,
                physicsTick = context.physicsTick,
                updateMode = context.updateMode.toString(),
                forceUpdate = context.forceUpdate,
                contextWeight = context.weight,
                nodeWeight = weight,
                animWeight = target.currentWeight,
                animState = target.state.toString(),
                animTime = timeBeforeUpdate,
                animEndTime = timeAfterUpdate,
                maxLength = target.maxLength,
                deltaTime = context.deltaTime,
                animationDeltaTime = context.animationDeltaTime,
                playSpeed = playSpeed,
                instanceSpeed = target.speed,
                controllerSpeed = controllerSpeed,
                stateMachinePlayRate = stateMachinePlayRate,
                effectiveSpeed = effectiveSpeed,
                fixedSampleActive = fixedSampleActive,
                stateMachineId = context.notifyContext?.stateMachineId,
                stateId = context.notifyContext?.stateId
            )
        }
        if (graphContext != null) {
            // The clip contributes only when some weight is above the threshold and the timeline
            // moved. It must also be in ENTER or WORK, so IDLE and exit states never contribute.
            val graphContributionActive = context.weight > 0.0001f || weight > 0.0001f
            val timelineEventsActive = !fixedSampleActive || fixedSampleTimelineMoved
            // For a fixed sample the notify rate comes from the explicit move delta. Otherwise it
            // is the tick rate, with 0.0 when invalid.
            val notifyDisplacementPlayRate = if (fixedSampleActive) {
                fixedSampleNotifyPlayRate
            } else {
                (target.speed * effectiveSpeed).takeIf { it.isFinite() && it >= 0.0f } ?: 0.0f
            }
            val publishNotifySnapshotStartNs = System.nanoTime()
            try {
                publishServerNotifySnapshot(
                    context = context,
                    graphContext = graphContext,
                    instance = target,
                    playRate = notifyDisplacementPlayRate,
                    contributing = graphContributionActive && timelineEventsActive &&
                        target.state in listOf(AnimState.ENTER, AnimState.WORK)
                )
            } finally {
                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                    graphContext,
                    graphInstance.definition.id,
                    "clip.publishNotifySnapshot",
                    publishNotifySnapshotStartNs
                ) { clipUpdateTraceDetail(context, target, "publishNotifySnapshot") }
            }
        }
        val notifyTickStartNs = System.nanoTime()
        try {
            if (!fixedSampleActive || fixedSampleTimelineMoved) {
                // The dispatch carries the last handled request token and the current weight, so
                // notifies are attributed to that request.
                val notifyTick: () -> Unit = {
                    target.tick(
                        notifyContext = context.notifyContext,
                        dispatchContext = AnimNotifyDispatchContext(
                            source = AnimNotifyDispatchSource.QUEUED_CLIP,
                            requestToken = lastHandledAnimationRequestToken,
                            contributionWeight = target.currentWeight,
                            eventControllerId = definition.id,
                            replayed = false
                        )
                    )
                }
                // With a controller the notify tick is queued through deferGraphNotifyTick.
                // Without one it runs inline.
                val animController = graphContext?.animController
                if (animController != null) {
                    animController.deferGraphNotifyTick(notifyTick)
                } else {
                    notifyTick()
                }
            }
        } finally {
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                graphContext,
                graphInstance.definition.id,
                "clip.notifyTick",
                notifyTickStartNs
            ) { clipUpdateTraceDetail(context, target, "notifyTick") }
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

}
