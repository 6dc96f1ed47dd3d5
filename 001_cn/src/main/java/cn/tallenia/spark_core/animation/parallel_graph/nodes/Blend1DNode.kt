/*
 * Blends the numbered inputs "pose0", "pose1" and so on along one float parameter. The
 * comma-separated thresholds mark where each input is fully weighted, and a parameter between two
 * neighbouring thresholds mixes those two inputs linearly. onInitialize parses the thresholds
 * once. onUpdate wraps or clamps blendParam, optionally smooths it, and stores the parameter and
 * per-input weights in fields. onEvaluate and computeChildWeight read those fields and fall back
 * to the unsmoothed parameter when nothing is stored. findBlendIndices is the shared lookup that
 * turns a parameter into a lower index, an upper index and a fraction between them.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * ImplId：blend_1d
 * 功能：按阈值在相邻姿态间按 1D 参数插值
 */
class Blend1DNode : NodeInstance() {

    /**
     * Kept in configured order, and its size defines how many inputs exist.
     */
    private var thresholds: List<Float> = emptyList()
    private var poseCount: Int = 0
    /**
     * Smoothed parameter from the last onUpdate; it stays null until then and is reset to null
     * when poseCount is below 1.
     */
    private var internalBlendParam: Float? = null
    /**
     * Smoothed per-input weights from the last onUpdate, indexed like thresholds.
     */
    private var internalChildWeights: FloatArray? = null

