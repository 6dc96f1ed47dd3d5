/*
 * Computes a stride scale as the ratio of a target distance to the animated distance, clamped to a
 * range, falling back to 1 when the ratio can't be formed.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 由目标距离与动画原本的步距求步幅缩放：scale = target / animated，夹紧到 min_scale..max_scale。
 * 动画步距不可用（非正或非有限）时输出 1。
 */
class StrideScaleFromTargetNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val target = inputFloat("target_distance", context)
        val animated = inputFloat("animated_distance", context)
        val min = inputFloat("min_scale", context, 0.5f)
        // Raising max to min keeps coerceIn's range non-empty: min 1.5 and max 1.0 give exactly
        // 1.5.
        val max = inputFloat("max_scale", context, 2.0f).coerceAtLeast(min)
        val scale = if (animated.isFinite() && animated > 1.0E-6f && target.isFinite()) {
            (target / animated).coerceIn(min, max)
        } else {
            1f
        }
        return NodeOutput.fromFloat(scale)
    }
}
