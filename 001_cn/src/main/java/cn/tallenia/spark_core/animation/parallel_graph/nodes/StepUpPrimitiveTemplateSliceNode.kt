/*
 * Builds a step-up template slice from graph inputs, identically for plain and update evaluation,
 * and wraps it as node output. Each value takes an explicit input first, then a field from the
 * motion, obstacle, height or latch maps, then a constant. The ground points are resolved before
 * the edge distance and height, because later fallbacks read earlier results. The resolved values
 * go to buildStepUpPrimitiveTemplateSlice, which produces the slice object.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import net.minecraft.world.phys.Vec3

/**
 * 迈台专用模板切片节点。
 *
 * 说明：
 * - 切片对象只从原始输入层构造；
 * - 模板切片通过正常的 input/data edge 接入。
 */
class StepUpPrimitiveTemplateSliceNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(buildSlice(context))
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        return NodeOutput.fromAny(buildSlice(context))
    }

    private fun buildSlice(context: GraphContext): StepUpPrimitiveTemplateSliceData {
        val motion = inputMap("motion", context)
        val obstacle = inputMap("obstacle", context)
        val height = inputMap("height", context)
        val latch = inputMap("latch", context)
        // The latched candidate is read from the key "candidate", then "value", then "result", and
        // the first non-null one is used; a direct "candidate" input overrides it on the next
        // line.
        val latchedCandidate = coerceCandidate(latch["candidate"] ?: latch["value"] ?: latch["result"])
        val candidate = inputCandidate("candidate", context) ?: latchedCandidate

        // The fallback is the motion map's ground_position, then entity_position, then Vec3.ZERO.
        val startGround = inputVec3(
            "start_ground",
            context,
            coerceVec3(motion["ground_position"] ?: motion["entity_position"], Vec3.ZERO),
        )
        // This must come after startGround, since startGround is the last fallback after the
        // candidate target and the obstacle's top surface.
        val targetGround = inputVec3(
            "target_ground",
            context,
            candidate?.target ?: coerceVec3OrNull(obstacle["top_surface_world"]) ?: startGround,
        )
        // The default is NaN, not zero, when neither the input nor the obstacle map gives an edge
        // distance.
        val edgeDistance = inputDouble(
            "edge_distance",
            context,
            UpdateNodeSupport.coerceDouble(obstacle["edge_distance"], Double.NaN),
        )
        // The fallback is the vertical gap between the two ground points; for example, a start y
        // of 64.0 and a target y of 64.5 give 0.5.
        val heightDelta = inputDouble(
            "height_delta",
            context,
            UpdateNodeSupport.coerceDouble(height["height"], targetGround.y - startGround.y),
        )

        // For pathVersion, a Number is truncated by toLong (3.9 gives 3), and an unparsable string
        // such as "abc" or any other type gives 0.
        return buildStepUpPrimitiveTemplateSlice(
            startGround = startGround,
            targetGround = targetGround,
            edgeWorld = inputVec3OrNull("edge_world", context) ?: coerceVec3OrNull(obstacle["edge_world"]),
            edgeDistance = edgeDistance,
            heightDelta = heightDelta,
            pathVersion = when (val source = inputAny("path_version", context)) {
                is Number -> source.toLong()
                is String -> source.toLongOrNull() ?: 0L
                else -> 0L
            },
            frontEffectorId = inputString("front_effector_id", context, "left"),
            rearEffectorId = inputString("rear_effector_id", context, "right"),
            speedHint = inputDouble("speed_hint", context, UpdateNodeSupport.coerceDouble(motion["horizontal_speed"], 0.0)),
            phaseDurationSec = inputDouble("duration_seconds", context, 0.5),
            targetHoldTicksRemaining = inputInt("target_hold_ticks_remaining", context, 0),
            recentRejected = inputBool("recent_rejected", context, false),
            entryLockActive = inputBool("entry_lock_active", context, false),
            movementWindowActive = inputBool("movement_window_active", context, true),
            targetYMargin = inputDouble("target_y_margin", context, 0.05),
            tightCollisionPlanarBackoff = inputDouble("tight_collision_planar_backoff", context, 0.3),
            maxStepHeight = inputDouble("max_step_height", context, 0.6),
            source = inputSource(context),
        )
    }
}
