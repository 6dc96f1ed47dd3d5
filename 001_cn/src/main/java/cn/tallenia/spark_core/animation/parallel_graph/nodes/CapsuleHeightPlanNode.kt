/*
 * Turns a requested height change into an entity height command, reading height_delta with delta
 * as its fallback and replacing a non-finite result with 0. When headroom_clear is false, the
 * delta is capped at 0, so growing is blocked while shrinking still passes.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.EntityHeightCommandData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 将 capsule 与 height_delta 规划为实体高度命令。
 *
 * `capsule` 只作参考，不会把 capsule 写回实体。
 */
class CapsuleHeightPlanNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val capsule = inputCapsule("capsule", context)
        val requestedDelta = finiteOr(0.0, inputDouble("height_delta", context, inputDouble("delta", context, 0.0)))
        val headroomClear = inputBool("headroom_clear", context, true)
        // For example, a delta of 0.5 with blocked headroom becomes 0, while -0.3 stays -0.3;
        // targetHeight stays null when there is no capsule or no height.
        val delta = if (headroomClear) requestedDelta else requestedDelta.coerceAtMost(0.0)
        return NodeOutput.fromAny(EntityHeightCommandData(
            heightDelta = delta,
            targetHeight = capsule?.height?.plus(delta),
            keepTop = inputBool("keep_top", context, true),
            smoothSeconds = inputDouble("smooth_seconds", context, 0.0).nonNegativeDouble(),
            source = inputSource(context),
            priority = inputInt("priority", context, 0),
            reason = inputString("reason", context, if (headroomClear) "planned" else "headroom_blocked"),
        ))
    }
}
