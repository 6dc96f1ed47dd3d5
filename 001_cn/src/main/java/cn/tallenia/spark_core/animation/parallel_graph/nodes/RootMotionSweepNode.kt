/*
 * Asks the update context's world query service to sweep a root motion delta, and outputs the
 * sweep result. A collisionMiss value is output when there is no service or no result. Plain
 * evaluation outputs null.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.RootMotionSweepRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

class RootMotionSweepNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(null)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val start = inputVec3OrNull("start", context)
        val delta = inputVec3("delta", context)
        val debugLabel = inputString("debug_label", context)
        // Without a service the miss reason is "no_world_query_service"; a null sweep result gives
        // "miss". A missing start becomes Vec3.ZERO in the miss value but stays null in the
        // request.
        val service = updateContext.worldQueryService
            ?: return NodeOutput.fromAny(collisionMiss(start ?: Vec3.ZERO, delta, debugLabel, "no_world_query_service"))
        // The entity is null when the animatable is not a LivingEntity. The collision mask
        // defaults to 0b11.
        val request = RootMotionSweepRequest(
            entity = context.animatable.animatable as? LivingEntity,
            start = start,
            delta = delta,
            collisionMask = inputInt("collision_mask", context, 0b11),
            debugLabel = debugLabel
        )
        return NodeOutput.fromAny(
            service.rootMotionSweep(request)
                ?: collisionMiss(start ?: Vec3.ZERO, delta, debugLabel, "miss")
        )
    }
}
