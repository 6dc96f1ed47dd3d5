/*
 * Rewrites animation curve values carried inside a pose, where each curve is a pseudo-bone named
 * with a prefix and its value sits in the x component of that bone's scale. Each update reads the
 * alpha parameter and clamps it. Each evaluate works through these steps: read the input pose,
 * choose a mode, collect target values from the list, map and graph parameters, then combine each
 * target with the current curve value and write it back. Only the weighted moving average mode
 * keeps state between frames: the last written value of each curve. That state is cleared on
 * deactivate and can be saved and restored for debugging.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.util.StringRepresentable
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import kotlin.math.max
import kotlin.math.min

/**
 * 曲线修改节点：对输入姿态的曲线值进行加法/缩放/混合等处理。
 */
class ModifyCurveNode : NodeInstance() {

    /**
     * Chooses how a target value combines with the current curve value; in every mode, alpha 0
     * leaves the current value unchanged.
     */
    enum class ApplyMode {
        ADD,
        SCALE,
        BLEND,
        WEIGHTED_MOVING_AVERAGE,
        REMAP_CURVE
    }

    /**
     * History for WEIGHTED_MOVING_AVERAGE, keyed by the curve name without its prefix and holding
     * the last finite value seen for each curve.
     */
    private val lastCurveValues: MutableMap<String, Float> = mutableMapOf()

