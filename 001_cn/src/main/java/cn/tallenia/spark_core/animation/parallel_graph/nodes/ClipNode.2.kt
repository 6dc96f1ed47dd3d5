package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationTriggerData
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class ClipNode(
    definition: NodeDefinition
) : NodeInstance(definition) {
    
    // 动画实例缓存
    private var animInstance: AnimInstance? = null
    
    // 上一帧的姿态
    private var lastPose: PoseData? = null
    private var prevAnimTime: Float = 0f
    
    // 源模型信息
    private var animationName: String = ""
    private var sourceModelIndex: ModelIndex? = null
    private var sourceModelOrigin: OModel? = null

    private var playSpeed: Float = 1f

    private var lastHandledAnimationRequestToken: String? = null
    private var lastCompletedAnimationRequestToken: String? = null
    private var activeAnimationRequestName: String? = null
    private var activeAnimationRequestPayload: Any? = null
    private var diagnosticAnimationRequestName: String? = null
    private var diagnosticAnimationRequestToken: String? = null
    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null
    private var pendingExternalPlaybackRequestToken: String? = null
    private var completedOneShotPlayback: Boolean = false
    private var playbackSerial: Long = 0L
    private var playbackElapsed: Float = 0f
    private var playbackInterrupted: Boolean = false

    internal fun rebindExternalAnimation(
        context: GraphContext,
        binding: ClipExternalBinding?,
        requestToken: String?,
        forceRestart: Boolean
    ): Boolean {
        val targetAnimationName = binding?.animationName?.trim().orEmpty()
        val currentModelIndex = context.modelController.model?.index
        // A blank animation name unbinds the clip: there is no target model, and the request names
        // below become null.
        val targetModelIndex = if (targetAnimationName.isBlank()) {
            null
        } else {
            val resolvedSource = resolveClipSourceModelIndex(
                modelSourceType = null,
                modelSourcePath = binding?.sourceModelPath,
                modelSourceKind = binding?.sourceModelType,
                currentModelIndex = currentModelIndex
            )
            // If the source model cannot be resolved, return before any field changes so the
            // previous binding stays intact.
            resolvedSource.modelIndex ?: run {
                logger.error("ClipNode ${definition.id}: ${resolvedSource.error ?: "无法获取ModelIndex"}")
                return false
            }
        }

        val sameTarget = animationName == targetAnimationName && sourceModelIndex == targetModelIndex
        if (sameTarget && !forceRestart) {
            return true
        }

        val currentInstance = animInstance
        // On a new target, detach the old instance (zero weight, leave the sync group, drop the
        // callback) before discarding it. With the same target and forceRestart, the instance is
        // only reset.
        if (!sameTarget) {
            currentInstance?.let { instance ->
                instance.graphPlaybackWeight = 0f
                instance.holder.animController.unregisterExternalSyncGroupInstance(instance)
                instance.onRefresh = null
                instance.forceReset()
            }
            animInstance = null
        } else {
            currentInstance?.forceReset()
        }

        animationName = targetAnimationName
        sourceModelIndex = targetModelIndex
        sourceModelOrigin = targetModelIndex?.let { index ->
            if (index == currentModelIndex) context.modelController.model?.origin else OModel.getOrEmpty(index)
        }
        lastPose = null
        lastCompletedAnimationRequestToken = null
        completedOneShotPlayback = false
        playbackElapsed = 0f
        playbackInterrupted = false
        activeAnimationRequestName = targetAnimationName.takeIf { it.isNotBlank() }
        activeAnimationRequestPayload = null
        pendingActionTriggerOutput = null
        replacePlaybackRequestToken(null)
        diagnosticAnimationRequestName = targetAnimationName.takeIf { it.isNotBlank() }
        // An external token is kept only when it is non-blank and an animation is bound.
        val externalRequestToken = requestToken?.trim()?.takeIf { it.isNotEmpty() && targetAnimationName.isNotBlank() }
        pendingExternalPlaybackRequestToken = externalRequestToken
        diagnosticAnimationRequestToken = pendingExternalPlaybackRequestToken
        resetRootMotionState()
        return true
    }

    internal fun bindExternalAnimationSample(
        context: GraphContext,
        binding: ClipExternalBinding,
        requestToken: String?,
        sampleTime: Double,
        holdingTail: Boolean,
        sampleDiscontinuity: Boolean = false
    ): Boolean {
        val retainedPlaybackRequestToken = currentPlaybackRequestToken()
        val previousAnimInstance = animInstance
        if (!rebindExternalAnimation(context, binding, requestToken, forceRestart = false)) {
            return false
        }
        // The rebind above always clears the playback token, so the token captured before it is
        // put back here; a blank token counts as none.
        replacePlaybackRequestToken(retainedPlaybackRequestToken.takeIf { it.isNotBlank() })
        val instance = ensureAnimInstance(context) ?: return false
        // The rebind only drops animInstance when the target changed, so a different instance
        // means this call started a new binding.
        val rebound = previousAnimInstance !== instance
        if (sampleDiscontinuity && !rebound) {
            completedOneShotPlayback = false
            lastCompletedAnimationRequestToken = null
            playbackInterrupted = false
            pendingExternalPlaybackRequestToken =
                if (instance.state == AnimState.IDLE && requestToken != null) {
                    requestToken.trim().takeIf { token -> token.isNotEmpty() }
                } else null
        }
        // Holding the tail freezes playback at speed 0.
        instance.speed = if (holdingTail) 0f else playSpeed
        // A sample within 1.0e-6 s of the end counts as past the timeline, so a clip resting on
        // its last frame is not restarted by rounding.
        val playableTimeline = sampleTime.isFinite() && sampleTime < instance.maxLength - 1.0e-6
        rebasePlaybackSampleTime(
            targetSeconds = sampleTime,
            ensurePlaying = rebound || sampleDiscontinuity || (!holdingTail && playableTimeline),
            recordPlaybackRequest = false,
            externallyAuthorizedStart = true
        )
        // Stop only after the rebase, because the rebase may have started the instance while the
        // time was being set.
        if (holdingTail && instance.state == AnimState.WORK) {
            instance.stop()
        }
        return true
    }

    private fun beginPlaybackRequest(explicitToken: String? = null) {
        // Bump the serial first so that each request gets a distinct fallback token.
        playbackSerial += 1L
        val resolvedToken = explicitToken?.trim()?.takeIf { it.isNotEmpty() }
            ?: fallbackPlaybackRequestToken(playbackSerial)?.trim()?.takeIf { it.isNotEmpty() }
        lastHandledAnimationRequestToken = resolvedToken
        diagnosticAnimationRequestToken = resolvedToken
    }

    protected fun currentPlaybackSampleTime(): Double? =
        animInstance?.typedTime?.toDouble()?.takeIf { it.isFinite() }

    protected fun rebasePlaybackSampleTime(
        targetSeconds: Double,
        ensurePlaying: Boolean,
        recordPlaybackRequest: Boolean = true,
        externallyAuthorizedStart: Boolean = false
    ) {
        val instance = animInstance ?: return
        if (!targetSeconds.isFinite()) return
        // A zero or non-finite length leaves the time untouched.
        val length = instance.maxLength.takeIf { it.isFinite() && it > 0f } ?: return
        if (ensurePlaying) {
            startIfIdle(instance, recordPlaybackRequest, externallyAuthorizedStart)
        }
        // Example of the wrap below with length 2: a target of -0.5 becomes 1.5 and 5 becomes 1.
        // Non-looping clips are clamped, so -0.5 becomes 0.
        val rawTarget = targetSeconds.toFloat()
        // 循环动画将目标时间回绕到 [0, length)，否则夹到动画长度内
        val target = if (instance.effectiveLoop == Loop.TRUE) {
            (rawTarget % length + length) % length
        } else {
            rawTarget.coerceIn(0f, length)
        }
        instance.time = target
        prevAnimTime = target
        playbackElapsed = target
        instance.recordAssetTickRange(target, target, 0f, 0f)
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(ClipNode::class.java)
    }
}
