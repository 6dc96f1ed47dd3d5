package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.max

class BlendSpacePlayerNode : NodeInstance() {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
    }

    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    private var smoothedWeights: FloatArray? = null

    /**
     * 按采样槽建立的内部动画实例；key = sampleIndex。
     * 采样端口已连接的槽位不进入 map。
     */
    private val internalAnimInstances = mutableMapOf<Int, AnimInstance>()

    /**
     * 按采样槽的运行时状态，与 [internalAnimInstances] 同步建立。
     */
    private val internalSampleStates = mutableMapOf<Int, InternalSampleState>()

    private var playSpeed: Float = 1f
    private var loopEnabled: Boolean = true
    private var inTransitionTime: Float = 0f
    private var outTransitionTime: Float = 0f
    private var lifecycleWeight: Float = 0f
    private var lifecycleElapsed: Float = 0f
    private var lifecycleExiting: Boolean = false
    private var completedOneShotPlayback: Boolean = false

    /** 用于发布 clip.{tag}.* 图参数。 */
    private var clipTag: String? = null

    private var sourceModelIndex: ModelIndex? = null
    private var sourceModelOrigin: OModel? = null
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()

    private var resetSmoothingOnNextActiveUpdate: Boolean = true

    /**
     * 根运动输出策略：**始终透传，不做平面缩放。**
     */
    private fun applyRootMotionPlanarScale(rootMotion: RootMotionData, context: GraphContext): RootMotionData {
        return rootMotion
    }

    private fun filterRootMotion(rootMotion: RootMotionData, context: GraphContext): RootMotionData {
        // Drops the source animation reference because the output mixes several samples and has no
        // single source.
        return rootMotion.copy(sourceAnimation = null)
    }

    /** 预写入 clip.{tag}.timeRemaining（最长采样槽时长）。 */
    private fun publishInitialClipTimeRemaining() {
        val tag = clipTag ?: return
        // Uses the longest sample's length; with no loaded samples nothing is written.
        val maxLen = internalAnimInstances.values.map { it.maxLength }.maxOrNull() ?: return
        try {
            graphInstance.setParameter("clip.$tag.timeRemaining", maxLen)
        } catch (e: Exception) {
            logger.debug("BlendSpacePlayerNode {}: 预写入 clip.{}.timeRemaining 失败", definition.id, tag, e)
        }
    }

    /** 发布 clip.{tag}.timeRemaining / playRate（选主 sub-instance，速度相乘）。 */
    private fun publishClipTiming(effectiveSpeed: Float) {
        val tag = clipTag ?: return
        val sub = selectPrimaryWeightedInstance() ?: return
        // Clamped at zero so a clip whose time runs past its length never publishes a negative
        // remaining time.
        val timeRemaining = (sub.maxLength - sub.typedTime).coerceAtLeast(0f)
        // A non-finite or negative product is published as 1 so graph readers never see NaN,
        // infinity or a negative rate.
        val playRate = (sub.speed * effectiveSpeed).let { if (it.isFinite() && it >= 0f) it else 1f }
        try {
            graphInstance.setParameter("clip.$tag.timeRemaining", timeRemaining)
            graphInstance.setParameter("clip.$tag.playRate", playRate)
        } catch (e: Exception) {
            logger.debug("BlendSpacePlayerNode {}: 写入 clip.{} timing 失败", definition.id, tag, e)
        }
    }

    /**
     * 选主 sub-instance：**最大权重的**采样槽实例（权重相同取第一个）。
     *
     * smoothedWeights 缺失对应项时退回实例自身的 currentWeight。
     */
    private fun selectPrimaryWeightedInstance(): AnimInstance? {
        val weights = smoothedWeights
        return internalAnimInstances.entries.maxByOrNull { (sampleIndex, instance) ->
            weights?.getOrNull(sampleIndex) ?: instance.currentWeight
        }?.value
    }

    /**
     * 置零所有内部采样实例的 [AnimInstance.graphPlaybackWeight]。
     */
    private fun clearInternalInstanceWeights() {
        for (sub in internalAnimInstances.values) {
            sub.graphPlaybackWeight = 0f
        }
    }

    private fun resetBlendSpaceLifecycle() {
        lifecycleWeight = 0f
        lifecycleElapsed = 0f
        lifecycleExiting = false
        completedOneShotPlayback = false
    }

    private fun resetBlendSpaceSmoothing() {
        smoothedX = null
        smoothedY = null
        smoothedWeights = null
        resetSmoothingOnNextActiveUpdate = true
    }

    private fun updateBlendSpaceLifecycleWeight(context: UpdateContext) {
        // Prefers the animation delta, falls back to the raw delta, and uses 0 when neither is
        // finite and positive; a 0 delta makes moveWeightToward snap straight to the target.
        val animDt = context.animationDeltaTime.takeIf { it.isFinite() && it > 0f }
            ?: context.deltaTime.takeIf { it.isFinite() && it > 0f }
            ?: 0f
        // loop 模式：完成标记不会被置位，本区块可忽略；once 模式才需要实际比较。
        val nearNaturalEnd = isInBlendSpaceNaturalExitWindow()
        // Exiting is cleared only when none of the three exit causes holds, so a released or
        // finished playback keeps fading out instead of re-entering on the next update.
        if (!context.playbackRelease && !completedOneShotPlayback && !nearNaturalEnd) {
            lifecycleExiting = false
        }
        if (context.playbackRelease || completedOneShotPlayback || nearNaturalEnd) {
            lifecycleExiting = true
        }

        lifecycleElapsed += animDt
        val target = if (lifecycleExiting) 0f else 1f
        val duration = if (target > lifecycleWeight) inTransitionTime else outTransitionTime
        lifecycleWeight = moveWeightToward(lifecycleWeight, target, duration, animDt)
    }

    /**
     * Returns target at once when duration or delta is not positive, so a zero transition time
     * snaps the weight. Otherwise the step is delta/duration of the full 0..1 range: with duration
     * 0.25 and delta 0.05, each call moves 0.2, so 0→1 takes five updates.
     */
    private fun moveWeightToward(current: Float, target: Float, duration: Float, delta: Float): Float {
        if (duration <= 0f || delta <= 0f) return target
        val step = (delta / duration).coerceIn(0f, 1f)
        return when {
            current < target -> (current + step).coerceAtMost(target)
            current > target -> (current - step).coerceAtLeast(target)
            else -> current
        }.coerceIn(0f, 1f)
    }

    private fun updateBlendSpaceCompletion(weights: FloatArray?) {
        // Looping playback never sets the completion flag, and once set it stays set until
        // resetBlendSpaceLifecycle.
        if (loopEnabled || completedOneShotPlayback) return
        val activeSamples = selectActiveInternalSampleIndices(
            weights = weights ?: smoothedWeights ?: return,
            sampleIndices = internalAnimInstances.keys
        )
        if (activeSamples.isEmpty()) return

        // One-shot completion needs every active sample to be done, either EXIT or within 0.0001
        // of its length; a sample key with no instance counts as not done.
        completedOneShotPlayback = activeSamples.all { sampleIndex ->
            val instance = internalAnimInstances[sampleIndex] ?: return@all false
            instance.state == AnimState.EXIT ||
                instance.typedTime >= (instance.maxLength - 0.0001f).coerceAtLeast(0f)
        }
    }

    /**
     * The exit window starts outTransitionTime before the primary clip's end, so the fade-out can
     * finish by the end. Example: length 2.0 and out time 0.5 give exitStart 1.5. Looping or a
     * zero out time never enters the window.
     */
    private fun isInBlendSpaceNaturalExitWindow(): Boolean {
        if (loopEnabled || outTransitionTime <= 0f) return false
        val sub = selectPrimaryWeightedInstance() ?: return false
        val length = sub.maxLength.takeIf { it.isFinite() && it > 0f } ?: return false
        val time = sub.typedTime.takeIf { it.isFinite() } ?: return false
        val exitStart = (length - outTransitionTime).coerceAtLeast(0f)
        return time >= exitStart
    }

    private fun blendSpaceLifecycleData(definition: BlendSpaceDefinition): ActiveAnimationData {
        val sub = selectPrimaryWeightedInstance()
        val length = sub?.maxLength?.takeIf { it.isFinite() && it > 0f } ?: 0f
        val time = sub?.typedTime?.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
        val remaining = if (length > 0f) (length - time).coerceAtLeast(0f) else 0f
        val mode = if (loopEnabled) "loop" else "once"
        // The 0.001 threshold treats a fully faded-out node as inactive even while isActive() is
        // still true.
        val active = isActive() && lifecycleWeight > 0.001f
        val finished = !loopEnabled && completedOneShotPlayback
        // Branch order matters: finished wins over entering, and entering is reported only while
        // an in transition is still below full weight.
        val phase = when {
            !active && !finished -> "inactive"
            lifecycleExiting || finished -> "exiting"
            inTransitionTime > 0f && lifecycleWeight < 1f -> "entering"
            else -> "playing"
        }
        return ActiveAnimationData(
            active = active,
            playing = active || finished,
            finished = finished,
            loop = loopEnabled || lifecycleExiting || finished,
            definitionId = definition.id,
            pipelineNodeId = "blend_space",
            pipelineWeight = lifecycleWeight.coerceIn(0f, 1f),
            currentTime = max(lifecycleElapsed, time),
            remainingTime = remaining,
            completionRatio = if (length > 0f) (time / length).coerceIn(0f, 1f) else 0f,
            playbackMode = mode,
            phase = phase,
            reason = when {
                finished -> "blend_space_finished"
                lifecycleExiting -> "released"
                else -> ""
            },
            inTransitionTime = inTransitionTime,
            outTransitionTime = outTransitionTime
        )
    }

    /** 为每个未接数据端口的采样槽创建内部 AnimInstance，并从源模型（缺省为当前模型）加载动画 */
    private fun initializeInternalAnimInstances(context: GraphContext, definition: BlendSpaceDefinition) {
        val currentModelIndex = context.modelController.model?.index
        val modelIndex = sourceModelIndex ?: currentModelIndex
        if (modelIndex == null) {
            logger.warn(
                "BlendSpacePlayerNode {}: 模型为空，无法加载混合空间 {} 的采样动画",
                this.definition.id,
                definition.id
            )
            return
        }
        // The source model origin is resolved once and kept; the current model's origin is used
        // when the source index matches it, otherwise it is looked up by index.
        if (sourceModelOrigin == null) {
            sourceModelOrigin = if (modelIndex == currentModelIndex) {
                context.modelController.model?.origin
            } else {
                OModel.getOrEmpty(modelIndex)
            }
        }

        val animSet = OAnimationSet.getOrEmpty(modelIndex)
        for (sample in definition.samples) {
            val id = sample.animation
            val sampleIndex = sample.sampleIndex
            if (id.isBlank()) continue
            // Samples fed through a connected port get no internal instance, so every key in
            // internalAnimInstances is an unconnected sample.
            if (isSamplePortConnected(sampleIndex)) continue
            // Already built slots are skipped, so calling this again only adds newly loadable
            // samples and keeps existing playback state.
            if (internalAnimInstances.containsKey(sampleIndex)) continue
            val anim = animSet.getAnimation(id) ?: run {
                logger.error("BlendSpacePlayerNode ${definition.id}: 动画 '$id' 不存在于模型 $modelIndex")
                continue
            }
            val animIndex = AnimIndex(modelIndex, id)
            val inst = AnimInstance(context.animatable, animIndex).apply {
                speed = playSpeed
                loopOverride = if (loopEnabled) Loop.TRUE else Loop.ONCE
                syncMarkerNameRemap = this@BlendSpacePlayerNode.syncMarkerNameRemap
                // Starts at zero weight; the blend weights are applied per update through
                // graphPlaybackWeight.
                weight = 0f
                selfDriving = true
                maxLength = anim.animationLength
                // The callback captures this slot's sampleIndex, so a refresh is routed back to
                // the matching slot.
                onRefresh = { refreshedInstance ->
                    onSampleRefresh(sampleIndex, refreshedInstance)
                }
            }
            internalAnimInstances[sampleIndex] = inst
            // getOrPut keeps an existing state for a slot rather than replacing it.
            internalSampleStates.getOrPut(sampleIndex) { InternalSampleState() }
        }
        if (logger.isDebugEnabled) {
            val loadedSamples = internalAnimInstances.keys.sorted()
            val sampleCount = definition.samples.count { it.animation.isNotBlank() }
            logger.debug(
                "[BlendSpaceSamples] node={} blendSpace={} model={} loaded={} total={}",
                this.definition.id,
                definition.id,
                modelIndex,
                loadedSamples,
                sampleCount
            )
        }
    }

}