    @Volatile
    private var internalAlpha: Float = 1.0f

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)

        val graphContext = context.graphContext ?: return
        val rawAlpha = getFloatParameter("alpha", 1.0f, graphContext)
        // A non-finite alpha falls back to 1 and anything else is clamped, so 1.7 becomes 1 and
        // -0.2 becomes 0.
        internalAlpha = if (rawAlpha.isFinite()) rawAlpha.coerceIn(0f, 1f) else 1.0f
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInputOrNull("inputPose")
        val sourcePose = input?.pose
        // With no input pose the node outputs an empty pose and zero root motion rather than
        // failing.
        if (input == null || sourcePose == null) return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        val rootMotion = input.rootMotion ?: RootMotionData.ZERO
        val alpha = internalAlpha

        // 解析应用模式
        val applyMode = when (val raw = getParameter("applyMode", context)) {
            // A missing mode means BLEND; strings match enum names ignoring case, so "add" selects
            // ADD, and unknown values also fall back to BLEND.
            null -> ApplyMode.BLEND
            is ApplyMode -> raw
            is String -> {
                ApplyMode.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
                    ?: ApplyMode.entries.firstOrNull {
                        (it as? StringRepresentable)?.serializedName?.equals(raw, ignoreCase = true) == true
                    }
                    ?: ApplyMode.BLEND
            }
            else -> ApplyMode.BLEND
        }

        val curveModifications = resolveCurveModifications(context)
        if (curveModifications.isEmpty()) {
            // Even with nothing to change, the moving average history is refreshed from the
            // incoming pose, so the next frame that has targets smooths from current values and
            // not from old ones.
            if (applyMode == ApplyMode.WEIGHTED_MOVING_AVERAGE) {
                updateWmaHistoryFromPose(sourcePose)
            }
            return NodeOutput.fromPoseWithRootMotionSource(sourcePose, rootMotion, input)
        }

        // 复制骨骼变换
        val modifiedBoneTransforms = sourcePose.boneTransforms.toMutableMap()

        // 应用曲线修改
        for ((curveName, newValue) in curveModifications) {
            // Names were stripped of the prefix when they were resolved, so it is added back here
            // to address the pseudo-bone.
            val boneName = CURVE_BONE_PREFIX + curveName

            // 尝试获取当前曲线值
            val currentValue = getCurveValue(boneName, sourcePose, context)

            val newCurveValue = when (applyMode) {
                ApplyMode.ADD -> processCurveAdd(currentValue, newValue, alpha)
                ApplyMode.SCALE -> processCurveScale(currentValue, newValue, alpha)
                ApplyMode.BLEND -> processCurveBlend(currentValue, newValue, alpha)
                ApplyMode.WEIGHTED_MOVING_AVERAGE -> {
                    // On the first frame for a curve there is no history, so the current value
                    // seeds the average. The target is passed as the first argument: target 1,
                    // last 0 and alpha 0.25 give 0.25.
                    val lastValue = lastCurveValues[curveName] ?: currentValue
                    processCurveWMA(newValue, lastValue, alpha)
                }
                ApplyMode.REMAP_CURVE -> processCurveRemap(currentValue, newValue, alpha)
            }

            // A non-finite result leaves that curve's incoming transform as it was.
            if (!newCurveValue.isFinite()) {
                logger.debug("ModifyCurveNode: 曲线 {} 计算结果无效 ({}), 跳过修改", curveName, newCurveValue)
                continue
            }

            // 将结果写回 scale.x
            val existingTransform = modifiedBoneTransforms[boneName]
            if (existingTransform != null) {
                // Only scale.x changes; the other components of the existing transform are kept.
                modifiedBoneTransforms[boneName] = existingTransform.copy(
                    scale = Vec3(
                        newCurveValue.toDouble(),
                        existingTransform.scale.y,
                        existingTransform.scale.z,
                    )
                )
            } else {
                // A curve missing from the pose gets a new entry with the first two vectors zero,
                // the value in x of the third, and 1 in its y and z.
                modifiedBoneTransforms[boneName] = KeyAnimData(
                    Vec3.ZERO,
                    Vec3.ZERO,
                    Vec3(newCurveValue.toDouble(), 1.0, 1.0),
                )
            }
        }

        // History is taken after the writes, so it holds the output values, including curves in
        // the pose that no target touched.
        if (applyMode == ApplyMode.WEIGHTED_MOVING_AVERAGE) {
            updateWmaHistoryFromOutput(modifiedBoneTransforms)
        }

        val modifiedPose = sourcePose.copy(boneTransforms = modifiedBoneTransforms)
        return NodeOutput.fromPoseWithRootMotionSource(modifiedPose, rootMotion, input)
    }

    /**
     * Every bone with the curve prefix is treated as a curve; non-finite values are skipped and
     * keep their older history.
     */
    private fun updateWmaHistoryFromOutput(boneTransforms: Map<String, KeyAnimData>) {
        for ((boneName, transform) in boneTransforms) {
            if (!boneName.startsWith(CURVE_BONE_PREFIX)) continue
            val curveName = boneName.removePrefix(CURVE_BONE_PREFIX)
            val value = transform.scale.x.toFloat()
            if (value.isFinite()) {
                lastCurveValues[curveName] = value
            }
        }
    }

    private fun updateWmaHistoryFromPose(pose: PoseData) {
        updateWmaHistoryFromOutput(pose.boneTransforms)
    }

    override fun onDeactivate() {
        // Reactivation therefore seeds the average from the current values again.
        lastCurveValues.clear()
    }

    private fun processCurveAdd(currentValue: Float, newValue: Float, alpha: Float): Float {
        // Current 0.2, target 0.5 and alpha 0.5 lerp from 0.2 toward 0.7, giving 0.45.
        val useNewValue = (currentValue + newValue)
        return lerp(currentValue, useNewValue, alpha)
    }

    private fun processCurveScale(currentValue: Float, newValue: Float, alpha: Float): Float {
        // Current 0.4, target 2 and alpha 1 give 0.8; alpha 0 keeps 0.4.
        val useNewValue = (currentValue * newValue)
        return lerp(currentValue, useNewValue, alpha)
    }

    private fun processCurveBlend(currentValue: Float, newValue: Float, alpha: Float): Float {
        return lerp(currentValue, newValue, alpha)
    }

    private fun processCurveWMA(currentValue: Float, lastValue: Float, alpha: Float): Float {
        // Alpha 1 takes the target outright and alpha 0 holds the last value.
        return currentValue * alpha + lastValue * (1.0f - alpha)
    }

    private fun processCurveRemap(currentValue: Float, newValue: Float, alpha: Float): Float {
        // 将 [newValue, 1] 区间的当前值重映射到 [0, 1]
        val remapScale = 1.0f / max(1.0f - newValue, 0.01f)
        // Threshold 0.5 and current 0.75 give 0.25 × 2 = 0.5; values below the threshold map to 0,
        // and results are capped at 1.
        val useNewValue = min(max(currentValue - newValue, 0.0f) * remapScale, 1.0f)
        return lerp(currentValue, useNewValue, alpha)
    }

    private fun lerp(a: Float, b: Float, t: Float): Float {
        // Clamps t again so callers cannot extrapolate past either end.
        return a + (b - a) * t.coerceIn(0f, 1f)
    }

    private fun resolveCurveModifications(context: GraphContext): Map<String, Float> {
        val result = mutableMapOf<String, Float>()

        val curveNamesRaw = getParameter("curveNames", context)
        val curveValuesRaw = getParameter("curveValues", context)

        if (curveNamesRaw is List<*> && curveValuesRaw is List<*>) {
            // Names and values pair by index, and extra entries in the longer list are ignored.
            val count = minOf(curveNamesRaw.size, curveValuesRaw.size)
            for (i in 0 until count) {
                val name = curveNamesRaw[i]?.toString()?.let { normalizeCurveName(it) }
                if (name.isNullOrBlank()) continue
                val value = resolveCurveValue(curveValuesRaw[i], context)
                if (value != null && value.isFinite()) {
                    result[name] = value
                }
            }
        }

        val curveMapRaw = getParameter("curveMap", context)
        if (curveMapRaw is Map<*, *>) {
            // Map entries are applied after the lists, so a curve named in both takes the map's
            // value.
            for ((key, value) in curveMapRaw) {
                val curveName = key?.toString()?.let { normalizeCurveName(it) }
                if (curveName.isNullOrBlank()) continue
                val curveValue = resolveCurveValue(value, context)
                if (curveValue != null && curveValue.isFinite()) {
                    result[curveName] = curveValue
                }
            }
        }

        return result
    }

    private fun normalizeCurveName(name: String): String {
        // Trimming and stripping the prefix make " _curve.jaw" and "jaw" refer to the same curve.
        return name.trim().removePrefix(CURVE_BONE_PREFIX)
    }

    private fun resolveCurveValue(value: Any?, context: GraphContext): Float? {
        return when (value) {
            is Number -> value.toFloat()
            is String -> {
                val trimmed = value.trim()
                // A leading "$" names a graph parameter whose value is read at evaluate time;
                // other strings are parsed as numbers, and strings that fail to parse give null.
                if (trimmed.startsWith("$") && !trimmed.startsWith("\\$")) {
                    val paramName = trimmed.removePrefix("$")
                    when (val resolved = context.getGraphParameter(paramName)) {
                        is Number -> resolved.toFloat()
                        is String -> resolved.toFloatOrNull()
                        else -> null
                    }
                } else {
                    trimmed.toFloatOrNull()
                }
            }
            else -> null
        }?.takeIf { it.isFinite() }
    }

    /**
     * Lookup order: the pose's finite scale.x, then the context curve of the same name, then 0.
     */
    private fun getCurveValue(boneName: String, pose: PoseData, context: GraphContext): Float {
        pose.boneTransforms[boneName]?.let {
            val value = it.scale.x.toFloat()
            if (value.isFinite()) return value
        }

        val curveName = boneName.removePrefix(CURVE_BONE_PREFIX)
        val contextValue = context.getCurve(curveName)
        if (contextValue != null && contextValue.isFinite()) {
            return contextValue
        }

        return 0.0f
    }

    /**
     * Returns a copy of the history, so later updates do not change the debug data already
     * returned.
     */
    override fun getDebugCustomData(): Map<String, Any> {
        return mapOf(
            "alpha" to internalAlpha,
            "lastCurveValuesCount" to lastCurveValues.size,
            "lastCurveValues" to lastCurveValues.toMap()
        )
    }

    /**
     * Pairs with restoreDebugState, which reads these same two keys.
     */
    override fun saveDebugState(): Any {
        return mapOf(
            "alpha" to internalAlpha,
            "lastCurveValues" to lastCurveValues.toMap()
        )
    }

    override fun restoreDebugState(state: Any?) {
        val map = state as? Map<*, *> ?: return
        // Alpha is replaced only when the saved value is a number; otherwise the current alpha
        // stays.
        map["alpha"]?.let { if (it is Number) internalAlpha = it.toFloat() }
        // History is replaced, not merged, and entries with a null key or a non-numeric value are
        // dropped.
        lastCurveValues.clear()
        (map["lastCurveValues"] as? Map<*, *>)?.forEach { (k, v) ->
            if (k != null) {
                (v as? Number)?.let {
                    lastCurveValues[k.toString()] = it.toFloat()
                }
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ModifyCurveNode::class.java)
        /**
         * The prefix that marks a bone as a curve; the name resolvers strip it and the write path
         * adds it back.
         */
        private const val CURVE_BONE_PREFIX = "_curve."
    }
}
