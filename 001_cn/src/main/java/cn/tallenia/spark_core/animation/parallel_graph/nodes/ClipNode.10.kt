package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.parallel_graph.AnimationFlowTrace
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationTriggerData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import org.slf4j.LoggerFactory

// Graph node that drives an animation clip inside a parallel graph.
open class ClipNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

    // ---- 运行时状态 ----
    private var animInstance: AnimInstance? = null
    private var lastPose: PoseData? = null
    // ---- 配置参数 ----
    private var animationName: String = ""
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    private var clipTag: String? = null
    private var requestTransitionMode: AnimInstance.TransitionMode = AnimInstance.TransitionMode.CROSS_FADE
    private var inTransitionTime: Float = 0.15f
    private var outTransitionTime: Float = 0.15f
    // ---- 请求与播放状态 ----
    private var lastHandledAnimationRequestToken: String? = null
    private var lastCompletedAnimationRequestToken: String? = null
    private var activeAnimationRequestName: String? = null
    private var activeAnimationRequestPayload: Any? = null
    private var lastCurrentClipTraceKey: String? = null
    private var diagnosticAnimationRequestName: String? = null
    private var diagnosticNotifySnapshotLogCount = 0
    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null
    private var completedOneShotPlayback = false
    private var playbackSerial = 0L
    private var playbackElapsed = 0f
    private var playbackInterrupted = false

    private fun inactiveClipOutput(
        context: GraphContext,
        instance: AnimInstance,
        reason: String
    ): NodeOutput {
        // An inactive clip keeps its last pose, or an empty pose if it never produced one. Root
        // motion is always zero, so it adds no movement.
        val basePose = lastPose ?: PoseData.empty()
        val output = NodeOutput.fromPose(basePose, RootMotionData.ZERO)
            .copy(activeAnimations = clipLifecycleData(context, instance).toMap())
        traceClipOutput(context, instance, output, reason)
        return output
    }

    override fun onDeactivate() {
        // This is null when the length is not positive, so publishClipStatus falls back to its own
        // remaining calculation.
        val deactivatedTime = animInstance?.maxLength?.takeIf { it > 0f }
        publishClipStatus(
            instance = animInstance,
            active = false,
            remaining = deactivatedTime,
            playRate = 0f
        )
        // The instance leaves its external sync group, and its sync fields return to defaults
        // before the reset. A later activation then starts unsynchronized.
        animInstance?.let { inst ->
            inst.graphPlaybackWeight = 0f
            inst.holder.animController.unregisterExternalSyncGroupInstance(inst)
            inst.syncGroupName = null
            inst.syncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC
            inst.syncRole = AnimInstance.SyncRole.CAN_BE_LEADER
            inst.overridePositionWhenJoiningSyncGroupAsLeader = false
            inst.forceReset()
        }
        resetRootMotionState()
        completedOneShotPlayback = false
        playbackElapsed = 0f
        playbackInterrupted = false
    }

    override fun onPostUpdateInactive(context: UpdateContext) {
        val gc = context.graphContext ?: return
        val instance = animInstance
        // With no instance or no positive length, remaining is Float.MAX_VALUE, not zero. Here
        // onDeactivate passes null instead and lets the value be derived.
        val inactiveRemaining = instance?.maxLength?.takeIf { it > 0f } ?: Float.MAX_VALUE
        publishClipStatus(
            instance = instance,
            active = false,
            remaining = inactiveRemaining,
            playRate = 0f
        )
        // Current-clip parameters are cleared even when no instance exists. That is why this runs
        // before the null return.
        clearCurrentClipParametersIfMatches(gc)
        if (instance == null) return
        instance.graphPlaybackWeight = 0f
        refreshEffectiveSyncGroupBinding(gc, instance, null)
        publishServerNotifySnapshot(context, gc, instance, effectivePlayRate = 0f, active = false)
    }

    private fun handleActionTrigger(context: GraphContext) {
        val trigger = ActiveAnimationTriggerData.fromAny(UpdateNodeSupport.readAny(getInputOrNull("trigger"))) ?: return
        if (!trigger.triggered) return

        // "trigger_name" wins. "triggerName" is read only when the first is blank.
        val requestedName = getStringParameter("trigger_name", "", context).ifBlank {
            getStringParameter("triggerName", "", context)
        }.trim()
        // The trigger is rejected only when both names are set and differ. A blank name on either
        // side accepts any trigger.
        if (requestedName.isNotBlank() && trigger.name.isNotBlank() && requestedName != trigger.name) return

        val instance = ensureAnimInstance(context) ?: return
        refreshTransitionParameters(context, instance)
        lastCompletedAnimationRequestToken = null
        completedOneShotPlayback = false
        playbackElapsed = 0f
        playbackInterrupted = false
        activeAnimationRequestName = trigger.name.ifBlank { "action_trigger" }
        activeAnimationRequestPayload = trigger.value
        pendingActionTriggerOutput = trigger
        // Same rule as the request path: with external sampling, no reset or start happens. The
        // trigger is still stored as pending output, and its token is recorded.
        if (!controlsPlaybackSamplingExternally()) {
            instance.forceReset()
            resetRootMotionState()
            instance.transitionMode = requestTransitionMode
            instance.inTransitionTime = inTransitionTime
            instance.outTransitionTime = outTransitionTime
        }
        beginPlaybackRequest(trigger.token)
        if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipTriggerStart] side={} entity={} gameTick={} graph={} clip={} animation={} triggerName={} triggerSource={} triggerSequence={} token={} playbackMode={} requestTransition={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                animationName,
                trigger.name,
                trigger.source,
                trigger.sequence,
                trigger.token,
                playbackMode,
                requestTransitionMode
            )
        }
        if (controlsPlaybackSamplingExternally()) return
        instance.start()
        publishClipStatus(
            instance = instance,
            active = true,
            remaining = instance.maxLength,
            playRate = instance.speed
        )
        publishCurrentClipParameters(
            context = context,
            instance = instance,
            remaining = instance.maxLength,
            playRate = instance.speed
        )
    }

    private fun handleAnimationRequest(context: GraphContext, instance: AnimInstance) {
        val requestName = context.getGraphParameter("spark.ability.animation.request_name")
            ?.toString()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return
        // The nonce is preferred over request_id. Without either, the request is ignored below.
        val requestToken = requestToken(context.getGraphParameter("spark.ability.animation.request_nonce"))
            ?: requestToken(context.getGraphParameter("spark.ability.animation.request_id"))
        // A request may address this clip by animation name or by clip tag.
        val matched = requestName == animationName || requestName == clipTag
        logAnimationRequestObservation(context, instance, requestName, requestToken, matched)
        if (!matched) return
        if (requestToken == null) return
        // The same token is seen on every update while the request parameter stays set. Skipping
        // it keeps the clip from restarting each tick.
        if (requestToken == lastHandledAnimationRequestToken) {
            logger.debug(
                "[GraphAnimationRequestTrace] duplicate graph={} clip={} animation={} request={} token={} active={} state={}",
                graphInstance.definition.id,
                definition.id,
                animationName,
                requestName,
                requestToken,
                isActive,
                instance.state
            )
            return
        }

        // Per-request state is cleared before playback begins, so completion of an earlier request
        // cannot leak into this one.
        lastCompletedAnimationRequestToken = null
        completedOneShotPlayback = false
        playbackElapsed = 0f
        playbackInterrupted = false
        activeAnimationRequestName = requestName
        activeAnimationRequestPayload = context.getGraphParameter("spark.ability.animation.payload")

        // When sampling is driven externally, the instance is not reset or started here. Only the
        // request token is recorded, and no status is published.
        if (!controlsPlaybackSamplingExternally()) {
            refreshTransitionParameters(context, instance)
            instance.forceReset()
            resetRootMotionState()
            // Transition settings are copied after forceReset, using the values just refreshed.
            instance.transitionMode = requestTransitionMode
            instance.inTransitionTime = inTransitionTime
            instance.outTransitionTime = outTransitionTime
        }
        // The token is recorded before start and before anything is published. The later duplicate
        // check relies on it.
        beginPlaybackRequest(requestToken)
        if (controlsPlaybackSamplingExternally()) return
        instance.start()
        diagnosticAnimationRequestName = requestName
        // The diagnostic snapshot log count restarts for each new request.
        diagnosticNotifySnapshotLogCount = 0
        publishClipStatus(
            instance = instance,
            active = true,
            remaining = instance.maxLength,
            playRate = instance.speed
        )
        publishCurrentClipParameters(
            context = context,
            instance = instance,
            remaining = instance.maxLength,
            playRate = instance.speed
        )
        if (SparkRuntimeDiagnostics.animationRequestTraceEnabled() && logger.isDebugEnabled) {
            logger.debug(
                "[GraphAnimationRequest] side={} entity={} gameTick={} clip={} animation={} request={} token={} graph={} thread={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                definition.id,
                animationName,
                requestName,
                requestToken,
                graphInstance.definition.id,
                Thread.currentThread().name
            )
        }
        logger.debug(
            "[GraphAnimationRequestTrace] start graph={} clip={} animation={} clipTag={} request={} token={} transition={} length={} playRate={}",
            graphInstance.definition.id,
            definition.id,
            animationName,
            clipTag.orEmpty(),
            requestName,
            requestToken,
            requestTransitionMode,
            instance.maxLength,
            instance.speed
        )
    }

    private fun publishClipStatus(instance: AnimInstance?, active: Boolean, remaining: Float?, playRate: Float?) {
        // The key prefers clipTag over animationName. When both are blank, nothing is published.
        val tag = clipTag?.takeIf { it.isNotBlank() } ?: animationName.takeIf { it.isNotBlank() } ?: return
        val time = instance?.typedTime ?: 0f
        val length = instance?.maxLength?.takeIf { it > 0f } ?: 0f
        // A null remaining is derived from the clip length and clamped at zero. For example,
        // length 2.0 at time 0.5 gives 1.5. A clip with no positive length reports 0.
        val resolvedRemaining = remaining ?: if (length > 0f) (length - time).coerceAtLeast(0f) else 0f
        // Progress is clamped to 0..1. It is 0 when the length is unknown, which avoids dividing
        // by zero.
        val progress = if (length > 0f) (time / length).coerceIn(0f, 1f) else 0f
        val prefix = "clip.$tag"
        try {
            graphInstance.setParameter("$prefix.active", active)
            graphInstance.setParameter("$prefix.name", animationName)
            graphInstance.setParameter("$prefix.time", time)
            graphInstance.setParameter("$prefix.timeRemaining", resolvedRemaining)
            graphInstance.setParameter("$prefix.progress", progress)
            graphInstance.setParameter("$prefix.serial", playbackSerial)
            // A null or non-finite play rate leaves the previously written playRate in place.
            if (playRate != null && playRate.isFinite()) {
                graphInstance.setParameter("$prefix.playRate", playRate)
            }
        } catch (e: Exception) {
            logger.debug("ClipNode ${definition.id}: 写入指定片段状态失败", e)
        }
    }

    private fun publishCurrentClipParameters(
        context: GraphContext,
        instance: AnimInstance,
        remaining: Float?,
        playRate: Float?
    ) {
        // clip.current.* is written only while this node owns the current request. Otherwise
        // another clip's values would be overwritten.
        if (!isCurrentAnimationRequest(context)) return
        val tag = clipTag?.takeIf { it.isNotBlank() } ?: animationName.takeIf { it.isNotBlank() } ?: return
        val time = instance.typedTime
        val resolvedRemaining = remaining ?: (instance.maxLength - time).coerceAtLeast(0f)
        val length = instance.maxLength.takeIf { it > 0f } ?: 0f
        val progress = if (length > 0f) (time / length).coerceIn(0f, 1f) else 0f
        try {
            graphInstance.setParameter("clip.current.active", true)
            graphInstance.setParameter("clip.current.tag", tag)
            graphInstance.setParameter("clip.current.name", animationName)
            // Time is clamped at zero here, so a negative typed time never reaches
            // clip.current.time.
            graphInstance.setParameter("clip.current.time", time.coerceAtLeast(0f))
            graphInstance.setParameter("clip.current.timeRemaining", resolvedRemaining)
            graphInstance.setParameter("clip.current.progress", progress)
            if (playRate != null && playRate.isFinite()) {
                graphInstance.setParameter("clip.current.playRate", playRate)
            }
            traceCurrentClipParameters(context, tag, time, resolvedRemaining, progress, playRate)
        } catch (e: Exception) {
            logger.debug("ClipNode ${definition.id}: 写入当前片段参数失败", e)
        }
    }

    private fun traceCurrentClipParameters(
        context: GraphContext,
        tag: String,
        time: Float,
        remaining: Float,
        progress: Float,
        playRate: Float?
    ) {
        // Time and remaining are bucketed into twentieths and progress into whole percent, so the
        // line is logged only when a bucket changes. For example, time 1.23 becomes 24, and
        // progress 0.456 becomes 45.
        val key = listOf(
            tag,
            (time * 20f).toInt(),
            (remaining * 20f).toInt(),
            (progress * 100f).toInt(),
            playRate,
            activeAnimationRequestName
        ).joinToString("|")
        if (key == lastCurrentClipTraceKey) return
        lastCurrentClipTraceKey = key
        logger.debug(
            "[ClipCurrentTrace] graph={} clip={} animation={} currentTag={} request={} time={} remaining={} progress={} playRate={} active={} state={}",
            graphInstance.definition.id,
            definition.id,
            animationName,
            tag,
            activeAnimationRequestName.orEmpty(),
            time,
            remaining,
            progress,
            playRate ?: "",
            isActive,
            animInstance?.state ?: "null"
        )
    }
}
