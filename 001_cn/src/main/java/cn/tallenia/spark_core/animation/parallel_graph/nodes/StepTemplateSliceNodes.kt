/*
 * Builds and reads step template slices. StepDownPrimitiveTemplateSliceNode gathers raw inputs
 * (motion, lower support, contact window, latch and optional direct overrides) and hands them to
 * buildStepDownPrimitiveTemplateSlice. Every other node takes a slice on its slice input and pulls
 * out one piece: the path, the mesh envelope, the foot-lock or IK-target payload for one side, or
 * the stair path state. The command output node instead emits all of the slice's typed commands,
 * and only during the update pass. Reader nodes come in up/down pairs that differ only in the
 * slice type they accept; a slice of the other type is treated as absent.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PathData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import net.minecraft.world.phys.Vec3

/**
 * 下台阶专用模板切片节点：与迈台切片相同，切片对象只从原始输入层构造。
 */
class StepDownPrimitiveTemplateSliceNode : PrimitiveNode() {

    /**
     * Both passes build the slice the same way from the current inputs.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(buildSlice(context))

    /**
     * Rebuilt every update, so the slice always reflects the latest inputs.
     */
    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput =
        NodeOutput.fromAny(buildSlice(context))

    private fun buildSlice(context: GraphContext): StepDownPrimitiveTemplateSliceData {
        val motion = inputMap("motion", context)
        val lowerSupport = inputMap("lower_support", context)
        val contactWindow = inputMap("contact_window", context)
        val latch = inputMap("latch", context)
        // The candidate comes from the direct input first, then from the latch map's candidate,
        // value or result entry.
        val candidate = inputCandidate("candidate", context)
            ?: coerceCandidate(latch["candidate"] ?: latch["value"] ?: latch["result"])
        // The start defaults to the motion's ground_position, then entity_position, then the
        // origin.
        val startGround = inputVec3(
            "start_ground",
            context,
            coerceVec3(motion["ground_position"] ?: motion["entity_position"], Vec3.ZERO),
        )
        // The lower landing comes from the candidate, then the lower support surface, then the
        // start itself.
        val targetGround = inputVec3(
            "target_ground",
            context,
            candidate?.target ?: coerceVec3OrNull(lowerSupport["top_surface_world"] ?: lowerSupport["point"]) ?: startGround,
        )
        // When not wired, the height delta is target y minus start y; a start at 64 and a target
        // at 63.5 give -0.5. path_version accepts a number or numeric text, so "12" gives 12 and
        // anything else gives 0. A missing contact window active flag counts as true.
        return buildStepDownPrimitiveTemplateSlice(
            startGround = startGround,
            targetGround = targetGround,
            edgeWorld = inputVec3OrNull("edge_world", context) ?: coerceVec3OrNull(lowerSupport["edge_world"]),
            edgeDistance = inputDouble(
                "edge_distance",
                context,
                UpdateNodeSupport.coerceDouble(lowerSupport["edge_distance"], Double.NaN),
            ),
            heightDelta = inputDouble("height_delta", context, targetGround.y - startGround.y),
            pathVersion = when (val source = inputAny("path_version", context)) {
                is Number -> source.toLong()
                is String -> source.toLongOrNull() ?: 0L
                else -> 0L
            },
            frontEffectorId = inputString("front_effector_id", context, "left"),
            rearEffectorId = inputString("rear_effector_id", context, "right"),
            speedHint = inputDouble("speed_hint", context, UpdateNodeSupport.coerceDouble(motion["horizontal_speed"], 0.0)),
            targetHoldTicksRemaining = inputInt("target_hold_ticks_remaining", context, 0),
            contactWindowActive = inputBool(
                "contact_window_active",
                context,
                UpdateNodeSupport.coerceBoolean(contactWindow["active"], true),
            ),
            movementWindowActive = inputBool("movement_window_active", context, true),
            collisionHalfLength = inputDouble("collision_half_length", context, Double.NaN),
            remainingContactFraction = inputDouble("remaining_contact_fraction", context, 1.0 / 3.0),
            pressDurationSec = inputDouble("press_duration_sec", context, 0.3),
            slopeDurationSec = inputDouble("slope_duration_sec", context, 0.3),
            maxStepDrop = inputDouble("max_step_drop", context, 0.6),
            source = inputSource(context).ifBlank { "locomotion.step_down.biped" },
        )
    }
}

/**
 * 下台阶专用的模板命令结果节点：只把切片中的 `typed_commands` 发送到命令接收端。
 */
class StepDownTemplateCommandOutputNode : PrimitiveNode() {

    /**
     * Declares command output, so the update pass may emit through the command sink.
     */
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    /**
     * Outside the update pass nothing is emitted and the result is always false.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // A disabled node emits nothing.
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)
        // A missing slice, or a step-up slice, yields no commands.
        val commands = (inputAny("slice", context) as? StepDownPrimitiveTemplateSliceData)?.typedCommands.orEmpty()
        commands.forEach { updateContext.commandSink.emit(it) }
        // The result is true only when at least one command was emitted.
        return NodeOutput.fromBoolean(commands.isNotEmpty())
    }
}

/**
 * Outputs the step-up slice's path, or an empty PathData when no step-up slice is connected.
 */
class StepUpTemplatePathNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny((inputAny("slice", context) as? StepUpPrimitiveTemplateSliceData)?.path ?: PathData())
}

