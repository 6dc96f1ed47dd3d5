/*
 * Spherically interpolates between two input quaternions.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import org.joml.Quaternionf

/** 两个四元数之间插值（球面），α∈[0,1] 控制混合比例 0=a 1=b。 */
class QuatSlerpNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val a = inputQuat("a", context)
        val b = inputQuat("b", context)
        val alpha = inputFloat("alpha", context, 0f)
        // a is copied because joml's slerp writes into its receiver. alpha is clamped, so 1.5 acts
        // as 1, and a missing alpha returns a.
        return NodeOutput.fromAny(Quaternionf(a).slerp(b, alpha.coerceIn(0f, 1f)))
    }
}
