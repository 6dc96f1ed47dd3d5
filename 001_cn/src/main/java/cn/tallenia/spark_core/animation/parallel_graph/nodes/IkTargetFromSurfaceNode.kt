/*
 * Builds one world-space IK target with unit scale from a surface or an explicit position, plus an
 * offset and a rotation, and returns it as the node output.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.IkTargetData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.TransformData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

import net.minecraft.world.phys.Vec3

class IkTargetFromSurfaceNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val surface = inputSurface("surface", context)
        // A connected surface's position takes precedence, and the "position" input is used only
        // when no surface is present.
        val basePosition = surface?.position ?: inputVec3("position", context)
        // Alpha goes through unitFloat with a default of 1.0, and priority defaults to 0.
        val target = IkTargetData(
            side = inputString("side", context),
            target = TransformData(
                basePosition.add(inputVec3("offset", context)),
                inputQuat("rotation", context),
                Vec3(1.0, 1.0, 1.0),
                "world"
            ),
            alpha = unitFloat(inputFloat("alpha", context, 1.0f), 1.0f),
            source = inputSource(context),
            priority = inputInt("priority", context, 0)
        )
        return NodeOutput.fromAny(target)
    }
}
