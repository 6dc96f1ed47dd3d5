/*
 * Converts a rotation quaternion between world and component space by composing it with the
 * context's component rotation, passing through world space first.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import org.joml.Quaternionf
import java.util.Locale

class SpaceConvertRotationNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val rotation = inputQuat("rotation", context)
        val from = inputString("from", context, "world").lowercase(Locale.ROOT)
        val to = inputString("to", context, "component").lowercase(Locale.ROOT)
        val componentRotation = context.componentRotation ?: Quaternionf()
        // Copies are taken before mul and invert because JOML mutates the receiver, which would
        // otherwise alter the input and context quaternions.
        val world = when (from) {
            "component" -> Quaternionf(componentRotation).mul(rotation)
            else -> Quaternionf(rotation)
        }
        // Left-multiplying by the inverse undoes the from-component composition; unrecognised
        // names pass through as world.
        val converted = when (to) {
            "component" -> Quaternionf(componentRotation).invert().mul(world)
            else -> world
        }
        return NodeOutput.fromAny(converted)
    }
}
