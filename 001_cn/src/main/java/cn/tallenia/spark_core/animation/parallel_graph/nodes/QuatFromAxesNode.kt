/*
 * Builds a rotation quaternion from three basis axes with quatFromAxes.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

/** 从三个基轴构造一个四元数（x/y/z 轴缺省时回退到 tangent/normal/binormal）。 */
class QuatFromAxesNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(
            quatFromAxes(
                inputVec3("x_axis", context, inputVec3("tangent", context, Vec3(1.0, 0.0, 0.0))),
                inputVec3("y_axis", context, inputVec3("normal", context, Vec3(0.0, 1.0, 0.0))),
                inputVec3("z_axis", context, inputVec3("binormal", context, Vec3(0.0, 0.0, 1.0))),
            )
        )
    }
}
