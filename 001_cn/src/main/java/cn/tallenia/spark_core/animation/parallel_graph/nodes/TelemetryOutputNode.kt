/*
 * Emits telemetry events as graph commands during update ticks, with throttling per key. Each
 * update first counts down every throttle timer and drops the expired ones. It then checks the
 * enable and emit inputs, builds or normalises an event, and suppresses it while its throttle key
 * is still cooling down. The boolean output is true only on ticks where an event was sent, and
 * plain evaluation always returns false.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.TelemetryEventData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class TelemetryOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)
    /**
     * Remaining cooldown seconds for each trimmed throttle key; this state lives on the node
     * instance, not in the memory store.
     */
    private val throttleRemainingByKey = linkedMapOf<String, Float>()

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Timers decay before the enabled check, so they keep running down on ticks where nothing
        // is emitted.
        throttleRemainingByKey.entries.removeIf {
            val next = it.value - updateContext.deltaTime
            if (next <= 0f) true else {
                it.setValue(next)
                false
            }
        }
        if (!inputEnabled(context) || !inputBool("emit", context, true)) {
            return NodeOutput.fromBoolean(false)
        }
        val source = inputSource(context)
        // An event input of the right type takes precedence over the separate stage, reason,
        // values and throttle key inputs.
        val explicit = inputAny("event", context) as? TelemetryEventData
        val built = explicit ?: TelemetryEventData(
            stage = inputString("stage", context, "graph"),
            reason = inputString("reason", context),
            values = inputMap("values", context),
            throttleKey = inputString("throttle_key", context),
            lifetimeSeconds = nonNegativeFloat(inputFloat("lifetime_seconds", context, 0f)),
            source = source,
        )
        // Explicit events are normalised too: a blank stage becomes "graph", a negative lifetime
        // is clamped, and a blank source is replaced by this node's source.
        val event = built.copy(
            stage = built.stage.ifBlank { "graph" },
            lifetimeSeconds = nonNegativeFloat(built.lifetimeSeconds),
            source = built.source.ifBlank { source },
        )
        val throttleKey = event.throttleKey.trim()
        val throttleSeconds = nonNegativeFloat(inputFloat("throttle_seconds", context, 0f))
        // Example: with throttle_seconds 1 and deltaTime 0.05, a key emits once and is then
        // blocked for about 20 ticks, until its timer reaches zero and is removed.
        if (throttleKey.isNotBlank() && throttleSeconds > 0f && (throttleRemainingByKey[throttleKey] ?: 0f) > 0f) {
            return NodeOutput.fromBoolean(false)
        }
        // A blank key or a throttle_seconds of zero disables throttling, so such events go out on
        // every tick.
        if (throttleKey.isNotBlank() && throttleSeconds > 0f) {
            throttleRemainingByKey[throttleKey] = throttleSeconds
        }
        updateContext.commandSink.emit(GraphCommand.EmitTelemetry(event))
        return NodeOutput.fromBoolean(true)
    }
}
