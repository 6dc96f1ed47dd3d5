/*
 * Reads one foot's IK state from the IK environment and flattens it into an ordered map keyed by
 * snake_case names, for other nodes to read. The environment comes from an input or the graph
 * context, and with none the output is an empty map. The effector id and side pick the foot
 * through the environment. If no foot matches, only the identifying keys and is_grounded false are
 * returned.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class IkFootInfoNode : NodeInstance() {

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("ik_env", DataType.IK_ENV, false),
            PortDefinition("effector_id", DataType.ANY, false)
        )
        val OUTPUT_PORTS = listOf(PortDefinition("info", DataType.ANY, false))
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Tries the "ik_env" input, then an "ikEnv" input, then the context, so a node with no
        // input wired still works inside an IK-aware graph.
        val ikEnv = getInputOrNull("ik_env")?.ikEnv
            ?: getInputOrNull("ikEnv")?.ikEnv
            ?: context.ikEnv
            ?: return NodeOutput.fromAny(emptyMap<String, Any>())

        // Only "right" stays as it is; any other value is reported as "left", e.g. " RIGHT " gives
        // "right" and "front" gives "left".
        val side = getStringParameter("side", "left", context).trim().lowercase()
        val group = getStringParameter("group", "", context).trim().ifBlank { null }
        // The first non-null source wins even if it is blank, so an "effector_id" input of "  "
        // becomes null and falls back to the side instead of trying the "effectorId" input or the
        // parameters.
        val effectorId = (UpdateNodeSupport.readAny(getInputOrNull("effector_id"))
            ?: UpdateNodeSupport.readAny(getInputOrNull("effectorId"))
            ?: getParameter("effector_id", context)
            ?: getParameter("effectorId", context))
            ?.let { UpdateNodeSupport.coerceString(it).trim().lowercase().ifBlank { null } }
            ?: if (side != "right") "left" else "right"

        // A partial map still carries the identifiers, so readers can tell which foot was asked
        // for.
        val foot = ikEnv.resolveEffectorFoot(group, effectorId) ?: return NodeOutput.fromAny(
            linkedMapOf(
                "effector_id" to effectorId,
                "side" to if (side != "right") "left" else "right",
                "group" to group,
                "is_grounded" to false
            )
        )

        // The ground anchor prefers the hit point, while the current foot position below prefers
        // the target; both end at the original bone position.
        val supportGroundAnchor = foot.worldHitPoint
            ?: foot.targetWorldPosition
            ?: foot.originalBoneWorld

        val currentFootWorld = foot.targetWorldPosition
            ?: foot.worldHitPoint
            ?: foot.originalBoneWorld

        val predictedStepBlockPos = foot.predictedStepBlockPos

        // linkedMapOf keeps the key order. Missing foot fields are stored as null values rather
        // than left out, and start_ground and current_foot_world hold the same vector.
        return NodeOutput.fromAny(
            linkedMapOf(
                "effector_id" to effectorId,
                "side" to if (side != "right") "left" else "right",
                "group" to group,
                "is_grounded" to foot.isGrounded,
                "target_world_position" to foot.targetWorldPosition,
                "target_component_position" to foot.targetComponentPosition,
                "world_hit_point" to foot.worldHitPoint,
                "ground_height" to foot.groundHeight,
                "ground_normal" to foot.groundNormal,
                "offset_y" to foot.offsetY,
                "height_delta" to foot.heightDelta,
                "trace_start" to foot.traceStart,
                "trace_end" to foot.traceEnd,
                "original_bone_world" to foot.originalBoneWorld,
                "prediction_offset" to foot.predictionOffset,
                "step_progress" to foot.stepProgress,
                "next_step_time" to foot.nextStepTime,
                "predicted_step_block_pos" to predictedStepBlockPos?.toShortString(),
                "visual_target_world_position" to foot.visualTargetWorldPosition,
                "visual_target_normal" to foot.visualTargetNormal,
                "visual_target_source" to foot.visualTargetSource,
                "visual_target_locks_planar_position" to foot.visualTargetLocksPlanarPosition,
                "support_ground_anchor" to supportGroundAnchor,
                "start_ground" to currentFootWorld,
                "current_foot_world" to currentFootWorld
            )
        )
    }
}
