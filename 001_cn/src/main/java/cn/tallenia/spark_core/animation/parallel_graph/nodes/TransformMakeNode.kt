/*
 * Builds a TransformData from the position, rotation, scale and space inputs and outputs it as one
 * value.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.TransformData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

class TransformMakeNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(
            TransformData(
                position = inputVec3("position", context),
                rotation = inputQuat("rotation", context),
                scale = inputVec3("scale", context, Vec3(1.0, 1.0, 1.0)),
                space = inputString("space", context, "component")
            )
        )
    }
}
