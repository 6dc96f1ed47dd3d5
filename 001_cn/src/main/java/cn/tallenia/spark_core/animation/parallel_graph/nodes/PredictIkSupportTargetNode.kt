/*
 * Builds an IK foot target on one support segment. It reads a ground profile and a segment, picks
 * a distance along the profile's forward direction inside that segment, and returns a map with the
 * target ground point plus the segment's fields. Inputs take priority over same-named parameters.
 * A missing segment, anchor or forward direction yields an empty map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3

class PredictIkSupportTargetNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val profile = UpdateNodeSupport.asMap(getInputOrNull("profile"))
        // A connected "support" input wins; the parameter is read only when the input is null.
        val supportValue = UpdateNodeSupport.readAny(getInputOrNull("support")) ?: getParameter("support", context)
        val support = when (val segment = coerceSupportSegment(supportValue)) {
            else -> segment
        } ?: return NodeOutput.fromAny(emptyMap<String, Any>())
        // The profile must supply both anchor_ground and forward_dir_world, since without either
        // there is no line to place the target on.
        val anchorGround = UpdateNodeSupport.coerceVec3OrNull(profile["anchor_ground"]) ?: return NodeOutput.fromAny(emptyMap<String, Any>())
        val forwardDirWorld = UpdateNodeSupport.coerceVec3OrNull(profile["forward_dir_world"]) ?: return NodeOutput.fromAny(emptyMap<String, Any>())
        // NaN is the fallback, so non-finite results become null and select the segment midpoint
        // below.
        val preferredDistance = UpdateNodeSupport.coerceDouble(
            UpdateNodeSupport.readAny(getInputOrNull("preferred_distance")) ?: getParameter("preferred_distance", context),
            Double.NaN
        ).takeIf { it.isFinite() }

        // Example: a segment from 1.0 to 3.0 with preferred distance 5.0 gives targetS 3.0, and
        // with no preferred distance it gives 2.0.
        val targetS = when {
            preferredDistance != null -> preferredDistance.coerceIn(support.startS, support.endS)
            else -> (support.startS + support.endS) * 0.5
        }
        // Only the forward direction's x and z are used, and the height comes from supportY.
        // Anchor (10, 64, 0), forward (1, 0, 0) and targetS 2.0 give (12, supportY, 0).
        val targetGround = Vec3(
            anchorGround.x + forwardDirWorld.x * targetS,
            support.supportY,
            anchorGround.z + forwardDirWorld.z * targetS
        )

        return NodeOutput.fromAny(linkedMapOf(
            "support_id" to support.supportId,
            "target_ground" to targetGround,
            "target_s" to targetS,
            "start_s" to support.startS,
            "end_s" to support.endS,
            "support_y" to support.supportY,
            "center_ground" to support.centerGround,
            "normal_world" to support.normalWorld,
            "clearance" to support.clearance,
            "lane_mask" to support.laneMask
        ))
    }

    // Accepts both snake_case and camelCase keys.
    private fun coerceSupportSegment(value: Any?): PredictIkSupportProfileNodeSupportSegment? {
        // A value that is not a map, or a map without a readable center ground point, yields null
        // and so an empty output.
        val map = value as? Map<*, *> ?: return null
        val centerGround = UpdateNodeSupport.coerceVec3OrNull(map["center_ground"] ?: map["centerGround"]) ?: return null
        return PredictIkSupportProfileNodeSupportSegment(
            supportId = UpdateNodeSupport.coerceString(map["support_id"] ?: map["supportId"]),
            startS = UpdateNodeSupport.coerceDouble(map["start_s"] ?: map["startS"]),
            endS = UpdateNodeSupport.coerceDouble(map["end_s"] ?: map["endS"]),
            supportY = UpdateNodeSupport.coerceDouble(map["support_y"] ?: map["supportY"], centerGround.y),
            centerGround = centerGround,
            normalWorld = UpdateNodeSupport.coerceVec3OrNull(map["normal_world"] ?: map["normalWorld"]),
            clearance = (map["clearance"] as? Number)?.toDouble(),
            laneMask = UpdateNodeSupport.coerceInt(map["lane_mask"] ?: map["laneMask"], Int.MAX_VALUE)
        )
    }

    private data class PredictIkSupportProfileNodeSupportSegment(
        val supportId: String,
        val startS: Double,
        val endS: Double,
        val supportY: Double,
        val centerGround: Vec3,
        val normalWorld: Vec3?,
        val clearance: Double?,
        val laneMask: Int
    )

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("profile", DataType.ANY, false),
            PortDefinition("support", DataType.ANY, false),
            PortDefinition("preferred_distance", DataType.ANY, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("target", DataType.ANY, false)
        )
    }
}
