/*
 * On each update, maps the distance traveled to a time on the named animation's distance curve. It
 * then derives a play rate that would move from the previous time to that time within this frame's
 * delta, clamped to a range. The matched time is kept in the memory store under "matched_time" and
 * serves as the next frame's previous time, unless a non-negative previous_time input overrides
 * it. Plain evaluation returns only a result marked update_required.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceCurveType
import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceMatchResultData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

import org.joml.Vector2f

/**
 * 将已走过的距离映射到最接近的动画时间。
 */
class DistanceMatchTimeNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny(DistanceMatchResultData(reason = "update_required"))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Each setting accepts two port spellings, and the second read serves as the default.
        // Snake_case is read first for distance and curve type, while camelCase comes first for
        // the animation name.
        val distance = inputFloat("distance_traveled", context, inputFloat("distanceTraveled", context))
        val animationName = inputString("animationName", context, inputString("animation_name", context))
        val curveType = DistanceCurveType.fromString(
            inputString("curve_type", context, inputString("curveType", context, "LINEAR"))
        )
        val clampVec = readVec2("play_rate_clamp", context, Vector2f(0.75f, 1.25f))
        val previousTime = run {
            // Any negative input, including the -1 default, means the stored matched time is used,
            // or 0 if nothing is stored yet.
            val inputValue = inputFloat("previous_time", context, -1f)
            if (inputValue >= 0f) inputValue else (updateContext.memoryStore.read<Float?>(id, "matched_time") ?: 0f)
        }
        val curve = context.getDistanceCurve(animationName, curveType)
        val result = if (curve == null) {
            // Without a curve, the previous time becomes the matched time, so the write below
            // stores that value again.
            DistanceMatchResultData(previousTime, 1f, 0f, false, "missing_curve")
        } else {
            val matchedTime = curve.getTimeAtDistance(distance)
            // Example: previous 1.0, matched 1.1 and delta 0.05 give a raw rate of about 2, which
            // the default range clamps to 1.25. A delta of zero or less yields 1 instead of
            // dividing.
            val idealPlayRate = if (updateContext.deltaTime > 0f) {
                ((matchedTime - previousTime) / updateContext.deltaTime).coerceIn(clampVec.x, clampVec.y)
            } else {
                1f
            }
            DistanceMatchResultData(
                matchedTime = matchedTime,
                matchedPlayRate = idealPlayRate,
                remainingDistance = curve.getRemainingDistance(matchedTime),
                valid = true,
                reason = "matched"
            )
        }
        updateContext.memoryStore.write(id, "matched_time", result.matchedTime)
        return NodeOutput.fromAny(result)
    }

    /**
     * Accepts a Vector2f or a list. Missing or non-numeric list entries fall back to the matching
     * component of the default.
     */
    private fun readVec2(name: String, context: GraphContext, default: Vector2f): Vector2f {
        return when (val raw = inputAny(name, context)) {
            is Vector2f -> raw
            is List<*> -> Vector2f(
                (raw.getOrNull(0) as? Number)?.toFloat() ?: default.x,
                (raw.getOrNull(1) as? Number)?.toFloat() ?: default.y
            )
            else -> default
        }
    }
}
