/*
 * Runs a ground probe through the world query service during the update pass and outputs whatever
 * result object the service returns. The plain evaluate pass, and an update without a service,
 * output null.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.GroundProbeRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * 地面探测查询节点。
 */
class GroundProbeNode : PrimitiveNode() {

    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(null)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val service = updateContext.worldQueryService ?: return NodeOutput.fromAny(null)
        val origin = inputAny("origin", context)
        // A non-living animatable gives a null entity rather than failing the request.
        val entity = context.animatable.animatable as? LivingEntity
        // The entity position, or Vec3.ZERO if that is unknown, is handed to
        // coerceMotionProbeOrigin as the fallback for the wired origin.
        val fallbackOrigin = context.entityPosition ?: Vec3.ZERO
        return NodeOutput.fromAny(
            service.groundProbe(
                GroundProbeRequest(
                    entity = entity,
                    origin = coerceMotionProbeOrigin(origin, fallbackOrigin),
                    upDistance = inputDouble("up_distance", context, 0.25),
                    downDistance = inputDouble("down_distance", context, 2.0),
                    walkableNormalY = inputDouble("walkable_normal_y", context, 0.7),
                    collisionMask = inputInt("collision_mask", context, 3),
                    debugLabel = inputString("debug_label", context)
                )
            )
        )
    }
}
