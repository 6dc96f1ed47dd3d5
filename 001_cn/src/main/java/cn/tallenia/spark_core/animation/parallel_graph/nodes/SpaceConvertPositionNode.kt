/*
 * Converts a position between world space and component space using the context's component
 * translation and rotation. The input is first brought into world space, then moved out to the
 * requested space, so every pair of spaces shares one path.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.util.math.VectorMath
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import java.util.Locale

class SpaceConvertPositionNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val position = inputVec3("position", context)
        val from = inputString("from", context, "world").lowercase(Locale.ROOT)
        val to = inputString("to", context, "component").lowercase(Locale.ROOT)
        // Missing transform parts fall back to identity, making both spaces coincide.
        val componentTranslation = context.componentTranslation ?: Vec3.ZERO
        val componentRotation = context.componentRotation ?: Quaternionf()
        // Any from value other than component, including unknown strings, counts as world.
        val world = when (from) {
            "component" -> componentTranslation.add(VectorMath.rotateVector(componentRotation, position))
            else -> position
        }
        // Undoes the forward step: subtract translation, then rotate by the inverse. With
        // translation (1,0,0) and identity rotation, world (3,0,0) becomes (2,0,0).
        val converted = when (to) {
            "component" -> VectorMath.rotateVector(Quaternionf(componentRotation).invert(), world.subtract(componentTranslation))
            else -> world
        }
        return NodeOutput.fromVector3(converted)
    }
}
