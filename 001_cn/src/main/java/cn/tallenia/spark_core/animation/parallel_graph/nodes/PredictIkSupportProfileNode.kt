/*
 * Builds a ground-support profile ahead of the current living entity during update evaluation, by
 * calling the world query service, and outputs it as nested maps. Anchor ground and forward
 * direction come from inputs or same-named parameters, and the sampling config comes from float
 * parameters with defaults. The node returns an empty map if the service, entity, anchor,
 * direction or query result is missing.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.PredictIkSupportProfileRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.PredictIkSupportProfileResult
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.predictik.PredictIkSampleReplica
import cn.tallenia.spark_core.animation.predictik.SupportSegment
import net.minecraft.world.phys.Vec3

class PredictIkSupportProfileNode : NodeInstance() {
    /**
     * The update path below depends on the world query service taken from the update context.
     */
    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.UPDATE_STATEFUL,
        NodeCapability.UPDATE_WORLD_QUERY
    )

    /**
     * Static evaluation runs no world query and always outputs an empty map.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any?>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Each missing prerequisite returns the same empty map, so downstream nodes cannot tell
        // which one was absent.
        val worldQueryService = updateContext.worldQueryService ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        val entity = currentLivingEntity(context) ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        val anchorGround = resolveAnchorGround(context) ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        val forwardDirWorld = resolveForwardDirWorld(context) ?: return NodeOutput.fromAny(emptyMap<String, Any?>())

        val result = worldQueryService.buildPredictIkSupportProfile(
            PredictIkSupportProfileRequest(
                entity = entity,
                anchorGround = anchorGround,
                forwardDirWorld = forwardDirWorld,
                config = resolveConfig(context)
            )
        ) ?: return NodeOutput.fromAny(emptyMap<String, Any?>())

        // The output has keys anchor_ground, forward_dir_world and supports, where supports is a
        // list of per-segment maps.
        return NodeOutput.fromAny(result.toProfileMap())
    }

    /**
     * A non-null input value takes precedence over the parameter of the same name, and whichever
     * is chosen is then coerced to Vec3.
     */
    private fun resolveAnchorGround(context: GraphContext): Vec3? =
        UpdateNodeSupport.coerceVec3OrNull(UpdateNodeSupport.readAny(getInputOrNull("anchor_ground")) ?: getParameter("anchor_ground", context))

    // Falls back to the entity's look direction projected onto the horizontal plane
    private fun resolveForwardDirWorld(context: GraphContext): Vec3? =
        UpdateNodeSupport.coerceVec3OrNull(UpdateNodeSupport.readAny(getInputOrNull("forward_dir_world")) ?: getParameter("forward_dir_world", context))
            ?: context.entityLookDirection?.let { Vec3(it.x, 0.0, it.z) }

    /**
     * Each field passes its own default next to the parameter name, for example 1.3 for
     * step_length and 0.60 for step_height.
     */
    private fun resolveConfig(context: GraphContext): PredictIkSampleReplica.Config =
        PredictIkSampleReplica.Config(
            stepLength = getFloatParameter("step_length", 1.3f, context),
            stepHeight = getFloatParameter("step_height", 0.60f, context),
            minStepRise = getFloatParameter("min_step_rise", 0.08f, context),
            downTrace = getFloatParameter("down_trace", 2.4f, context),
            endProbeRadius = getFloatParameter("end_probe_radius", 0.05f, context),
            obstacleRadius = getFloatParameter("obstacle_radius", 0.06f, context),
            heightMargin = getFloatParameter("height_margin", 0.05f, context),
            supportSampleStep = getFloatParameter("support_sample_step", 0.08f, context),
            supportMinSpan = getFloatParameter("support_min_span", 0.08f, context),
            supportMergeGap = getFloatParameter("support_merge_gap", 0.10f, context)
        )

    /**
     * linkedMapOf keeps insertion order, so the keys always come out in the order listed here.
     */
    private fun PredictIkSupportProfileResult.toProfileMap(): Map<String, Any?> = linkedMapOf(
        "anchor_ground" to anchorGround,
        "forward_dir_world" to forwardDirWorld,
        "supports" to supports.map { it.toSupportMap() }
    )

    /**
     * Builds one map per support segment, with its span, height, centre, normal, clearance and
     * lane mask, in a fixed key order.
     */
    private fun SupportSegment.toSupportMap(): Map<String, Any?> = linkedMapOf(
        "support_id" to supportId,
        "start_s" to startS,
        "end_s" to endS,
        "support_y" to supportY,
        "center_ground" to centerGround,
        "normal_world" to normalWorld,
        "clearance" to clearance,
        "lane_mask" to laneMask
    )

    companion object {
        // Both inputs are typed ANY because the resolvers above coerce them to Vec3 themselves.
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("anchor_ground", DataType.ANY, false),
            PortDefinition("forward_dir_world", DataType.ANY, false)
        )
        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("profile", DataType.ANY, false)
        )
    }
}
