/*
 * Sweeps a capsule from "start" along "delta" through the world query service during the update
 * pass and outputs the hit. Plain evaluation outputs null; only onUpdateEvaluate casts. A missing
 * service or a cast returning null both produce a collisionMiss result, tagged
 * "no_world_query_service" or "miss".
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.ShapeCastRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity

class ShapeCastNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext) = NodeOutput.fromAny(null)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext) = run {
        val start = inputVec3("start", context)
        val delta = inputVec3("delta", context)
        val debugLabel = inputString("debug_label", context)
        // Without a service no cast is attempted; the miss still records start, delta and the
        // label.
        val service = updateContext.worldQueryService ?: return@run NodeOutput.fromAny(
            collisionMiss(start, delta, debugLabel, "no_world_query_service")
        )
        val hit = service.shapeCast(
            ShapeCastRequest(
                context.animatable.animatable as? LivingEntity,
                inputCapsule("capsule", context),
                start,
                delta,
                inputInt("collision_mask", context, 0b011),
                debugLabel
            )
        ) ?: collisionMiss(start, delta, debugLabel, "miss")
        NodeOutput.fromAny(hit)
    }
}
