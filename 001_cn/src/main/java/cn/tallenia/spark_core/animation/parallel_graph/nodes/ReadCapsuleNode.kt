/*
 * Asks the world query service for the entity's collision capsule snapshot during update
 * evaluation.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity

/** 通过世界查询服务读取实体碰撞胶囊快照。 */
class ReadCapsuleNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    /**
     * Plain evaluation outputs an empty map.
     */
    override fun onEvaluate(context: GraphContext) = NodeOutput.fromAny(emptyMap<String, Any?>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // With no service the output is null, not an empty map. An object that is not a
        // LivingEntity is passed as null.
        return NodeOutput.fromAny(
            updateContext.worldQueryService?.readCapsule(context.animatable.animatable as? LivingEntity)
        )
    }
}
