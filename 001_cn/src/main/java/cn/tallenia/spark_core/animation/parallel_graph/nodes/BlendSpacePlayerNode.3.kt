package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceNotifyTriggerMode
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

import net.minecraft.world.entity.Entity

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * BlendSpace 混合采样节点
 *
 * 根据输入参数（x/y）动态混合多个采样动画。
 *
 * 输入:
 * - x: Float - X 轴参数（1D/2D 都使用）
 * - y: Float - Y 轴参数（仅 2D 使用，可选）
 * - weight: Float - 节点混合权重
 * - sample0, sample1, ...: PoseData - 各采样输入
 *
 * 输出:
 * - pose: PoseData - 混合后的姿态
 * - rootMotion: RootMotionData - 混合后的根运动
 */
class BlendSpacePlayerNode : NodeInstance() {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
    }
    // ==================== 内部状态 ====================

    private var blendSpaceDefinition: BlendSpaceDefinition? = null

    // 参数平滑状态
    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    private var smoothedWeights: FloatArray? = null

    private val internalAnimInstances = mutableMapOf<Int, AnimInstance>()
    private val internalSampleStates = mutableMapOf<Int, InternalSampleState>()
    private val internalSampleCache = mutableMapOf<Int, NodeOutput>()

    // 节点参数覆盖优先，否则使用定义中的 Notify 触发模式
    private fun resolveNotifyTriggerMode(
        context: GraphContext,
        definition: BlendSpaceDefinition,
    ): BlendSpaceNotifyTriggerMode {
        // The camelCase key is checked first and the snake_case key only when it is blank; if both
        // are blank the definition's mode is used.
        val nodeOverride = getStringParameter("notifyTriggerMode", "", context)
            .ifBlank { getStringParameter("notify_trigger_mode", "", context) }
            .takeIf { it.isNotBlank() }
            ?.let(BlendSpaceNotifyTriggerMode::fromString)
        return nodeOverride ?: definition.notifyTriggerMode
    }

    // 解析播放速率，仅接受有限且非负的值
    private fun readPlayRate(value: Any?): Float? {
        val rate = when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
        // NaN, infinite and negative rates give null, so callers fall back instead of running time
        // backwards or without bound.
        return rate?.takeIf { it.isFinite() && it >= 0f }
    }

    // 将活跃内部采样的上一帧时间同步为当前动画时间
    private fun syncZeroWeightSampleTimes() {
        // Without smoothed weights there is no active set to sync, so nothing changes.
        val weights = smoothedWeights ?: return
        selectActiveInternalSampleIndices(weights, internalAnimInstances.keys).forEach { sampleIndex ->
            val instance = internalAnimInstances[sampleIndex] ?: return@forEach
            val state = internalSampleStates.getOrPut(sampleIndex) { InternalSampleState() }
            // Setting the previous time to the current time makes the next delta zero, so a sample
            // coming back from zero weight does not produce a jump in root motion or notifies.
            state.prevAnimTime = instance.typedTime
            state.hasInitializedTime = true
        }
    }

    // ==================== 核心求值 ====================

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Below the 0.001 weight threshold the node skips evaluation and reuses its last output,
        // unless a playback restart or release is pending; those still run the full update so
        // lifecycle state is reset or published.
        if (weight <= 0.001f && !updateContext.playbackRestart && !updateContext.playbackRelease) {
            return cachedOutput ?: NodeOutput(PoseData.empty(), RootMotionData.ZERO)
        }
        return super.onUpdateEvaluate(context, updateContext)
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val definition = blendSpaceDefinition
        if (definition == null) {
            logger.warn("BlendSpacePlayerNode 未初始化，返回空姿态")
            return NodeOutput(PoseData.empty(), RootMotionData.ZERO)
        }
        // A preview only applies when its entity id matches this animatable's entity; otherwise
        // graph parameters drive x and y.
        val previewClient = getClientBlendSpacePreview(definition.id)
        val hasPreviewClient = previewClient != null &&
            (context.animatable.animatable as? Entity)?.id == previewClient.entityId

        // 获取输入参数（优先使用平滑值）
        val x = smoothedX ?: definition.axisX.normalizeInput(
            if (hasPreviewClient) {
                previewClient.x
            } else {
                getFloatParameter("x", 0f, context)
            },
        )
        // A 1D space, or one without a Y axis, always gets y = 0 so the weight computation stays
        // well defined.
        val y = smoothedY ?: definition.axisY?.normalizeInput(
            if (definition.is2D()) {
                if (hasPreviewClient) {
                    previewClient.y
                } else {
                    getFloatParameter("y", 0f, context)
                }
            } else 0f,
        ) ?: 0f

        // 计算采样动画权重（优先使用平滑权重）
        val weights = measureEvaluateStage("weights") {
            smoothedWeights ?: computeWeights(x, y)
        }
        val activeInternalSampleIndices = selectActiveInternalSampleIndices(
            weights,
            internalAnimInstances.keys,
        )
        measureEvaluateStage("internalSamples") {
            // The cache is rebuilt every frame from the active samples only, so an output from a
            // sample that dropped out is never blended again.
            internalSampleCache.clear()
            activeInternalSampleIndices.forEach { sampleIndex ->
                val instance = internalAnimInstances[sampleIndex] ?: return@forEach
                internalSampleCache[sampleIndex] = evaluateInternalSample(sampleIndex, instance, context)
            }
        }

        // 收集各采样动画的姿态
        val poses = mutableListOf<Pair<PoseData, Float>>()
        val rootMotions = mutableListOf<Pair<RootMotionData, Float>>()

        // Samples at or below 0.001 are left out, so a blend of near-zero contributions does not
        // pull the pose.
        weights.forEachIndexed { index, w ->
            if (w > 0.001f) {
                // A connected sample input takes priority over the node's own internal animation
                // at the same index.
                val sampleOutput = getInputOrNull("sample$index") ?: internalSampleCache[index]
                sampleOutput?.pose?.let { poses.add(it to w) }
                sampleOutput?.rootMotion?.let { rootMotions.add(it to w) }
            }
        }

        // 权重混合姿态（仅在有权重的采样之间）
        val blendedPose = measureEvaluateStage("blendPose") {
            when {
                poses.isEmpty() -> PoseData.empty()
                // With a single contributing sample its pose is passed through unchanged, with no
                // blending step.
                poses.size == 1 -> poses[0].first
                else -> blendPoses(poses)
            }
        }
        val blendedRootMotion = measureEvaluateStage("blendRootMotion") {
            when {
                rootMotions.isEmpty() -> RootMotionData.ZERO
                rootMotions.size == 1 -> rootMotions[0].first
                else -> blendRootMotions(rootMotions)
            }
        }
        // Root motion is stripped from the pose here, after blending, while the blended root
        // motion is returned separately in the output.
        val normalizedPose = measureEvaluateStage("finalStripRootMotion") {
            stripRootMotionPoseIfNeeded(blendedPose, context).copy(
                metadata = mapOf(
                    "blendSpaceId" to definition.id,
                    "x" to x,
                    "y" to y,
                    "activeWeights" to weights.mapIndexedNotNull { index, weight ->
                        if (weight > 0.001f) "$index:$weight" else null
                    },
                ),
            )
        }

        val lifecycle = blendSpaceLifecycleData(definition)

        return NodeOutput(
            pose = normalizedPose,
            rootMotion = blendedRootMotion,
        ).copy(activeAnimation = lifecycle.toMap())
    }

    /**
     * Lifecycle and smoothing are reset so the first frame after activation computes fresh x, y
     * and weights; only IDLE instances are started, so running ones keep their time.
     */
    override fun onActivate() {
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
        internalAnimInstances.values.forEach { instance ->
            if (instance.state == AnimState.IDLE) {
                instance.start()
            }
        }
    }

    override fun onDeactivate() {
        clearOutputSyncInstance()
        internalAnimInstances.values.forEach { instance ->
            instance.forceReset()
        }
        // Clearing hasInitializedTime makes the next evaluation treat each sample as new rather
        // than taking a delta from a stale time.
        internalSampleStates.values.forEach { state ->
            state.prevAnimTime = 0f
            state.hasInitializedTime = false
            state.lastRootMotion = RootMotionData.ZERO
        }
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
    }

    override fun onPostUpdateInactive(context: UpdateContext) {
        val latestDefinition = blendSpaceDefinition
        val graphContext = context.graphContext
        if (graphContext != null && latestDefinition != null) {
            // A zero weight and a final flag are published once, so notify listeners see the blend
            // space end before its state is cleared.
            publishBlendSpaceNotifySnapshots(
                context,
                graphContext,
                latestDefinition,
                0f,
                resolveNotifyTriggerWeightThreshold(graphContext, latestDefinition),
                resolveNotifyTriggerMode(graphContext, latestDefinition),
                true,
                null,
            )
        }
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
        clearOutputSyncInstance()
        clearInternalInstanceWeights()
    }

    override fun onDestroy() {
        clearOutputSyncInstance()
        // Instances are unregistered from their sync group before the map is cleared; after
        // clear() they could no longer be reached.
        internalAnimInstances.values.forEach { it.holder.animController.unregisterExternalSyncGroupInstance(it) }
        internalAnimInstances.clear()
        internalSampleStates.clear()
        internalSampleCache.clear()
        resetBlendSpaceLifecycle()
        resetBlendSpaceSmoothing()
    }

    override fun getAnimInstancesForRootMotion(): Collection<AnimInstance> {
        // BlendSpace 混合多个采样的根运动，应让权重最大的采样驱动
        val weights = smoothedWeights ?: return emptyList()
        if (weights.isEmpty()) return emptyList()
        // 找到权重最大的采样 index
        var bestIndex = -1
        var bestWeight = 0f
        // The strict > with bestWeight starting at 0 means all-zero weights leave bestIndex at -1,
        // which yields an empty list. On a tie the lower index wins, and only indices that have an
        // internal instance are considered.
        for (i in weights.indices) {
            if (weights[i] > bestWeight && internalAnimInstances.containsKey(i)) {
                bestWeight = weights[i]
                bestIndex = i
            }
        }
        return internalAnimInstances[bestIndex]?.let { listOf(it) } ?: emptyList()
    }

    // ==================== BlendSpace 权重计算 ====================

    private fun computeWeights(x: Float, y: Float): FloatArray {
        // Without a definition an empty array is returned, so every per-weight loop does nothing.
        val def = blendSpaceDefinition ?: return FloatArray(0)
        // There is one weight per required input, so weights[i] lines up with input "sample$i".
        val size = def.requiredInputCount
        val weights = FloatArray(size)

        if (def.is1D()) {
            compute1DWeights(x, weights)
        } else {
            compute2DWeights(x, y, weights)
        }

        return weights
    }
}
