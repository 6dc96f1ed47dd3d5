package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 台阶高度：障碍顶面（或给定地面命中）相对基准高度 base_y 的高差。
 *
 * 输出的 `height` 即 step_up_template_slice 的 `height` 输入所读的键；量不出高差时为 NaN、`valid` 为假。
 */
class StepHeightProbeNode : PrimitiveNode() {
    /**
     * Evaluation is pure: the obstacle map is read each call and nothing is kept between calls.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val obstacle = inputMap("obstacle", context)
        // A surface hit wins over the obstacle's top surface point.
        val topY = inputSurface("surface", context)?.supportY
            ?: coerceVec3OrNull(obstacle["top_surface_world"])?.y
            ?: Double.NaN
        // base_y defaults to the entity's current y. With no entity position it is NaN, which
        // forces the height_delta fallback below.
        val baseY = inputDouble("base_y", context, context.entityPosition?.y ?: Double.NaN)
        // Without both heights, the obstacle's own height delta is used as it is.
        val height = if (topY.isFinite() && baseY.isFinite()) {
            topY - baseY
        } else {
            // If height_delta is also missing, height is NaN and `valid` comes out false.
            UpdateNodeSupport.coerceDouble(obstacle["height_delta"], Double.NaN)
        }
        return NodeOutput.fromAny(
            linkedMapOf(
                "height" to height,
                "valid" to height.isFinite(),
                "top_y" to topY,
                "base_y" to baseY,
                "blocked" to UpdateNodeSupport.coerceBoolean(obstacle["blocked"], false),
            )
        )
    }
}
