/*
 * Sends a headroom test for the given capsule and extra height to the world query service during
 * the update pass and outputs its boolean answer. The plain evaluate pass and a missing service
 * both report false.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.HeadroomTestRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity

/**
 * 直立可行走空间查询节点。
 */
class HeadroomTestNode : PrimitiveNode() {

    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val service = updateContext.worldQueryService ?: return NodeOutput.fromBoolean(false)
        // This is null when the animatable is not a living entity, and the request is still sent.
        val entity = context.animatable.animatable as? LivingEntity
        return NodeOutput.fromBoolean(
            service.headroomTest(
                HeadroomTestRequest(
                    entity = entity,
                    capsule = inputCapsule("capsule", context),
                    extraHeight = inputDouble("extra_height", context, 0.0),
                    collisionMask = inputInt("collision_mask", context, 3),
                    debugLabel = inputString("debug_label", context)
                )
            )
        )
    }
}
