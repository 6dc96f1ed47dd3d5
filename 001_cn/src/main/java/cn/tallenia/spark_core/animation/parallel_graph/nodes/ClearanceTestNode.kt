/*
 * Declares the UPDATE_WORLD_QUERY capability and, during update evaluation, builds a
 * ClearanceTestRequest from its inputs and returns the world query service's boolean answer.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.ClearanceTestRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * 调用世界查询服务做 Capsule 净空检测，输出布尔结果。
 *
 * 只在 update 阶段查询；evaluate 阶段恒为 false。
 */
class ClearanceTestNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // With no world query service on the update context, the test reports false instead of
        // failing.
        val query = updateContext.worldQueryService ?: return NodeOutput.fromBoolean(false)
        // The entity is null when the animatable isn't a LivingEntity; center defaults to the
        // entity position, or the origin when that is unknown, and the collision mask defaults to
        // 3.
        val entity = context.animatable.animatable as? LivingEntity
        return NodeOutput.fromBoolean(query.clearanceTest(
            ClearanceTestRequest(
                entity = entity,
                capsule = inputCapsule("capsule", context),
                center = inputVec3("center", context, context.entityPosition ?: Vec3.ZERO),
                halfExtents = inputVec3OrNull("half_extents", context),
                collisionMask = inputInt("collision_mask", context, 3),
                debugLabel = inputString("debug_label", context),
            )
        ))
    }
}
