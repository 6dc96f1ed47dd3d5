package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.parallel_graph.AnimationFlowTrace
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationTriggerData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import org.slf4j.LoggerFactory

/**
 * Graph node that evaluates one animation clip. The trace methods only log and never change
 * playback state.
 */
open class ClipNode : NodeInstance() {
    private var animInstance: AnimInstance? = null
    private var hasInitializedTime = false
    private var animationName: String = ""
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    private var clipTag: String? = null
    private var inTransitionTime = 0.15f
    private var outTransitionTime = 0.15f
    private var activeAnimationRequestName: String? = null
    private var diagnosticAnimationRequestName: String? = null
    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null
    private var lastRootMotionBoneName: String? = null
    private var lastRootMotionPoseContainsRoot: Boolean? = null
    private var completedOneShotPlayback = false
    private var playbackSerial = 0L
    /**
     * Starting these signatures empty makes the first trace call always log, because a joined
     * signature always contains "|" and so never equals "".
     */
    private var lastClipLifecycleTraceSignature = ""
    private var lastClipBlendTraceSignature = ""
    private var lastClipOutputTraceSignature = ""

    private fun traceClipExitIdentity(
        context: GraphContext,
        instance: AnimInstance?,
        data: ActiveAnimationData,
    ) {
        // The cheap flag checks come first, so nothing is computed when exit tracing is off.
        if (!TRACE_EXIT_TIME || !logger.isInfoEnabled) return
        val staticAnimation = instance?.animIndex?.name.orEmpty()
        val advertisedAction = data.name
        // Only block or attack clips and exiting phases are logged, matched case-insensitively,
        // which keeps this info-level trace short.
        val exitRelevant = staticAnimation.contains("block", ignoreCase = true) ||
            advertisedAction.contains("block", ignoreCase = true) ||
            advertisedAction.contains("attack", ignoreCase = true) ||
            data.phase == "exiting"
        if (!exitRelevant) return
        logger.info(
            "[AnimExitIdentityTrace] graph={} clip={} staticAnimation={} actualAnimation={} advertisedAction={} clipTag={} request={} token={} state={} phase={} active={} canExit={} finished={} weight={} inTime={} outTime={} sampleTime={} remaining={} thread={}",
            graphInstance.definition.id,
            definition.id,
            animationName,
            staticAnimation.ifBlank { "-" },
            advertisedAction.ifBlank { "-" },
            clipTag ?: "-",
            activeAnimationRequestName ?: diagnosticAnimationRequestName ?: "-",
            data.token.ifBlank { "-" },
            instance?.state ?: "-",
            data.phase,
            data.active,
            data.canExit,
            data.finished,
            formatTraceFloat(data.weight),
            formatTraceFloat(data.inTransitionTime),
            formatTraceFloat(data.outTransitionTime),
            formatTraceFloat(instance?.getTypedTime() ?: 0f),
            formatTraceFloat(data.remaining),
            Thread.currentThread().name,
        )
    }

