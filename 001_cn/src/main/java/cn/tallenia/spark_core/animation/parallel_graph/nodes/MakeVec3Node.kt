/*
 * Packs the x, y and z double inputs into one Vec3 vector output. The components are not clamped
 * or normalized.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

class MakeVec3Node : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromVector3(
            Vec3(
                inputDouble("x", context),
                inputDouble("y", context),
                inputDouble("z", context)
            )
        )
    }
}