/**
 * Outputs the step-down slice's path, or an empty PathData when no step-down slice is connected.
 */
class StepDownTemplatePathNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny((inputAny("slice", context) as? StepDownPrimitiveTemplateSliceData)?.path ?: PathData())
}

/**
 * Returns null without a step-up slice, and also when no foot-lock command matches the chosen
 * side.
 */
class StepUpTemplateFootLockNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepUpPrimitiveTemplateSliceData
            ?: return NodeOutput.fromAny(null)
        val effectorId = templateEffectorId(inputString("side", context), slice.frontEffectorId, slice.rearEffectorId)
        return NodeOutput.fromAny(templateFootLock(slice.typedCommands, effectorId))
    }
}

/**
 * Same as the step-up foot-lock reader, but for step-down slices.
 */
class StepDownTemplateFootLockNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepDownPrimitiveTemplateSliceData
            ?: return NodeOutput.fromAny(null)
        val effectorId = templateEffectorId(inputString("side", context), slice.frontEffectorId, slice.rearEffectorId)
        return NodeOutput.fromAny(templateFootLock(slice.typedCommands, effectorId))
    }
}

/**
 * Returns the IK target payload for the chosen side of a step-up slice, or null.
 */
class StepUpTemplateIkTargetNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepUpPrimitiveTemplateSliceData
            ?: return NodeOutput.fromAny(null)
        val effectorId = templateEffectorId(inputString("side", context), slice.frontEffectorId, slice.rearEffectorId)
        return NodeOutput.fromAny(templateIkTarget(slice.typedCommands, effectorId))
    }
}

/**
 * Returns the IK target payload for the chosen side of a step-down slice, or null.
 */
class StepDownTemplateIkTargetNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val slice = inputAny("slice", context) as? StepDownPrimitiveTemplateSliceData
            ?: return NodeOutput.fromAny(null)
        val effectorId = templateEffectorId(inputString("side", context), slice.frontEffectorId, slice.rearEffectorId)
        return NodeOutput.fromAny(templateIkTarget(slice.typedCommands, effectorId))
    }
}

/**
 * An absent slice gives an empty envelope rather than null.
 */
class StepUpTemplateMeshEnvelopeNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny((inputAny("slice", context) as? StepUpPrimitiveTemplateSliceData)?.meshEnvelope.orEmpty())
}

/**
 * An absent slice gives an empty envelope rather than null.
 */
class StepDownTemplateMeshEnvelopeNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny((inputAny("slice", context) as? StepDownPrimitiveTemplateSliceData)?.meshEnvelope.orEmpty())
}

/**
 * Gives an inactive state when no step-up slice is connected.
 */
class StepUpTemplateStairPathStateNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny(templateStairPathState((inputAny("slice", context) as? StepUpPrimitiveTemplateSliceData)?.typedCommands))
}

/**
 * Gives an inactive state when no step-down slice is connected.
 */
class StepDownTemplateStairPathStateNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny(templateStairPathState((inputAny("slice", context) as? StepDownPrimitiveTemplateSliceData)?.typedCommands))
}

/**
 * "front" and "rear" name the slice's own effectors; any other non-blank side is taken as an
 * effector id, and a blank side means the front foot.
 */
private fun templateEffectorId(side: String, frontEffectorId: String, rearEffectorId: String): String =
    when (side.trim().lowercase()) {
        "", "front" -> frontEffectorId
        "rear" -> rearEffectorId
        else -> side.trim()
    }

/**
 * Sides are matched ignoring case, and only the first matching command counts; later duplicates
 * are ignored.
 */
private fun templateFootLock(commands: List<GraphCommand>, effectorId: String) =
    commands.filterIsInstance<GraphCommand.SetFootLock>()
        .firstOrNull { it.payload.side.equals(effectorId, ignoreCase = true) }
        ?.payload

/**
 * Sides are matched ignoring case, and only the first matching command counts; later duplicates
 * are ignored.
 */
private fun templateIkTarget(commands: List<GraphCommand>, effectorId: String) =
    commands.filterIsInstance<GraphCommand.SetIkTarget>()
        .firstOrNull { it.payload.side.equals(effectorId, ignoreCase = true) }
        ?.payload

/**
 * The stair path state is what the slice's locomotion state command publishes, plus its active
 * flag; an absent slice gives an inactive, empty state.
 */
private fun templateStairPathState(commands: List<GraphCommand>?): Map<String, Any?> {
    // Only the first locomotion state command is read.
    val state = commands.orEmpty().filterIsInstance<GraphCommand.SetLocomotionState>().firstOrNull()?.payload
        ?: return mapOf("active" to false)
    // Metadata is added after active, so a metadata entry named active replaces the command's
    // flag.
    return linkedMapOf<String, Any?>("active" to state.active).apply { putAll(state.metadata) }
}
