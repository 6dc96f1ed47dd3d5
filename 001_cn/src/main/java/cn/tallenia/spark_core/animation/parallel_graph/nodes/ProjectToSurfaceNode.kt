/*
 * Sends a surface-projection request to the world query service during update evaluation and
 * outputs whatever the service returns. Plain evaluation and a missing service both yield null, so
 * downstream nodes must accept a null result.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.ProjectToSurfaceRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * 将点 point 以 direction 方向、distance 长度投射至地面。
 */
class ProjectToSurfaceNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    /**
     * Plain evaluation has no world access, so the output is null.
     */
    override fun onEvaluate(context: GraphContext) = NodeOutput.fromAny(null)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Without a service the node returns null, not a miss record as RaycastNode does.
        val queryService = updateContext.worldQueryService ?: return NodeOutput.fromAny(null)
        // The entity is null when the animated object is not a LivingEntity. The defaults are
        // direction (0,-1,0), distance 2.0, walkable normal Y 0.7 and collision mask 3.
        return NodeOutput.fromAny(
            queryService.projectToSurface(
                ProjectToSurfaceRequest(
                    entity = context.animatable.animatable as? LivingEntity,
                    point = inputVec3("point", context),
                    direction = inputVec3("direction", context, Vec3(0.0, -1.0, 0.0)),
                    distance = inputDouble("distance", context, 2.0),
                    walkableOnly = inputBool("walkable_only", context, false),
                    walkableNormalY = inputDouble("walkable_normal_y", context, 0.7),
                    collisionMask = inputInt("collision_mask", context, 3),
                    debugLabel = inputString("debug_label", context),
                )
            )
        )
    }
}
