package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.parallel_graph.AnimationFlowTrace
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationTriggerData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import org.slf4j.LoggerFactory
import kotlin.math.max

open class ClipNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

    private var animationName: String = ""
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    private var syncGroupName: String? = null
    private var syncMethod: AnimInstance.SyncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole: AnimInstance.SyncRole = AnimInstance.SyncRole.CAN_BE_LEADER
    private var overridePositionAsLeader: Boolean = false
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()
    private var clipTag: String? = null

    private var transitionMode: AnimInstance.TransitionMode = AnimInstance.TransitionMode.CROSS_FADE
    private var requestTransitionMode: AnimInstance.TransitionMode = AnimInstance.TransitionMode.CROSS_FADE
    private var inTransitionTime: Float = 0.15f
    private var outTransitionTime: Float = 0.15f
    private var inertialInterruptEnabled: Boolean = false
    private var lastHandledAnimationRequestToken: String? = null
    private var lastCompletedAnimationRequestToken: String? = null
    private var diagnosticAnimationRequestToken: String? = null
    private var pendingExternalPlaybackRequestToken: String? = null
    private var completedOneShotPlayback: Boolean = false
    private var playbackSerial: Long = 0L
    private var playbackElapsed: Float = 0.0f
    private var playbackInterrupted: Boolean = false

    private fun refreshTransitionParameters(context: GraphContext, instance: AnimInstance) {
        // Both camelCase and snake_case parameter keys are read, along with the current value.
        transitionMode = resolveTransitionModeParameter(context, transitionMode, "transitionMode", "transition_mode")
        requestTransitionMode = resolveTransitionModeParameter(
            context,
            requestTransitionMode,
            "requestTransitionMode",
            "request_transition_mode"
        )
        inTransitionTime = resolveClipInTransitionTime(context, inTransitionTime)
        outTransitionTime = resolveClipOutTransitionTime(context, outTransitionTime)
        inertialInterruptEnabled = resolveInertialInterruptEnabled(context, inertialInterruptEnabled)
        instance.inTransitionTime = inTransitionTime
        instance.outTransitionTime = outTransitionTime
    }

    private fun refreshSyncGroupBinding(context: GraphContext, instance: AnimInstance) {
        // The marker remap is pushed to the instance before the binding is resolved and applied.
        instance.syncMarkerNameRemap = syncMarkerNameRemap
        val effectiveBinding = resolveEffectiveSyncGroupBinding(
            syncGroupName = syncGroupName,
            syncMethod = syncMethod,
            syncRole = syncRole,
            overridePositionAsLeader = overridePositionAsLeader,
            context = context,
        )
        refreshEffectiveSyncGroupBinding(context, instance, effectiveBinding)
    }

    private fun refreshSyncMarkerNameRemap(context: GraphContext) {
        syncMarkerNameRemap = parseSyncMarkerNameRemap(
            getParameter("syncMarkerRemap", context),
            getParameter("sync_marker_remap", context),
            getParameter("mirrorMarkerRemap", context),
            getParameter("mirror_marker_remap", context),
        )
    }

    /**
     * A fixed sample joins sync only with SYNC_GROUP and a non-blank group name.
     */
    private fun shouldFixedSampleParticipateInSync(instance: AnimInstance): Boolean {
        return instance.syncMethod == AnimInstance.SyncMethod.SYNC_GROUP &&
            !instance.syncGroupName.isNullOrBlank()
    }

    private fun startIfIdle(
        instance: AnimInstance,
        recordPlaybackRequest: Boolean = true,
        externallyAuthorizedStart: Boolean = false,
    ) {
        // Unless the caller explicitly authorizes it, a node whose sampling is driven externally
        // never starts playback itself.
        if (controlsPlaybackSamplingExternally() && !externallyAuthorizedStart) return
        if (instance.state != AnimState.IDLE) return
        // A finished one-shot stays idle here, so the same request does not replay the clip.
        if (shouldHoldCompletedOneShotRequest(instance)) return
        // The pending token is captured before it is cleared below; it picks the start transition
        // mode and is recorded as this playback's request.
        val externalToken = pendingExternalPlaybackRequestToken
        instance.transitionMode = resolveClipStartTransitionMode(
            externalToken = externalToken,
            transitionMode = transitionMode,
            requestTransitionMode = requestTransitionMode,
        )
        // Transition times and per-playback counters are reset on every start, so nothing carries
        // over from the previous playback.
        instance.inTransitionTime = inTransitionTime
        instance.outTransitionTime = outTransitionTime
        playbackElapsed = 0.0f
        playbackInterrupted = false
        if (recordPlaybackRequest) {
            beginPlaybackRequest(externalToken)
        }
        // The external token is consumed by this start; later starts see null until a new one is
        // set.
        pendingExternalPlaybackRequestToken = null
        if (AnimationFlowTrace.enabled() &&  logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipStart] graph={} clip={} animation={} tag={} serial={} stateBefore={} playbackMode={} loop={} transition={} inTime={} outTime={}",
                graphInstance.definition.id,
                definition.id,
                animationName,
                clipTag.orEmpty(),
                playbackSerial,
                instance.state,
                playbackMode,
                instance.effectiveLoop,
                instance.transitionMode,
                formatTraceFloat(inTransitionTime),
                formatTraceFloat(outTransitionTime),
            )
        }
        instance.start()
    }

    private fun requestGraphPlaybackRelease(instance: AnimInstance, updateContext: UpdateContext) {
        // Idle or already exiting clips are left alone, so a repeated release neither restarts the
        // exit nor sets the interrupt flag again.
        if (instance.state == AnimState.IDLE || instance.state == AnimState.EXIT) return
        playbackInterrupted = true
        // The node's own transition settings are applied before stop(), so the exit does not reuse
        // the start request's mode.
        instance.transitionMode = transitionMode
        instance.inTransitionTime = inTransitionTime
        instance.outTransitionTime = outTransitionTime
        instance.stop()
    }

    /**
     * Only clips whose effective loop is ONCE can be held. Either the completion flag or a handled
     * token matching the last completed token holds it.
     */
    private fun shouldHoldCompletedOneShotRequest(instance: AnimInstance): Boolean {
        if (instance.effectiveLoop != Loop.ONCE) {
            return false
        }
        if (completedOneShotPlayback) {
            return true
        }
        // With no handled request token there is nothing to match, so the clip is not held.
        val token = lastHandledAnimationRequestToken ?: return false
        return token == lastCompletedAnimationRequestToken
    }

    private fun isCompletedIdleOneShot(instance: AnimInstance): Boolean {
        return playbackMode == ClipPlaybackMode.ONCE &&
            completedOneShotPlayback &&
            instance.effectiveLoop == Loop.ONCE &&
            instance.state == AnimState.IDLE
    }

    private fun isClipLifecycleActive(instance: AnimInstance): Boolean {
        return instance.state != AnimState.IDLE
    }

    /**
     * A missing, non-finite or negative typed time reads as 0.
     */
    private fun oneShotSampleTime(instance: AnimInstance?): Float {
        return instance
            ?.typedTime
            ?.takeIf { it.isFinite() }
            ?.coerceAtLeast(0.0f)
            ?: 0.0f
    }

    private fun attachTrigger(output: NodeOutput, trigger: ActiveAnimationTriggerData?): NodeOutput {
        if (trigger == null) return output
        // Map keys are converted to strings. Any non-map value is dropped and replaced with a map
        // holding only "trigger".
        val base = (output.anyValue as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }?.toMutableMap() ?: mutableMapOf()
        base["trigger"] = trigger.toMap()
        return output.copy(anyValue = base)
    }

    private fun clipLifecycleData(context: GraphContext, instance: AnimInstance?): ActiveAnimationData {
        val clipMode = if (playbackMode == ClipPlaybackMode.LOOP) "loop" else "once"
        val currentTime = oneShotSampleTime(instance)
        // A length that is missing, non-finite or not positive counts as 0, which makes remaining
        // time and progress 0 instead of dividing by zero. For example, length 2.0 and time 0.5
        // give remaining 1.5 and progress 0.25.
        val lengthSeconds = instance?.maxLength?.takeIf { it.isFinite() && it > 0.0f } ?: 0.0f
        val remainingTime = if (lengthSeconds > 0.0f) (lengthSeconds - currentTime).coerceAtLeast(0.0f) else 0.0f
        val completed = playbackMode == ClipPlaybackMode.ONCE && completedOneShotPlayback
        // Looping clips are always interruptible. One-shots become interruptible once interrupted
        // or completed.
        val interruptible = playbackInterrupted || playbackMode == ClipPlaybackMode.LOOP || completed
        val active = instance?.state != null && instance.state != AnimState.IDLE
        val finished = completed && interruptible
        // Inactive is checked first, so an idle clip never reports "exiting" even when finished.
        val phase = when {
            !active -> "inactive"
            instance?.state == AnimState.EXIT || finished -> "exiting"
            else -> "playing"
        }
        // Weight is clamped to 0..1 while active, falls back to 1 when non-finite, and is 0 when
        // inactive. Reported time is the larger of elapsed time and sampled time.
        val data = decoratePlaybackData(ActiveAnimationData(
            hasAnimation = active,
            active = active,
            finished = finished,
            interruptible = interruptible,
            serial = playbackSerial,
            key = clipTag?.takeIf { it.isNotBlank() } ?: animationName,
            type = "clip",
            requestToken = lastHandledAnimationRequestToken ?: diagnosticAnimationRequestToken.orEmpty(),
            weight = if (active) instance?.currentWeight?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 1.0f else 0.0f,
            currentTime = max(playbackElapsed, currentTime),
            remainingTime = remainingTime,
            normalizedProgress = if (lengthSeconds > 0.0f) (currentTime / lengthSeconds).coerceIn(0.0f, 1.0f) else 0.0f,
            playbackKind = clipMode,
            lifecyclePhase = phase,
            interruptReason = if (playbackInterrupted) "interrupted" else if (finished) "clip_finished" else "",
            inertialInterruptEnabled = inertialInterruptEnabled,
            inTransitionTime = inTransitionTime,
            outTransitionTime = outTransitionTime,
        ))
        traceClipExitIdentity(context, instance, data)
        traceClipLifecycle(context, instance, data)
        traceClipZeroLifecycle(context, instance, data)
        return data
    }

}
