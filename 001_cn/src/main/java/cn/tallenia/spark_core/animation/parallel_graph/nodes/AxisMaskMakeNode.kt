/*
 * Builds an AxisMask from four boolean inputs, defaulting to x, z and yaw on and y off, the same
 * defaults AxisMaskApplyNode uses for map masks.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class AxisMaskMakeNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(
            AxisMask(
                x = inputBool("x", context, true),
                y = inputBool("y", context, false),
                z = inputBool("z", context, true),
                yaw = inputBool("yaw", context, true),
            )
        )
    }
}
