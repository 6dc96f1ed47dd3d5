/*
 * Computes a downward vertical mesh offset during a body-path takeover, so the mesh rises less
 * than the body does, up to a maximum step height. It reads the takeover flag and progress from
 * context parameters. The path and start ground come from the "state" input or from graph
 * parameters. The path's height is then sampled at the current progress and compared with the
 * ground height. Every early exit returns buffer_active = false with offset_y = 0.0, so callers
 * always receive both keys.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import kotlin.math.abs

class MeshBufferEnvelopeNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val state = UpdateNodeSupport.asMap(getInputOrNull("state"))
        // max_step_height defaults to 0.6 and negative values are clamped to 0. A value at or
        // below 1e-4 disables the buffer entirely.
        val maxStepHeight = UpdateNodeSupport.coerceFloat(
            getParameter("max_step_height", context),
            0.6f
        ).toDouble().coerceAtLeast(0.0)
        if (maxStepHeight <= 1.0E-4) {
            return NodeOutput.fromAny(mapOf("buffer_active" to false, "offset_y" to 0.0))
        }

        // The takeover flag is read from the listed keys and defaults to false. Without an active
        // takeover, no offset is applied.
        val takeoverActive = context.readBooleanParam(
            arrayOf(
                "spark.locomotion.body_path.takeover_active",
                "spark.stair_path.takeover.active",
            ),
            default = false
        )
        if (!takeoverActive) {
            return NodeOutput.fromAny(mapOf("buffer_active" to false, "offset_y" to 0.0))
        }

        // A non-finite progress, including the NaN default when nothing is set, becomes 0. Finite
        // values are clamped to the range 0..1.
        val progress = context.readDoubleParam(
            arrayOf(
                "spark.locomotion.body_path.progress",
                "spark.stair_path.takeover.progress",
            ),
            default = Double.NaN
        ).takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0

        // The "path" entry in state wins. Otherwise the body-path graph parameter is used, then
        // the stair-path one.
        val path = UpdateNodeSupport.coercePath(
            state["path"]
                ?: context.getGraphParameter("spark.locomotion.body_path.path")
                ?: context.getGraphParameter("spark.stair_path.path")
        )
        val startGround = UpdateNodeSupport.coerceVec3OrNull(
            state["start_ground"]
                ?: context.getGraphParameter("spark.locomotion.body_path.start_ground")
                ?: context.getGraphParameter("spark.stair_path.start_ground")
        )

        val sampledBodyY = samplePathY(path, progress) ?: return NodeOutput.fromAny(
            mapOf("buffer_active" to false, "offset_y" to 0.0)
        )
        // The ground height comes from the start ground if present, otherwise from the first path
        // point. With neither, no buffer is applied.
        val groundY = startGround?.y ?: path.firstOrNull()?.pointWorld?.y ?: return NodeOutput.fromAny(
            mapOf("buffer_active" to false, "offset_y" to 0.0)
        )

        // Lower the mesh by the body's rise above the start ground, capped at the max step height
        val rise = (sampledBodyY - groundY).coerceAtLeast(0.0)
        // For example, a body y of 65.4 over a ground of 64.0 gives a rise of 1.4, which is capped
        // to 0.6, so offset_y = -0.6. A body below the ground gives a rise of 0 and no buffer.
        val bufferedRise = minOf(rise, maxStepHeight)
        if (bufferedRise <= 1.0E-4) {
            return NodeOutput.fromAny(mapOf("buffer_active" to false, "offset_y" to 0.0))
        }

        val offsetY = -bufferedRise

        return NodeOutput.fromAny(
            linkedMapOf(
                "buffer_active" to true,
                "offset_y" to offsetY
            )
        )
    }

    /**
     * Linearly interpolates y between the first point whose t reaches the progress (within a 1e-4
     * tolerance) and the point before it. This assumes t values ascend along the path.
     */
    private fun samplePathY(path: List<FootPathPoint>, progress: Double): Double? {
        if (path.isEmpty()) return null
        if (path.size == 1) return path.first().pointWorld.y

        val clampedProgress = progress.coerceIn(0.0, 1.0).toFloat()
        var previous = path.first()
        for (index in 1 until path.size) {
            val current = path[index]
            if (clampedProgress <= current.t + 1e-4f) {
                // A zero-length segment uses a divisor of 1 to avoid dividing by zero. Clamping
                // alpha keeps the result between the two points. For example, points (t 0, y 64)
                // and (t 1, y 65) at progress 0.25 give 64.25.
                val segmentLength = (current.t - previous.t).let { if (abs(it) > 1e-6f) it else 1.0f }
                val alpha = ((clampedProgress - previous.t) / segmentLength).coerceIn(0.0f, 1.0f).toDouble()
                return previous.pointWorld.y + (current.pointWorld.y - previous.pointWorld.y) * alpha
            }
            previous = current
        }
        // A progress beyond the last point's t returns the last point's height.
        return path.last().pointWorld.y
    }

    companion object {
        val INPUT_PORTS = listOf(PortDefinition("state", DataType.ANY, false))
        val OUTPUT_PORTS = listOf(PortDefinition("envelope", DataType.ANY, false))
    }
}
