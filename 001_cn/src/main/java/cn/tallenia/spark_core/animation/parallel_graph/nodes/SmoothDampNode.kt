/*
 * Eases a value toward a target over time, keeping velocity between update evaluations in the
 * update memory store under this node's id. Plain evaluation passes the current input through
 * untouched, and only update evaluation, with its delta time, advances the damping. Vectors are
 * damped per axis, while any other input is coerced to a float.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import net.minecraft.world.phys.Vec3

class SmoothDampNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(inputAny("current", context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val current = inputAny("current", context)
        // With no target, damping pulls toward the current value itself.
        val target = inputAny("target", context) ?: current
        val smoothTime = inputFloat("smooth_time", context, 0.1f)
        val output = when {
            // A Vec3 on either side selects vector mode, so a float paired with a Vec3 is coerced
            // to a vector.
            current is Vec3 || target is Vec3 -> {
                val currentVec = coerceVec3(current)
                val targetVec = coerceVec3(target)
                // Vector and scalar velocities use separate keys, so the first tick in either mode
                // starts from zero velocity.
                val velocity = updateContext.memoryStore.read(id, "velocity_vec") as Vec3? ?: Vec3.ZERO
                val x = smoothDamp(currentVec.x.toFloat(), targetVec.x.toFloat(), velocity.x.toFloat(), smoothTime, updateContext.deltaTime)
                val y = smoothDamp(currentVec.y.toFloat(), targetVec.y.toFloat(), velocity.y.toFloat(), smoothTime, updateContext.deltaTime)
                val z = smoothDamp(currentVec.z.toFloat(), targetVec.z.toFloat(), velocity.z.toFloat(), smoothTime, updateContext.deltaTime)
                // Each axis call returns (value, velocity); the three velocities are repacked into
                // one Vec3 for the next tick.
                updateContext.memoryStore.write(id, "velocity_vec", Vec3(x.second.toDouble(), y.second.toDouble(), z.second.toDouble()))
                Vec3(x.first.toDouble(), y.first.toDouble(), z.first.toDouble())
            }

            else -> {
                val currentFloat = UpdateNodeSupport.coerceFloat(current)
                val targetFloat = UpdateNodeSupport.coerceFloat(target)
                // Defaults to 0f when nothing is stored yet, such as on the first update.
                val velocity = updateContext.memoryStore.read(id, "velocity") as Float? ?: 0f
                val (next, nextVelocity) = smoothDamp(currentFloat, targetFloat, velocity, smoothTime, updateContext.deltaTime)
                updateContext.memoryStore.write(id, "velocity", nextVelocity)
                next
            }
        }
        return NodeOutput.fromAny(output)
    }
}
