/*
 * Casts a ray from start to end through the world query service during update evaluation. Every
 * update produces a collision record: either the service's hit, or a miss from collisionMiss whose
 * reason separates a missing service from an empty result.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.RaycastRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity

/**
 * 从 start 到 end 执行世界射线检测。
 * 未命中或没有世界查询服务时输出 miss 数据。
 */
class RaycastNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    /**
     * Plain evaluation has no world access and outputs null, not a miss record.
     */
    override fun onEvaluate(context: GraphContext) = NodeOutput.fromAny(null)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val start = inputVec3("start", context)
        val end = inputVec3("end", context)
        val debugLabel = inputString("debug_label", context)
        // delta runs from start to end, so a miss reports end as its position and the ray length
        // as its distance.
        val delta = end.subtract(start)
        val queryService = updateContext.worldQueryService ?: return NodeOutput.fromAny(
            collisionMiss(start, delta, debugLabel, "no_world_query_service")
        )
        return NodeOutput.fromAny(
            queryService.raycast(
                RaycastRequest(
                    entity = context.animatable.animatable as? LivingEntity,
                    start = start,
                    end = end,
                    collisionMask = inputInt("collision_mask", context, 3),
                    debugLabel = debugLabel,
                )
            ) ?: collisionMiss(start, delta, debugLabel, "miss")
        )
    }
}
