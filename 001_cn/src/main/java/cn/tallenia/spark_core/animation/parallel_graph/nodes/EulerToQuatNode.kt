/*
 * Converts the `euler` vec3 input into a quaternion through RotationMath.eulerToQuaternion and
 * outputs it as an untyped value; angle units and axis order follow that function.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.util.math.RotationMath

/**
 * 欧拉角转四元数节点
 *
 * 输入欧拉角并输出对应四元数。
 */
class EulerToQuatNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val euler = inputVec3("euler", context)
        return NodeOutput.fromAny(
            RotationMath.eulerToQuaternion(euler)
        )
    }
}
