/*
 * Runs a state machine parsed from the node's machine parameter and blends the poses of its
 * states. onInitialize and onActivate reset it to the entry state. Each onUpdate advances the
 * state timer and any active transition, then takes the best allowed outgoing transition, chaining
 * through conduits up to the per-frame limit. The current state and active transition decide
 * stateWeights, which drive both computeChildWeight (update weight per pose port) and onEvaluate
 * (which two input poses and root motions are mixed). enterState fills enteredPortsThisFrame,
 * which shouldRestartChildThisFrame reads so a newly entered state's subtree restarts.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.GameplayEventCommandData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.StateMachineSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.TransitionSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.definition.StateDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.StateMachineDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.StateMachineDefinitionParser
import cn.tallenia.spark_core.animation.parallel_graph.definition.StateTransitionSwitchMode
import cn.tallenia.spark_core.animation.parallel_graph.definition.TransitionBlendMode
import cn.tallenia.spark_core.animation.parallel_graph.definition.TransitionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.TransitionLogicType
import cn.tallenia.spark_core.animation.parallel_graph.definition.TransitionRootMotionSource
import cn.tallenia.spark_core.animation.parallel_graph.definition.TransitionRule
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import org.slf4j.LoggerFactory
import kotlin.math.PI
import kotlin.math.cos

/**
 * 状态机节点：按 `machine` 参数（见 [StateMachineDefinitionParser]）维护当前状态，
 * 每次更新按优先级检查当前状态的出边规则，命中后向目标状态过渡。
 *
 * - 每个状态的姿态来自与其 `pose_port_name` 同名的输入端口；更新时只向有权重的状态端口传递权重。
 * - 过渡在 `transition_time` 秒（默认 0.2）内按过渡的混合曲线从旧状态淡到新状态；
 *   CUSTOM_ALPHA 过渡的进度取自图参数 `custom_alpha_param`。
 * - 中转状态（conduit）不停留：进入后立即继续检查其出边，每帧最多 `max_transitions_per_frame` 次。
 * - 进入/离开状态时发出该状态的 on_enter/on_exit 事件。
 */