    private fun traceClipLifecycle(
        context: GraphContext,
        instance: AnimInstance?,
        data: ActiveAnimationData,
    ) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        // Elapsed, remaining and progress are left out of the signature, so ticks that only
        // advance time do not log again.
        val signature = listOf(
            graphInstance.definition.id.toString(),
            definition.id,
            animationName,
            data.active,
            data.finished,
            data.canExit,
            data.phase,
            data.sequence,
            instance?.state,
            instance?.effectiveLoop,
            formatTraceFloat(data.weight),
        ).joinToString("|")
        // Only log when the traced state changed since the last call
        if (signature == lastClipLifecycleTraceSignature) return
        lastClipLifecycleTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipLifecycle] rt={} clip={} animation={} tag={} state={} active={} finished={} canExit={} phase={} serial={} playbackMode={} loop={} weight={} elapsed={} remaining={} progress={} completedOneShot={}",
            traceRuntimeIdentity(context),
            definition.id,
            animationName,
            clipTag.orEmpty(),
            instance?.state ?: "NONE",
            data.active,
            data.finished,
            data.canExit,
            data.phase,
            data.sequence,
            data.playbackMode,
            instance?.effectiveLoop ?: "NONE",
            formatTraceFloat(data.weight),
            formatTraceFloat(data.elapsed),
            formatTraceFloat(data.remaining),
            formatTraceFloat(data.progress),
            completedOneShotPlayback,
        )
        // The blend trace runs only when the lifecycle signature has changed, and it also filters
        // out its own repeats.
        traceClipBlend(context, instance, data)
    }

    private fun traceClipBlend(
        context: GraphContext,
        instance: AnimInstance?,
        data: ActiveAnimationData,
    ) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        instance ?: return
        val sampleTime = oneShotSampleTime(instance)
        // A NaN, infinite, zero or negative length is treated as 0, which also forces exitStart to
        // 0.
        val clipLength = instance.getMaxLength().takeIf { it.isFinite() && it > 0f } ?: 0f
        // Example: a length of 1.0 with an outTransitionTime of 0.15 gives an exitStart of 0.85.
        // An out time longer than the clip clamps to 0.
        val exitStart = if (clipLength > 0f) (clipLength - outTransitionTime).coerceAtLeast(0f) else 0f
        val loopExitWindow = playbackMode == ClipPlaybackMode.LOOP && outTransitionTime > 0f
        // Logs only while a transition time is set or the instance is entering or exiting. Steady
        // clips without transitions stay silent.
        if (!(loopExitWindow || inTransitionTime > 0f || outTransitionTime > 0f || instance.state == AnimState.ENTER || instance.state == AnimState.EXIT)) return
        // sampleTime is part of this signature, so during a transition every frame with a new
        // sample time logs again.
        val signature = listOf(
            graphInstance.definition.id.toString(),
            definition.id,
            animationName,
            data.sequence,
            instance.state,
            instance.effectiveLoop,
            formatTraceFloat(data.weight),
            formatTraceFloat(sampleTime),
            formatTraceFloat(clipLength),
            formatTraceFloat(inTransitionTime),
            formatTraceFloat(outTransitionTime),
        ).joinToString("|")
        if (signature == lastClipBlendTraceSignature) return
        lastClipBlendTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipBlend] rt={} clip={} animation={} state={} playbackMode={} loop={} weight={} currentWeight={} sampleTime={} length={} inTime={} outTime={} exitStart={} loopExitWindow={} phase={}",
            traceRuntimeIdentity(context),
            definition.id,
            animationName,
            instance.state,
            data.playbackMode,
            instance.effectiveLoop,
            formatTraceFloat(data.weight),
            formatTraceFloat(instance.getCurrentWeight()),
            formatTraceFloat(sampleTime),
            formatTraceFloat(clipLength),
            formatTraceFloat(inTransitionTime),
            formatTraceFloat(outTransitionTime),
            formatTraceFloat(exitStart),
            loopExitWindow,
            data.phase,
        )
    }

    private fun traceClipOutput(
        context: GraphContext,
        instance: AnimInstance?,
        output: NodeOutput,
        reason: String,
    ) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        val root = output.rootMotion?.translation
        // A bone count of -1 marks a missing pose, which keeps it distinct from an empty one.
        // Typed time is included, so a playing clip logs on every time change.
        val signature = listOf(
            reason,
            animationName,
            instance?.state,
            instance?.getTypedTime(),
            instance?.getMaxLength(),
            output.pose != null,
            output.pose?.boneTransforms?.size ?: -1,
            output.anyValue?.javaClass?.simpleName.orEmpty(),
            root?.x,
            root?.y,
            root?.z,
            lastRootMotionBoneName.orEmpty(),
            lastRootMotionPoseContainsRoot,
            hasInitializedTime,
            playbackSerial,
            completedOneShotPlayback,
        ).joinToString("|")
        if (signature == lastClipOutputTraceSignature) return
        lastClipOutputTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipOutput] rt={} clip={} animation={} reason={} state={} time={} max={} pose={} bones={} any={} serial={} completedOneShot={} rootBone={} poseHasRoot={} rootInitialized={} rm=({},{},{})",
            traceRuntimeIdentity(context),
            definition.id,
            animationName,
            reason,
            instance?.state ?: "NONE",
            formatTraceFloat(instance?.getTypedTime() ?: 0f),
            formatTraceFloat(instance?.getMaxLength() ?: 0f),
            output.pose != null,
            output.pose?.boneTransforms?.size ?: -1,
            output.anyValue?.javaClass?.simpleName ?: "none",
            playbackSerial,
            completedOneShotPlayback,
            lastRootMotionBoneName.orEmpty(),
            lastRootMotionPoseContainsRoot ?: false,
            hasInitializedTime,
            root?.x ?: 0.0,
            root?.y ?: 0.0,
            root?.z ?: 0.0,
        )
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Cleared on every update, including the zero-weight early return, so a trigger from an
        // earlier update is never attached to a later output.
        pendingActionTriggerOutput = null
        // Weights at or below 0.0001 count as silent and skip evaluation. A playback restart or
        // release still has to run at zero weight, so either one bypasses the shortcut.
        if (weight <= 0.0001f && !updateContext.playbackRestart && !updateContext.playbackRelease) {
            return inactiveClipOutput(context, animInstance, "zero_weight_update_evaluate")
        }
        // Taken before the try so the finally block can report the total time even when evaluation
        // throws.
        val updateEvaluateStartNanos = System.nanoTime()
        try {
            PlayerAnimationStallDiagnostics.measureGraphContext(context, graphInstance.definition.id, "clip.updateEvaluate.handleActionTrigger", { clipEvaluateTraceDetail(context, null, "handleActionTrigger") }) {
                handleActionTrigger(context)
            }
            // Capture the trigger set by handleActionTrigger before evaluation runs
            val trigger = pendingActionTriggerOutput
            val output = onEvaluate(context)
            return PlayerAnimationStallDiagnostics.measureGraphContext(context, graphInstance.definition.id, "clip.updateEvaluate.attachTrigger", { clipEvaluateTraceDetail(context, animInstance, "attachTrigger") }) {
                attachTrigger(output, trigger)
            }
        } finally {
            // Runs on both normal return and exception, so slow updates that fail are still
            // recorded.
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                graphInstance.definition.id,
                "clip.updateEvaluate.total",
                updateEvaluateStartNanos,
            ) {
                clipEvaluateTraceDetail(context, animInstance, "total")
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
        /**
         * Read once at class initialisation. Setting either system property to "true" at startup
         * enables exit tracing; changing it later has no effect.
         */
        private val TRACE_EXIT_TIME = java.lang.Boolean.getBoolean("spark.anim_exit_time.trace") ||
            java.lang.Boolean.getBoolean("dbe.anim_exit_time.trace")
    }

}
