/*
 * Converts the quat input to Euler angles with RotationMath.quaternionToEuler and outputs them as
 * a three-component vector, in whatever order and units that helper uses.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.util.math.RotationMath

/** 将四元数转换为欧拉角向量。 */
class QuatToEulerNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val q = inputQuat("quat", context)
        val euler = RotationMath.quaternionToEuler(q)
        return NodeOutput.fromVector3(euler)
    }
}
