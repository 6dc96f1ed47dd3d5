/*
 * Drives an animation's playback time from distance traveled: each evaluation looks up a distance
 * curve for the named animation, finds the time at which the curve reaches the given distance, and
 * derives a play rate from how far that time moved since the previous frame. Results are written
 * as graph parameters under "dm.<id>" instead of being returned in NodeOutput, and
 * getDebugCustomData reads them back from there. lastMatchedTime and initialized carry state
 * between frames and are reset on initialize, activate and deactivate, so the first evaluation
 * after any of these reports a play rate of 1.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceCurveType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import org.joml.Vector2f
import org.slf4j.LoggerFactory

class AdvanceTimeByDistanceMatchingNode : NodeInstance() {

    private var lastMatchedTime: Float = 0.0f
    private var initialized: Boolean = false

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        initialized = false
        lastMatchedTime = 0.0f
    }

    override fun onActivate() {
        super.onActivate()
        initialized = false
        lastMatchedTime = 0.0f
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val distanceTraveled = getFloatParameter("distanceTraveled", 0f, context)
        val animationName = getStringParameter("animationName", "", context)
            .ifBlank { getStringParameter("animation_name", "", context) }
        val curveTypeStr = getStringParameter("curveType", "LINEAR", context)
        val playRateClamp = getVec2ParameterLocal("playRateClamp", Vector2f(0.75f, 1.25f), context)
        val previousTimeParam = getFloatParameter("previousTime", -1f, context)

        val curveType = DistanceCurveType.fromString(curveTypeStr)
        // A non-negative previousTime parameter overrides the stored time; its -1 default marks it
        // as not supplied, and without stored state the previous time is 0.
        val previousTime = when {
            previousTimeParam >= 0f -> previousTimeParam
            initialized -> lastMatchedTime
            else -> 0f
        }

        val curve = context.getDistanceCurve(animationName, curveType)
        if (curve == null) {
            // Without a curve the node still publishes neutral outputs: rate 1, time unchanged and
            // zero remaining distance.
            writeOutputParams(1f, previousTime, 0f)
            return NodeOutput.empty()
        }

        val matchedTime = curve.getTimeAtDistance(distanceTraveled)
        val remainingDistance = curve.getRemainingDistance(matchedTime)
        val deltaTime = context.deltaTime
        val idealAdvance = matchedTime - previousTime
        // Example: previous 0.5, matched 0.53, deltaTime 0.016 gives an ideal rate of 1.875,
        // clamped to 1.25 by the default range 0.75..1.25. The rate stays 1 on the first frame
        // after a reset and whenever deltaTime is not positive, so the division never sees zero.
        val matchedPlayRate = if (deltaTime > 0f && initialized) {
            (idealAdvance / deltaTime).coerceIn(playRateClamp.x, playRateClamp.y)
        } else {
            1f
        }

        // Stored after every successful match so the next frame measures its advance from this
        // time.
        lastMatchedTime = matchedTime
        initialized = true

        writeOutputParams(matchedPlayRate, matchedTime, remainingDistance)
        return NodeOutput.empty()
    }

    override fun onDeactivate() {
        super.onDeactivate()
        initialized = false
        lastMatchedTime = 0.0f
    }

    /**
     * Accepts a Vector2f, or a list or array whose first two numeric entries become x and y; a
     * missing or non-numeric entry falls back to that default component, and any other type or an
     * exception yields the whole default.
     */
    private fun getVec2ParameterLocal(name: String, default: Vector2f, context: GraphContext): Vector2f {
        return try {
            when (val raw = getParameter(name, context)) {
                is Vector2f -> raw
                is List<*> -> {
                    val x = (raw.getOrNull(0) as? Number)?.toFloat() ?: default.x
                    val y = (raw.getOrNull(1) as? Number)?.toFloat() ?: default.y
                    Vector2f(x, y)
                }
                is Array<*> -> {
                    val x = (raw.getOrNull(0) as? Number)?.toFloat() ?: default.x
                    val y = (raw.getOrNull(1) as? Number)?.toFloat() ?: default.y
                    Vector2f(x, y)
                }
                else -> default
            }
        } catch (e: Exception) {
            default
        }
    }

    /**
     * Keys take the form "dm.<id>.matchedPlayRate" and so on; a failed write is logged and
     * swallowed so evaluation still returns normally.
     */
    private fun writeOutputParams(playRate: Float, matchedTime: Float, remainingDistance: Float) {
        val prefix = "${OUTPUT_PREFIX}.${id}"
        try {
            graphInstance.setParameter("$prefix.matchedPlayRate", playRate)
            graphInstance.setParameter("$prefix.matchedTime", matchedTime)
            graphInstance.setParameter("$prefix.remainingDistance", remainingDistance)
        } catch (e: Exception) {
            logger.warn("写入 Distance Matching 输出参数失败: $prefix", e)
        }
    }

    override fun getDebugCustomData(): Map<String, Any?> {
        val prefix = "${OUTPUT_PREFIX}.${id}"
        return try {
            mapOf(
                "matchedPlayRate" to graphInstance.getParameter("$prefix.matchedPlayRate"),
                "matchedTime" to graphInstance.getParameter("$prefix.matchedTime"),
                "remainingDistance" to graphInstance.getParameter("$prefix.remainingDistance")
            )
        } catch (e: Exception) {
            mapOf("error" to "无法读取输出参数")
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(AdvanceTimeByDistanceMatchingNode::class.java)
        const val IMPL_ID = "sparkcore:advance_time_by_distance"
        const val OUTPUT_PREFIX = "dm"
    }
}
