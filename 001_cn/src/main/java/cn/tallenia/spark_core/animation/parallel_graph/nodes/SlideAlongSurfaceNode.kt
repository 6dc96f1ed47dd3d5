/*
 * Outputs a motion delta slid along a surface normal, computed by
 * RootMotionSweepSolver.slideAlongNormal.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.RootMotionSweepSolver
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class SlideAlongSurfaceNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val delta = inputVec3("delta", context)
        // A connected hit collision supplies the normal; only when it yields no collision does the
        // normal vector input apply.
        val normal = inputCollision("hit", context)?.normal ?: inputVec3("normal", context)
        return NodeOutput.fromVector3(RootMotionSweepSolver.slideAlongNormal(delta, normal))
    }
}
