/*
 * Probes the ground ahead of an entity during the update pass. It spreads sample points along the
 * horizontal forward direction, casts a ray straight down at each one through the world query
 * service, and outputs the walkable hits in sample order. Without a world query service, or
 * outside the update pass, the output is an empty list. Missed or non-walkable samples are
 * dropped, so the list can be shorter than the sample count.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.SurfaceHitData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.ProjectToSurfaceRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * 沿前方等距取样，在每个样点从上方 up_distance 处向下投射，收集可行走的地面命中。
 *
 * 输出 `surfaces`：按距离由近到远的 [SurfaceHitData] 列表，未命中的样点不列出。
 */
class WalkableSurfaceProbeNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    /**
     * Outside the update pass there is no world to query, so no surfaces are found.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyList<SurfaceHitData>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val queryService = updateContext.worldQueryService ?: return NodeOutput.fromAny(emptyList<SurfaceHitData>())
        val origin = inputVec3("origin", context, context.entityPosition ?: Vec3.ZERO)
        // Only the planar part of forward is used; a vertical or zero forward falls back to +Z.
        val forward = inputVec3("forward", context, Vec3(0.0, 0.0, 1.0)).horizontal()
            .let { if (it.lengthSqr() > 1.0E-12) it.normalize() else Vec3(0.0, 0.0, 1.0) }
        // Negative distances clamp to zero, so with distance 0 every sample sits at the origin.
        // Samples is held to 1..32, which also keeps the division below from dividing by zero.
        val distance = inputDouble("distance", context, 1.0).coerceAtLeast(0.0)
        val samples = inputInt("samples", context, 3).coerceIn(1, 32)
        val upDistance = inputDouble("up_distance", context, 0.25).coerceAtLeast(0.0)
        val downDistance = inputDouble("down_distance", context, 2.0).coerceAtLeast(0.0)
        val entity = context.animatable.animatable as? LivingEntity
        val surfaces = (1..samples).mapNotNull { index ->
            // Samples are spread evenly up to the full distance, e.g. 3 samples over 1.0 sit at
            // 0.33, 0.67 and 1.0.
            val sample = origin.add(forward.scale(distance * index / samples))
            // Each ray starts up_distance above the sample and runs up_distance + down_distance
            // downward, so it covers the span from up_distance above to down_distance below the
            // sample; for example, the defaults 0.25 and 2.0 give a ray 2.25 long.
            queryService.projectToSurface(
                ProjectToSurfaceRequest(
                    entity = entity,
                    point = sample.add(0.0, upDistance, 0.0),
                    direction = Vec3(0.0, -1.0, 0.0),
                    distance = upDistance + downDistance,
                    walkableOnly = true,
                    walkableNormalY = inputDouble("walkable_normal_y", context, 0.7),
                    collisionMask = inputInt("collision_mask", context, 3),
                    debugLabel = inputString("debug_label", context),
                )
            )?.takeIf { it.walkable }
        }
        return NodeOutput.fromAny(surfaces)
    }
}
