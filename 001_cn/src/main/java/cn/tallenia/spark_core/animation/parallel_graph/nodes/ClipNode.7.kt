package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import org.slf4j.LoggerFactory

/**
 * 片段节点。
 */
open class ClipNode : NodeInstance() {
    /**
     * 动画名称。
     */
    private var animationName: String = ""
    /**
     * 播放模式。
     */
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    /**
     * 同步组名称。
     */
    private var syncGroupName: String? = null
    /**
     * 同步方式。
     */
    private var syncMethod: AnimInstance.SyncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC
    /**
     * 同步角色。
     */
    private var syncRole: AnimInstance.SyncRole = AnimInstance.SyncRole.CAN_BE_LEADER
    /**
     * 片段标签。
     */
    private var clipTag: String? = null
    /**
     * 是否固定采样。
     */
    private var fixedSampleActive: Boolean = false
    /**
     * 固定采样时是否推进时间。
     */
    private var fixedSampleAdvancesTime: Boolean = false
    /**
     * 进入过渡时间。
     */
    private var inTransitionTime: Float = 0.15f
    /**
     * 退出过渡时间。
     */
    private var outTransitionTime: Float = 0.15f

    /**
     * One logger shared by all clip nodes; each trace below returns early unless both diagnostics
     * and INFO logging are on.
     */
    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }
    /**
     * Last signature logged by each trace, kept per node instance. Each trace has its own field so
     * one kind of trace never suppresses another.
     */
    private var lastClipWeightDecisionTraceSignature: String = ""
    private var lastClipZeroLifecycleTraceSignature: String = ""

    /**
     * Logs a weight decision for sprint clips, or when the graph or current weight is near zero
     * (at most 0.0001).
     */
    private fun traceClipWeightDecision(
        context: GraphContext,
        updateContext: UpdateContext,
        instance: AnimInstance,
        reason: String,
        graphPlaybackWeight: Float,
        previousWeight: Float,
        previousCurrentWeight: Float,
        fixedSampleSyncActive: Boolean
    ) {
        // Checked first so that no strings are formatted while tracing is off.
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val relevant = animationName.contains("sprint", ignoreCase = true)
            || clipTag?.contains("sprint", ignoreCase = true) == true
            || graphPlaybackWeight <= 0.0001f
            || instance.currentWeight <= 0.0001f
        if (!relevant) return
        // The signature leaves out the deltas and transition times, so a change in only those
        // values does not log again.
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            reason,
            instance.state.toString(),
            "%.3f".format(weight),
            "%.3f".format(graphPlaybackWeight),
            "%.3f".format(instance.weight),
            "%.3f".format(instance.currentWeight),
            fixedSampleActive.toString(),
            fixedSampleSyncActive.toString(),
            updateContext.playbackRelease.toString()
        ).joinToString("|")
        // A signature equal to the previous one is skipped, so a weight state that holds across
        // many frames is logged once.
        if (signature == lastClipWeightDecisionTraceSignature) return
        lastClipWeightDecisionTraceSignature = signature
        logger.info(
            "[ClipWeightDecisionTrace] node={} graph={} animation={} tag={} state={} reason={} nodeWeight={} graphWeight={} instanceWeightBefore={} currentWeightBefore={} instanceWeightAfter={} currentWeightAfter={} fixedSample={} fixedSampleSync={} completedOnce={} playbackRelease={} delta={} animDelta={} inTime={} outTime={}",
            definition.id,
            graphInstance.definition.id,
            animationName,
            clipTag ?: "-",
            instance.state,
            reason,
            "%.3f".format(weight),
            "%.3f".format(graphPlaybackWeight),
            "%.3f".format(previousWeight),
            "%.3f".format(previousCurrentWeight),
            "%.3f".format(instance.weight),
            "%.3f".format(instance.currentWeight),
            fixedSampleActive,
            fixedSampleSyncActive,
            isCompletedIdleOneShot(instance),
            updateContext.playbackRelease,
            "%.4f".format(updateContext.deltaTime),
            "%.4f".format(updateContext.animationDeltaTime),
            "%.3f".format(inTransitionTime),
            "%.3f".format(outTransitionTime)
        )
    }
    private var lastClipTimeSyncTraceSignature: String = ""

    /**
     * Logs time advance for sprint or run clips, and only when time went back, stalled, hit the
     * start, or the clip is fixed-sampled or in a sync group.
     */
    private fun traceClipTimeSync(
        context: GraphContext?,
        updateContext: UpdateContext,
        instance: AnimInstance,
        stateBeforeAdvance: AnimState,
        timeBeforeAdvance: Float,
        timeAfterAdvance: Float,
        effectiveSpeed: Float
    ) {
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val relevant = animationName.contains("sprint", ignoreCase = true)
            || animationName.contains("run", ignoreCase = true)
            || clipTag?.contains("sprint", ignoreCase = true) == true
        if (!relevant) return
        // The 0.0001 tolerance keeps float noise from counting as a stall or a rewind.
        val moved = kotlin.math.abs(timeAfterAdvance - timeBeforeAdvance)
        // A loop wrap counts here. For example, going from 0.95 to 0.02 gives 0.0201 < 0.95.
        val resetOrBack = timeAfterAdvance + 0.0001f < timeBeforeAdvance
        // IDLE is excluded because an idle clip is not expected to advance even when its speed is
        // positive.
        val stoppedWhileSpeed = effectiveSpeed > 0.0001f && moved <= 0.0001f && instance.state != AnimState.IDLE
        // For example, going from 0.5 to 0.0 is a reset. Staying at 0.0 is not, because the time
        // before must exceed 0.001.
        val nearStart = timeAfterAdvance <= 0.001f && timeBeforeAdvance > 0.001f
        val shouldLog = resetOrBack || stoppedWhileSpeed || nearStart || fixedSampleActive || syncGroupName != null
        if (!shouldLog) return
        // The first matching case wins, so a stall is reported over a wrap. The reason is part of
        // the signature, so a change of reason logs again.
        val reason = when {
            stoppedWhileSpeed -> "time_stopped_while_speed"
            resetOrBack -> "time_back_or_loop"
            nearStart -> "time_reset_to_start"
            fixedSampleActive -> "fixed_sample_active"
            else -> "sync_group_member"
        }
        // With a null context the graph id is empty here, but the log line falls back to the
        // node's own graph.
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            reason,
            stateBeforeAdvance.toString(),
            instance.state.toString(),
            formatTraceFloat(timeBeforeAdvance),
            formatTraceFloat(timeAfterAdvance),
            formatTraceFloat(effectiveSpeed),
            syncGroupName ?: "-",
            fixedSampleActive.toString(),
            context?.graphDefinition?.id?.toString().orEmpty()
        ).joinToString("|")
        if (signature == lastClipTimeSyncTraceSignature) return
        lastClipTimeSyncTraceSignature = signature
        logger.info(
            "[ClipTimeSyncTrace] node={} graph={} animation={} tag={} reason={} stateBefore={} stateAfter={} before={} after={} delta={} max={} effectiveSpeed={} animDelta={} fixedSample={} fixedAdvances={} syncGroup={} syncMethod={} syncRole={} instanceGroup={} instanceRole={} weight={} currentWeight={} thread={}",
            definition.id,
            context?.graphDefinition?.id ?: graphInstance.definition.id,
            animationName,
            clipTag ?: "-",
            reason,
            stateBeforeAdvance,
            instance.state,
            formatTraceFloat(timeBeforeAdvance),
            formatTraceFloat(timeAfterAdvance),
            formatTraceFloat(timeAfterAdvance - timeBeforeAdvance),
            formatTraceFloat(instance.maxLength),
            formatTraceFloat(effectiveSpeed),
            formatTraceFloat(updateContext.animationDeltaTime),
            fixedSampleActive,
            fixedSampleAdvancesTime,
            syncGroupName ?: "-",
            syncMethod,
            syncRole,
            instance.syncGroupName ?: "-",
            instance.syncRole,
            formatTraceFloat(instance.weight),
            formatTraceFloat(instance.currentWeight),
            Thread.currentThread().name
        )
    }

    /**
     * Logs sprint clip data that is active but has a lifecycle weight at or below 0.0001. The
     * instance may be null; its weights and times are then printed as 0 and its state as "-".
     */
    private fun traceClipZeroLifecycle(
        context: GraphContext,
        instance: AnimInstance?,
        data: ActiveAnimationData
    ) {
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        // The weight and active checks come before the name checks, so the string searches run
        // only for active zero-weight data.
        val relevant = data.active && data.weight <= 0.0001f &&
            (animationName.contains("sprint", ignoreCase = true) ||
                data.name.contains("sprint", ignoreCase = true) ||
                clipTag?.contains("sprint", ignoreCase = true) == true)
        if (!relevant) return
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            instance?.state.toString(),
            data.phase,
            "%.3f".format(data.elapsed),
            "%.3f".format(data.progress),
            "%.3f".format(instance?.weight ?: 0f),
            "%.3f".format(instance?.currentWeight ?: 0f)
        ).joinToString("|")
        if (signature == lastClipZeroLifecycleTraceSignature) return
        lastClipZeroLifecycleTraceSignature = signature
        logger.info(
            "[ClipZeroLifecycleTrace] node={} graph={} animation={} tag={} dataName={} state={} active={} phase={} lifecycleWeight={} instanceWeight={} currentWeight={} time={} length={} progress={} inTime={} outTime={} mode={} loop={} sourceThread={}",
            definition.id,
            graphInstance.definition.id,
            animationName,
            clipTag ?: "-",
            data.name,
            instance?.state ?: "-",
            data.active,
            data.phase,
            "%.3f".format(data.weight),
            "%.3f".format(instance?.weight ?: 0f),
            "%.3f".format(instance?.currentWeight ?: 0f),
            "%.3f".format(instance?.typedTime ?: 0f),
            "%.3f".format(instance?.maxLength ?: 0f),
            "%.3f".format(data.progress),
            "%.3f".format(inTransitionTime),
            "%.3f".format(outTransitionTime),
            playbackMode,
            instance?.effectiveLoop ?: "-",
            Thread.currentThread().name
        )
    }

}