class StateMachineNode : NodeInstance() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * fromStateId is the state blended from, which can differ from the transition's own source
     * when a conduit was passed. alpha is the eased weight of the target state.
     */
    private data class ActiveTransition(
        val transition: TransitionDefinition,
        val fromStateId: String,
        var elapsed: Float = 0f,
        var alpha: Float = 0f,
    )

    /**
     * Stays null when the parameter is missing or fails to parse; onUpdate then does nothing and
     * evaluation yields an empty pose.
     */
    private var machine: StateMachineDefinition? = null
    private var statesById: Map<String, StateDefinition> = emptyMap()
    /**
     * Null when the entry id names no known state, which stops every transition check.
     */
    private var currentStateId: String? = null
    private var stateElapsed: Float = 0f
    private var activeTransition: ActiveTransition? = null
    /** Last non-conduit state left, used as the blend source when a conduit is passed through. */
    private var lastRealStateId: String? = null
    /**
     * One duration, shared by every non-CUSTOM_ALPHA transition.
     */
    private var transitionTime: Float = DEFAULT_TRANSITION_TIME
    /** Ports whose state was entered this frame, so their children restart. */
    private val enteredPortsThisFrame = mutableSetOf<String>()

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        machine = parseMachine()
        // associateBy keeps the last state when two states share an id.
        statesById = machine?.states?.associateBy { it.id }.orEmpty()
        // A non-number, NaN, infinite or negative value falls back to 0.2 s. A value of 0 makes
        // every timed transition finish at once.
        transitionTime = (getParameter("transition_time", context) as? Number)?.toFloat()
            ?.takeIf { it.isFinite() && it >= 0f }
            ?: DEFAULT_TRANSITION_TIME
        resetMachine()
    }

    override fun onActivate() {
        super.onActivate()
        // Entering the graph branch again starts from the entry state.
        resetMachine()
    }

    private fun resetMachine() {
        currentStateId = machine?.entryStateId?.takeIf { it in statesById }
        stateElapsed = 0f
        activeTransition = null
        lastRealStateId = null
        enteredPortsThisFrame.clear()
        // The entry state's port counts as entered, so its child starts from the beginning.
        currentStateId?.let { statesById[it] }?.posePortName?.takeIf { it.isNotEmpty() }?.let { enteredPortsThisFrame += it }
    }

    /**
     * The machine is a JSON object, or a JSON string holding one as the node catalog stores it.
     */
    private fun parseMachine(): StateMachineDefinition? {
        val raw = definition.defaultParams["machine"] ?: return null
        return try {
            val value = raw.value
            // A JSON string is parsed as JSON text first; any other value is handed to the parser
            // as it stands.
            val dynamic = if (value is JsonElement && value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                Dynamic(JsonOps.INSTANCE, JsonParser.parseString(value.asString))
            } else {
                raw
            }
            StateMachineDefinitionParser.fromDynamic(dynamic)
        } catch (e: Exception) {
            logger.warn("StateMachineNode {}: machine 参数解析失败: {}", definition.id, e.message ?: e.javaClass.simpleName)
            null
        }
    }

    override fun onUpdate(context: UpdateContext) {
        // Cleared before the weight update, which may re-activate the node and enter the entry state.
        enteredPortsThisFrame.clear()
        super.onUpdate(context)
        // Without a graph context, neither the timers nor the transitions advance this frame.
        val graphContext = context.graphContext ?: return
        val machine = machine ?: return
        // A NaN, infinite, zero or negative delta counts as 0, so timers hold still.
        val deltaTime = context.animationDeltaTime.takeIf { it.isFinite() && it > 0f } ?: 0f
        stateElapsed += deltaTime

        activeTransition?.let { transition ->
            transition.elapsed += deltaTime
            transition.alpha = transitionAlpha(transition, graphContext)
            // A finished transition is dropped before new transitions are checked. A CUSTOM_ALPHA
            // transition finishes whenever its parameter reads 1 or more.
            if (transition.alpha >= 1f) activeTransition = null
        }

        // Conduits are passed through in the same frame, up to the per-frame limit.
        val limit = machine.maxTransitionsPerFrame.coerceAtLeast(1)
        var taken = 0
        while (taken < limit) {
            val from = currentStateId ?: break
            // Only edges out of the current state into known states are considered, highest
            // priority first. The sort is stable, so among equal priorities the first listed edge
            // that passes wins.
            val next = machine.transitions
                .filter { it.fromStateId == from && it.toStateId in statesById }
                .sortedByDescending { it.priority }
                .firstOrNull { canTake(it, graphContext) }
                ?: break
            enterState(next, context)
            taken++
            if (statesById[next.toStateId]?.isConduit != true) break
        }
    }

    private fun enterState(transition: TransitionDefinition, context: UpdateContext) {
        val fromId = currentStateId
        // Records the real state being left, so a later exit from a conduit can blend from it.
        if (fromId != null && statesById[fromId]?.isConduit != true) lastRealStateId = fromId
        // Exit events fire before the current state changes.
        fromId?.let { statesById[it] }?.let { emitEvents(it.onExitEvents.map { event -> event.id }, it.id, "exit", context) }
        // onUpdate only passes transitions whose target is in statesById, so getValue finds it.
        val target = statesById.getValue(transition.toStateId)
        currentStateId = target.id
        stateElapsed = 0f
        if (target.posePortName.isNotEmpty()) enteredPortsThisFrame += target.posePortName
        // A conduit shows no pose, so the visible blend keeps running from the last real state.
        activeTransition = when {
            target.isConduit -> activeTransition
            fromId == null -> null
            else -> ActiveTransition(transition, if (statesById[fromId]?.isConduit == true) activeTransition?.fromStateId ?: lastRealStateId ?: fromId else fromId)
        }
        // alpha is computed right away, so a zero transition time or a custom alpha of 1 ends the
        // blend within the same step.
        activeTransition?.let { it.alpha = transitionAlpha(it, context.graphContext) }
        if (activeTransition?.alpha?.let { it >= 1f } == true) activeTransition = null
        // Enter events fire after the new state is current.
        emitEvents(target.onEnterEvents.map { it.id }, target.id, "enter", context)
    }

    private fun emitEvents(ids: List<String>, stateId: String, phase: String, context: UpdateContext) {
        // Blank event ids are skipped. Every event carries the machine id (or the node id), the
        // state id and the phase in its payload.
        ids.filter { it.isNotBlank() }.forEach { eventId ->
            context.commandSink.emit(
                GraphCommand.EmitGameplayEvent(
                    GameplayEventCommandData(
                        tag = eventId,
                        payload = mapOf("state_machine" to (machine?.id ?: definition.id), "state" to stateId, "phase" to phase),
                        source = definition.id,
                        reason = "state_$phase",
                    )
                )
            )
        }
    }

    private fun canTake(transition: TransitionDefinition, context: GraphContext): Boolean {
        // The rule must pass before the switch mode is checked.
        if (!evaluateRule(transition.rule, context, 0)) return false
        return when (transition.switchMode) {
            StateTransitionSwitchMode.NATURAL -> true
            // If the clip time is unknown, this mode lets the transition through. A TimeRemaining
            // rule in the same situation fails.
            StateTransitionSwitchMode.WAIT_ANIMATION_END -> currentTimeRemaining(context)?.let { it <= TIME_EPSILON } ?: true
            // stateElapsed counts from the moment the current state was entered.
            StateTransitionSwitchMode.WAIT_PLAY_TIME -> stateElapsed >= transition.switchAtTime
        }
    }

    private fun evaluateRule(rule: TransitionRule, context: GraphContext, depth: Int): Boolean {
        // Nesting deeper than the definition allows counts as a rule that never passes.
        if (depth > TransitionRule.MAX_NESTED_DEPTH) return false
        return when (rule) {
            TransitionRule.Always -> true
            TransitionRule.Never -> false
            is TransitionRule.And -> rule.children.all { evaluateRule(it, context, depth + 1) }
            is TransitionRule.Or -> rule.children.any { evaluateRule(it, context, depth + 1) }
            is TransitionRule.Not -> !evaluateRule(rule.child, context, depth + 1)
            is TransitionRule.ParamComparison -> compare(paramAsFloat(context.getGraphParameter(rule.paramName)), rule.op, rule.threshold)
            // An unset trigger time waits for the animation to end.
            is TransitionRule.TimeRemaining -> currentTimeRemaining(context)
                ?.let { it <= rule.triggerTime.coerceAtLeast(0f) + TIME_EPSILON }
                ?: false
        }
    }

    /**
     * Remaining time of the current state's clip, published by the clip as
     * `clip.<anim_tag>.timeRemaining`, or as `clip.current.timeRemaining` when the state has no tag.
     */
    private fun currentTimeRemaining(context: GraphContext): Float? {
        val tag = currentStateId?.let { statesById[it] }?.animTag?.takeIf { it.isNotBlank() }
        // Example: a state tagged run reads clip.run.timeRemaining.
        val key = if (tag != null) "clip.$tag.timeRemaining" else "clip.current.timeRemaining"
        // A NaN or infinite value is treated as unknown and returns null.
        return paramAsFloat(context.getGraphParameter(key)).takeIf { it.isFinite() }
    }

    private fun transitionAlpha(transition: ActiveTransition, context: GraphContext?): Float {
        val definition = transition.transition
        val linear = if (definition.logicType == TransitionLogicType.CUSTOM_ALPHA) {
            val alpha = definition.customAlphaParam?.let { paramAsFloat(context?.getGraphParameter(it)) } ?: Float.NaN
            // A missing or non-finite custom alpha reads as 1, which ends the transition.
            if (alpha.isFinite()) alpha else 1f
        } else if (transitionTime <= 0f) {
            1f
        } else {
            // Example: 0.1 s elapsed out of 0.2 s gives 0.5 before easing.
            transition.elapsed / transitionTime
        }.coerceIn(0f, 1f)
        return when (definition.blendMode) {
            TransitionBlendMode.LINEAR -> linear
            // Example: linear 0.25 gives 4 × 0.015625 = 0.0625, and linear 0.75 gives 1 - 0.5³ / 2
            // = 0.9375.
            TransitionBlendMode.CUBIC_IN_OUT -> if (linear < 0.5f) {
                4f * linear * linear * linear
            } else {
                val t = -2f * linear + 2f
                1f - t * t * t / 2f
            }
            // Linear 0.5 maps to 0.5, and both ends start and stop with zero slope.
            TransitionBlendMode.EASE_IN_OUT -> (-(cos(PI * linear) - 1.0) / 2.0).toFloat()
        }
    }

    /** Weight of each state with a pose port this frame: the current state fades in over the previous. */
    private fun stateWeights(): Map<String, Float> {
        val current = currentStateId ?: return emptyMap()
        val transition = activeTransition ?: return mapOf(current to 1f)
        // If a chain returns to the state the blend started from, that state simply takes full
        // weight.
        if (transition.fromStateId == current) return mapOf(current to 1f)
        // The insertion order matters: onEvaluate reads entry 0 as the source and entry 1 as the
        // target.
        return linkedMapOf(transition.fromStateId to 1f - transition.alpha, current to transition.alpha)
    }

    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        // Weights of every state that shares this port are summed, so two states on one port can
        // together give it full weight.
        val weight = stateWeights().entries.sumOf { (stateId, stateWeight) ->
            if (statesById[stateId]?.posePortName == targetPort) stateWeight.toDouble() else 0.0
        }.toFloat()
        return updateContext.weight * weight
    }

    /**
     * True only in frames where enterState (or a reset) marked this port.
     */
    override fun shouldRestartChildThisFrame(targetPort: String, updateContext: UpdateContext): Boolean =
        targetPort in enteredPortsThisFrame

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val weights = stateWeights()
            .mapNotNull { (stateId, weight) ->
                val port = statesById[stateId]?.posePortName?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                Triple(stateId, getInputOrNull(port), weight)
            }
        if (weights.isEmpty()) return NodeOutput.fromPose(PoseData.empty())
        // A single weighted state passes its input through unchanged, root motion included.
        if (weights.size == 1) return weights[0].second ?: NodeOutput.fromPose(PoseData.empty())
        val (fromId, fromOutput, fromWeight) = weights[0]
        val (_, toOutput, toWeight) = weights[1]
        val fromPose = fromOutput?.pose
        val toPose = toOutput?.pose
        val pose = when {
            fromPose == null -> toPose ?: PoseData.empty()
            toPose == null -> fromPose
            // Poses in different spaces are not blended; the target pose wins outright.
            fromPose.space != toPose.space -> toPose
            else -> fromPose.blend(toPose, toWeight / (fromWeight + toWeight).coerceAtLeast(1.0E-6f))
        }
        // Missing root motion counts as ZERO, and each side is accumulated with its state weight.
        val blendedRoot = RootMotionData.IDENTITY
            .accumulateWithBlend(fromOutput?.rootMotion ?: RootMotionData.ZERO, fromWeight)
            .accumulateWithBlend(toOutput?.rootMotion ?: RootMotionData.ZERO, toWeight)
            .makeUpToFullWeight()
        // The active transition's rootMotionSource decides among source, target and blended
        // motion; with no transition running, BLEND is used.
        val rootMotion = StateMachineRootMotionPolicy.select(
            activeTransition?.transition?.rootMotionSource ?: TransitionRootMotionSource.BLEND,
            fromOutput?.rootMotion, toOutput?.rootMotion, blendedRoot,
        )
        logger.trace("StateMachineNode {}: {} -> {} alpha={}", definition.id, fromId, currentStateId, toWeight)
        return NodeOutput.fromPose(pose, rootMotion)
    }

    /**
     * At most one active transition is ever reported, since the machine runs a single blend at a
     * time.
     */
    fun buildDebugSnapshot(enablePerBone: Boolean): StateMachineSnapshot {
        val weights = stateWeights()
        val transition = activeTransition
        return StateMachineSnapshot(
            currentStateId = currentStateId,
            stateWeights = weights,
            activeTransitions = listOfNotNull(
                transition?.let {
                    TransitionSnapshot(
                        fromStateId = it.fromStateId,
                        toStateId = it.transition.toStateId,
                        alpha = it.alpha,
                        logicType = it.transition.logicType.name,
                        blendMode = it.transition.blendMode.name,
                    )
                }
            ),
            stateElapsedTime = stateElapsed,
            // Every bone follows the same state weights, so the per-bone view repeats them.
            perBoneBlendData = if (enablePerBone) {
                // Collects the union of bone names across the weighted inputs' poses.
                weights.keys.mapNotNull { stateId -> statesById[stateId]?.posePortName?.let { getInputOrNull(it)?.pose } }
                    .flatMap { it.boneTransforms.keys }
                    .distinct()
                    .associateWith { weights }
            } else {
                null
            },
        )
    }

    companion object {
        const val NODE_TYPE = "sparkcore:state_machine"
        private const val DEFAULT_TRANSITION_TIME = 0.2f
        /**
         * Tolerance for time comparisons, so a clip that ends a hair above zero still counts as
         * finished.
         */
        private const val TIME_EPSILON = 1.0E-4f
        private val logger = LoggerFactory.getLogger(StateMachineNode::class.java)

        /** Booleans read as 1 or 0, text is parsed, anything else is NaN. */
        internal fun paramAsFloat(value: Any?): Float = when (value) {
            is Number -> value.toFloat()
            is Boolean -> if (value) 1f else 0f
            is String -> value.trim().toFloatOrNull() ?: Float.NaN
            else -> Float.NaN
        }

        /** A NaN value fails every comparison, so an unset parameter never fires a transition. */
        internal fun compare(value: Float, op: String, threshold: Float): Boolean {
            // Checked first because every comparison operator below would treat NaN
            // inconsistently.
            if (value.isNaN()) return false
            // Operators are trimmed and case-insensitive, and an unknown operator never passes.
            // Equality allows a tolerance of 1e-6, so 0.5 matches 0.5000005.
            return when (op.trim().lowercase()) {
                ">", "gt" -> value > threshold
                ">=", "ge", "gte" -> value >= threshold
                "<", "lt" -> value < threshold
                "<=", "le", "lte" -> value <= threshold
                "==", "=", "eq" -> kotlin.math.abs(value - threshold) <= 1.0E-6f
                "!=", "ne", "neq" -> kotlin.math.abs(value - threshold) > 1.0E-6f
                else -> false
            }
        }
    }
}
