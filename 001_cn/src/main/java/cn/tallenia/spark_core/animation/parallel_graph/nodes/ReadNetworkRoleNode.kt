/*
 * Reports the entity's network role as a map. Plain evaluation always outputs a default
 * NetworkRoleData. Only update evaluation asks the world query service about the entity. The
 * capabilities pair pure evaluation with the world query used during updates.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NetworkRoleData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity

/**
 * 读取网络角色；无 world query 服务或无结果时输出默认值。
 */
class ReadNetworkRoleNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.PURE_EVALUATE,
        NodeCapability.UPDATE_WORLD_QUERY,
    )

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(NetworkRoleData().toMap())
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // A non-living animatable is passed as null. A missing service or a null result falls back
        // to the default data, so downstream nodes still receive a map.
        val data = updateContext.worldQueryService?.readNetworkRole(context.animatable.animatable as? LivingEntity)
            ?: NetworkRoleData()
        return NodeOutput.fromAny(data.toMap())
    }
}
