/*
 * Casts the entity's capsule forward along a direction and probes for a step the same way, then
 * merges both answers into one output map. The map holds a blocked flag, edge point and distance,
 * step height, top surface and surface normal. Plain evaluation yields an empty map, and so does
 * the update path when no world query service is available. The step result takes priority over
 * the cast hit when choosing the edge.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.ShapeCastRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.StairProbeRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

class ForwardObstacleProbeNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(emptyMap<String, Any?>())
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val queryService = updateContext.worldQueryService
            ?: return NodeOutput.fromAny(emptyMap<String, Any?>())

        // The direction comes from "forward", then "move_dir_world", then +Z. A near-zero vector
        // (squared length at most 1e-12) also becomes +Z, so normalize never sees a zero length.
        val forward = inputVec3("forward", context, inputVec3("move_dir_world", context, Vec3(0.0, 0.0, 1.0)))
            .let { raw -> if (raw.lengthSqr() > 1.0E-12) raw.normalize() else Vec3(0.0, 0.0, 1.0) }
        // "forward_probe" overrides "distance", which defaults to 0.6. Negative values clamp to 0,
        // which gives a zero-length cast.
        val distance = inputDouble("forward_probe", context, inputDouble("distance", context, 0.6)).coerceAtLeast(0.0)
        val origin = inputVec3("origin", context, context.entityPosition ?: Vec3.ZERO)
        val debugLabel = inputString("debug_label", context)
        val entity = context.animatable.animatable as? LivingEntity
        // Sweeps from origin by forward * distance. For example, a raw direction (3,0,4)
        // normalizes to (0.6,0,0.8), and with distance 0.6 the delta is (0.36,0,0.48).
        val collision = queryService.shapeCast(
            ShapeCastRequest(
                entity = entity,
                capsule = inputCapsule("capsule", context),
                start = origin,
                delta = forward.scale(distance),
                collisionMask = inputInt("collision_mask", context, 3),
                debugLabel = debugLabel
            )
        )
        val stairProbe = queryService.probeStair(
            StairProbeRequest(
                entity = entity,
                moveDirWorld = forward,
                forwardProbe = distance,
                minStepHeight = inputDouble("min_height", context, 0.01),
                maxStepHeight = inputDouble("max_height", context, 1.25)
            )
        )
        val stair = stairProbe?.detectedStep
        // A detected step marks the path blocked even when the cast hit nothing.
        val blocked = collision?.blocked == true || stair != null
        // Uses the step edge first, then the position of a blocking hit, and stays null when
        // neither exists.
        val edgeWorld = stair?.edgeWorld ?: collision?.takeIf { it.blocked }?.position
        // Prefers the probe's edge distance, then a blocking hit's distance. NaN signals that no
        // edge was found.
        val edgeDistance = stairProbe?.edgeDistance ?: collision?.takeIf { it.blocked }?.distance ?: Double.NaN

        return NodeOutput.fromAny(
            mapOf(
                "blocked" to blocked,
                "height_delta" to (stair?.stepHeight ?: 0.0f),
                "edge_distance" to edgeDistance,
                "edge_world" to edgeWorld,
                "top_surface_world" to stair?.topSurfaceWorld,
                "normal" to (collision?.normal ?: Vec3.ZERO),
                "collision" to collision,
                "debug_label" to debugLabel
            )
        )
    }
}