    override fun onInitialize(context: GraphContext) {
        val thresholdsStr = getStringParameter("thresholds", "0.0,1.0", context)
        // Entries that fail to parse are dropped, so "0, x ,1" yields [0.0, 1.0] and poseCount 2.
        thresholds = thresholdsStr.split(",").mapNotNull { it.trim().toFloatOrNull() }
        poseCount = thresholds.size

        // This only logs and initialization continues; onEvaluate later returns an empty pose for
        // such a node.
        if (poseCount < 2) {
            logger.error("Blend1D需要至少2个姿态，当前只有${poseCount}个")
        }

        // 检查阈值是否按升序排列
        val isAscending = thresholds.zipWithNext().all { (a, b) -> a <= b }
        if (!isAscending) {
            logger.warn("Blend1D阈值未按升序配置，这可能导致混合结果与预期不符: $thresholds")
        }

        logger.debug("Blend1D初始化: 阈值=$thresholds")
    }

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        // Without a graph context, the stored state from the previous update is left as it was.
        val graphContext = context.graphContext ?: return
        // Clearing both fields makes onEvaluate and computeChildWeight fall back to the unsmoothed
        // parameter.
        if (poseCount < 1) {
            internalBlendParam = null
            internalChildWeights = null
            return
        }
        val rawParam = getFloatParameter("blendParam", 0.0f, graphContext)
        val preprocessed = preprocessBlendParam(rawParam, graphContext)
        val smoothedParam = smoothBlendParam(context, preprocessed, graphContext)
        internalBlendParam = smoothedParam
        // Target weights come from the smoothed parameter and are then smoothed again with
        // weightSmoothTime, so the two delays can stack.
        val targetWeights = rebuildChildWeights(smoothedParam)
        internalChildWeights = smoothChildWeights(context, targetWeights, graphContext)
    }
    
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // poseCount 1 passes onUpdate's guard but stops here.
        if (poseCount < 2) {
            logger.warn("Blend1D姿态数量不足，返回空姿态")
            return NodeOutput(PoseData.empty(), RootMotionData.ZERO)
        }

        val rawParam = getFloatParameter("blendParam", 0.0f, context)
        val preprocessed = preprocessBlendParam(rawParam, context)
        // The smoothed value from onUpdate takes precedence; preprocessed is used only when no
        // update has stored one.
        val blendParam = internalBlendParam ?: preprocessed

        // With thresholds [0,1,2] and blendParam 1.5, this gives (1, 2, 0.5).
        val (lowerIdx, upperIdx, alpha) = findBlendIndices(blendParam)

        // 如果是边界情况（只有一个姿态影响）
        if (lowerIdx == upperIdx) {
            val input = getInputOrNull("pose$lowerIdx")
            val pose = input?.pose ?: PoseData.empty()
            val rootMotion = input?.rootMotion ?: RootMotionData.ZERO
            return NodeOutput.fromPoseWithRootMotionSource(pose, rootMotion, input)
        }

        val inputA = getInputOrNull("pose$lowerIdx")
        val inputB = getInputOrNull("pose$upperIdx")
        val poseA = inputA?.pose
        val poseB = inputB?.pose

        if (poseA == null && poseB == null) {
            logger.debug("Blend1DNode ${definition.id}: pose$lowerIdx/pose$upperIdx 均为空, blendParam=$blendParam, graphId=${graphInstance.definition.id}")
            return NodeOutput(PoseData.empty(), RootMotionData.ZERO)
        }
        // With only one side connected, that side is used at full weight regardless of alpha.
        if (poseA == null) {
            val rootMotion = inputB?.rootMotion ?: RootMotionData.ZERO
            // poseB cannot be null here, because the both-null case has already returned.
            return NodeOutput.fromPoseWithRootMotionSource(poseB!!, rootMotion, inputB)
        }
        if (poseB == null) {
            val rootMotion = inputA?.rootMotion ?: RootMotionData.ZERO
            return NodeOutput.fromPoseWithRootMotionSource(poseA, rootMotion, inputA)
        }

        // 混合两个姿态
        val data = poseA.blend(poseB, alpha)
        // The blend's metadata is replaced by the blend bookkeeping for inspection.
        val blendedPose = data.copy(metadata = mapOf(
                "blendParam" to blendParam,
                "lowerIndex" to lowerIdx,
                "upperIndex" to upperIdx,
                "blendAlpha" to alpha
        ))
        // Uses the unsmoothed parameter, so root motion can follow different inputs than the pose
        // while smoothing catches up.
        val rootMotionInputs = resolveRootMotionInputs(preprocessed)
        val blendedRootMotion = NodeOutput.blendAuthorizedRootMotion(*rootMotionInputs)
        val blendedRootMotionConfig = NodeOutput.blendAuthorizedRootMotionConfig(*rootMotionInputs)
        // Root motion counts as authorized only when a blended root-motion config exists.
        return NodeOutput.fromPose(
            blendedPose,
            blendedRootMotion,
                rootMotionAuthorized = blendedRootMotionConfig != null,
                rootMotionConfig = blendedRootMotionConfig,
                headLookControl = NodeOutput.blendHeadLook(inputA to (1f - alpha), inputB to alpha)
        ).withPlaybackFrom(
                inputA to (1f - alpha),
                inputB to alpha
        )
    }

    /**
     * Pairs each input with its weight; an unconnected input stays as a null entry.
     */
    private fun resolveRootMotionInputs(param: Float): Array<Pair<NodeOutput?, Float>> {
        val (lowerIdx, upperIdx, alpha) = findBlendIndices(param)
        if (lowerIdx == upperIdx) {
            val input = getInputOrNull("pose$lowerIdx")
            return arrayOf(input to 1f)
        }
        return arrayOf(
            getInputOrNull("pose$lowerIdx") to (1f - alpha),
            getInputOrNull("pose$upperIdx") to alpha
        )
    }

    /**
     * Scales the parent weight by this input's share. Ports not named "pose<n>" get the full base
     * weight, and indices at or beyond poseCount get 0.
     */
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val baseWeight = updateContext.weight
        if (baseWeight <= 0f || poseCount < 1) return 0f
        val graphContext = updateContext.graphContext ?: return super.computeChildWeight(targetPort, updateContext)
        val index = if (targetPort.startsWith("pose")) {
            // "pose2" gives 2, while "poseX" gives -1.
            targetPort.removePrefix("pose").toIntOrNull() ?: -1
        } else {
            -1
        }
        if (index < 0) return baseWeight
        val rawParam = getFloatParameter("blendParam", 0.0f, graphContext)
        val preprocessed = preprocessBlendParam(rawParam, graphContext)
        val rootMotionWeights = rebuildChildWeights(preprocessed)
        // Takes the element-wise max of the smoothed weights and the unsmoothed target, so an
        // input used by either the pose or the root motion keeps updating. For example, [0.8, 0.2]
        // and [0, 1] give [0.8, 1].
        val weights = internalChildWeights?.let { mergeChildWeights(it, rootMotionWeights) } ?: rootMotionWeights
        if (index >= weights.size) return 0f
        val w = weights[index].coerceIn(0f, 1f)
        if (w <= 0f) return 0f
        return baseWeight * w
    }

    /**
     * The shorter array is padded with 0.
     */
    private fun mergeChildWeights(left: FloatArray, right: FloatArray): FloatArray {
        val size = maxOf(left.size, right.size)
        val out = FloatArray(size)
        for (i in out.indices) {
            val l = left.getOrElse(i) { 0f }
            val r = right.getOrElse(i) { 0f }
            out[i] = maxOf(l, r)
        }
        return out
    }
    
    /**
     * thresholds must be non-empty, because first() and last() throw on an empty list.
     */
    private fun findBlendIndices(param: Float): Triple<Int, Int, Float> {
        // 参数小于等于第一个阈值
        if (param <= thresholds.first()) {
            return Triple(0, 0, 0f)
        }
        
        // 参数大于等于最后一个阈值
        if (param >= thresholds.last()) {
            val lastIdx = thresholds.size - 1
            return Triple(lastIdx, lastIdx, 0f)
        }
        
        // 查找参数在哪两个阈值之间
        for (i in 0 until thresholds.size - 1) {
            val lowerThreshold = thresholds[i]
            val upperThreshold = thresholds[i + 1]
            
            if (param >= lowerThreshold && param <= upperThreshold) {
                val range = upperThreshold - lowerThreshold
                // Intervals of 0.001 or narrower snap to the lower input.
                val alpha = if (range > 0.001f) {
                    (param - lowerThreshold) / range
                } else {
                    0f
                }
                return Triple(i, i + 1, alpha)
            }
        }
        
        // 理论上不应该到达这里
        logger.warn("未找到合适的混合区间: param=$param, thresholds=$thresholds")
        return Triple(0, 0, 0f)
    }

    private fun preprocessBlendParam(rawParam: Float, context: GraphContext): Float {
        // Each optional parameter is read defensively: any exception means wrapping is off or the
        // bound is absent.
        val wrapInput = try {
            when (val v = getParameter("wrapInput", context)) {
                is Boolean -> v
                is Number -> v.toInt() != 0
                is String -> v.equals("true", ignoreCase = true) || v == "1"
                else -> false
            }
        } catch (_: Exception) {
            false
        }
        val inputMin = try {
            when (val v = getParameter("inputMin", context)) {
                is Number -> v.toFloat()
                is String -> v.toFloatOrNull()
                else -> null
            }
        } catch (_: Exception) {
            null
        }
        val inputMax = try {
            when (val v = getParameter("inputMax", context)) {
                is Number -> v.toFloat()
                is String -> v.toFloatOrNull()
                else -> null
            }
        } catch (_: Exception) {
            null
        }
        var param = rawParam
        // Wrapping needs both bounds. With min 0 and max 360, a raw value of 370 becomes 10 and
        // -30 becomes 330, because Float.mod takes the divisor's sign.
        if (wrapInput && inputMin != null && inputMax != null && inputMax > inputMin) {
            val range = inputMax - inputMin
            if (range > 0f) {
                param = ((param - inputMin).mod(range)) + inputMin
            }
        } else {
            // Without valid wrap bounds, whichever bounds exist are clamped independently.
            if (inputMin != null) param = param.coerceAtLeast(inputMin)
            if (inputMax != null) param = param.coerceAtMost(inputMax)
        }
        return param
    }

    /**
     * Each update moves the fraction k = dt / smoothTime toward the target, capped at 1 so it
     * never overshoots. For example, prev 0, target 1, dt 0.016 and smoothTime 0.1 give k 0.16 and
     * a result of 0.16.
     */
    private fun smoothBlendParam(updateContext: UpdateContext, targetParam: Float, context: GraphContext): Float {
        val smoothTime = getFloatParameter("blendParamSmoothTime", 0.0f, context)
        // A teleport snaps straight to the target instead of easing.
        if (smoothTime <= 0f || updateContext.isTeleporting) {
            internalBlendParam = targetParam
            return targetParam
        }
        // The first smoothed update starts at the target, so it does not ease in from 0.
        val prev = internalBlendParam ?: targetParam
        val dt = updateContext.deltaTime
        if (dt <= 0f) {
            internalBlendParam = targetParam
            return targetParam
        }
        val k = (dt / smoothTime.coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
        val smoothed = prev + (targetParam - prev) * k
        internalBlendParam = smoothed
        return smoothed
    }

    private fun rebuildChildWeights(param: Float): FloatArray {
        // Weights sum to 1. With [0,1,2] and param 0.25, they are [0.75, 0.25, 0].
        val weights = FloatArray(poseCount)
        if (poseCount == 0 || thresholds.isEmpty()) return weights
        val (lowerIndex, upperIndex, alpha) = findBlendIndices(param)
        if (lowerIndex == upperIndex) {
            if (lowerIndex in weights.indices) weights[lowerIndex] = 1f
            return weights
        }
        if (lowerIndex in weights.indices) weights[lowerIndex] = 1f - alpha
        if (upperIndex in weights.indices) weights[upperIndex] = alpha
        return weights
    }

    /**
     * Applies the same step as smoothBlendParam to each element, clamped to 0..1.
     */
    private fun smoothChildWeights(updateContext: UpdateContext, target: FloatArray, context: GraphContext): FloatArray {
        val smoothTime = getFloatParameter("weightSmoothTime", 0.0f, context)
        // Copies keep the stored array separate from the target buffer.
        if (smoothTime <= 0f || updateContext.isTeleporting) return target.copyOf()
        val prev = internalChildWeights ?: return target.copyOf()
        // A change in input count discards the history and snaps to the target.
        if (prev.size != target.size) return target.copyOf()
        val dt = updateContext.deltaTime
        if (dt <= 0f) return target.copyOf()
        val k = (dt / smoothTime.coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
        return FloatArray(target.size) { i ->
            val next = prev[i] + (target[i] - prev[i]) * k
            next.coerceIn(0f, 1f)
        }
    }

    override fun getDebugCustomData(): Map<String, Any> {
        // Falls back to 0 when no update has stored a parameter.
        val param = internalBlendParam ?: 0f
        val (lowerIdx, upperIdx, alpha) = findBlendIndices(param)
        return mapOf(
            "currentBlendParam" to param,
            "lowerIndex" to lowerIdx,
            "upperIndex" to upperIdx,
            "blendAlpha" to alpha,
            "thresholds" to thresholds,
            "childWeights" to (internalChildWeights?.toList() ?: emptyList<Float>())
        )
    }

    override fun saveDebugState(): Any? {
        // Weights are saved as a List, so the saved state does not share the live array.
        return mapOf(
            "internalBlendParam" to internalBlendParam,
            "internalChildWeights" to internalChildWeights?.toList()
        )
    }

    override fun restoreDebugState(state: Any?) {
        // Non-map state is ignored.
        val map = state as? Map<String, Any?> ?: return
        // The parameter is always overwritten and becomes null if missing, while the weights are
        // replaced only when a list is present.
        internalBlendParam = (map["internalBlendParam"] as? Number)?.toFloat()
        val listWeights = map["internalChildWeights"] as? List<*>
        if (listWeights != null) {
            // Non-numeric entries restore as 0.
            internalChildWeights = FloatArray(listWeights.size) { i ->
                (listWeights[i] as? Number)?.toFloat() ?: 0f
            }
        }
    }
    
    companion object {
        /**
         * Matches the ImplId blend_1d in the class doc.
         */
        const val IMPL_ID = "blend_1d"
        private val logger: Logger = LoggerFactory.getLogger(Blend1DNode::class.java)
    }
}
