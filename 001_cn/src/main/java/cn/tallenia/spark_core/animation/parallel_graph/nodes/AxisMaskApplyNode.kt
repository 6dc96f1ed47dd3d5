/*
 * Zeroes each component of a vector whose axis is switched off in a mask, where the mask arrives
 * either as an AxisMask or as a map with x, y, z and yaw entries. Only the x, y and z flags affect
 * the result.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

class AxisMaskApplyNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val maskValue = inputAny("mask", context)
        // Missing map entries default to x, z and yaw on and y off, so an empty map keeps
        // horizontal movement and drops vertical.
        val mask = maskValue as? AxisMask ?: coerceMap(maskValue).let {
            AxisMask(
                UpdateNodeSupport.coerceBoolean(it["x"], true),
                UpdateNodeSupport.coerceBoolean(it["y"], false),
                UpdateNodeSupport.coerceBoolean(it["z"], true),
                UpdateNodeSupport.coerceBoolean(it["yaw"], true),
            )
        }
        val vector = inputVec3("vector", context)
        return NodeOutput.fromVector3(
            Vec3(
                if (mask.x) vector.x else 0.0,
                if (mask.y) vector.y else 0.0,
                if (mask.z) vector.z else 0.0,
            )
        )
    }
}
