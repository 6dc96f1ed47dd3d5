/*
 * Detects changes in a watched value across update passes and emits one triggered frame for each
 * change. State is kept in the update context's memory store under this node's id: the last token,
 * a seen flag and a running sequence count. onUpdateEvaluate calls observe to choose the source,
 * compares the new token with the stored one, writes the memory back and builds the output.
 * onEvaluate has no memory to compare against, so it only emits an untriggered value carrying the
 * name. Only the token decides whether something changed; the name and value are passed through to
 * the output.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationTriggerData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * 动作触发器：观察一个值，值（或请求/事件的身份）变化的那一帧输出一次 triggered 的 [ActiveAnimationTriggerData]。
 *
 * 值来源：
 * - `value` 输入接上时用它；
 * - 否则按 `parameter_mode` 读图参数：`request` 读请求名/ID/nonce/负载，`event` 读事件名/ID/负载，
 *   `value` 读 `parameter_key`；`auto` 依次尝试请求、事件、`parameter_key`。
 *
 * 第一次看到的值默认不触发（`trigger_on_initial` 为真时触发）。
 */
class ActiveAnimationTriggerNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    private data class Observed(val token: String, val name: String, val value: Any?)

    /**
     * Outside the update pass there is no memory to compare against, so nothing triggers.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny(ActiveAnimationTriggerData(name = triggerName(context), source = SOURCE))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val memory = updateContext.memoryStore
        val observed = observe(context)
        // Memory is keyed by node id, so several trigger nodes in one graph never share tokens or
        // counts.
        val previousToken = memory.read<String>(id, TOKEN_KEY)
        val seen = memory.read<Boolean>(id, SEEN_KEY) ?: false
        // For example, a stored token "jump:7:" and a new token "jump:8:" count as a change, while
        // an idle frame, where observed is null, never does.
        val changed = observed != null && observed.token != previousToken
        // The first value seen only arms the trigger unless trigger_on_initial asks for it.
        val triggered = changed && (seen || inputBool("trigger_on_initial", context, false))
        // Starts at 0 and grows by one on each triggered frame; it is kept across frames and is
        // not reset here.
        var sequence = memory.read<Long>(id, SEQUENCE_KEY) ?: 0L
        if (triggered) sequence += 1
        // An idle frame forgets the token, so the same value firing again later triggers again.
        memory.write(id, TOKEN_KEY, observed?.token)
        // Once any non-idle value has been observed, the flag stays true, so later changes trigger
        // even after idle frames.
        memory.write(id, SEEN_KEY, seen || observed != null)
        memory.write(id, SEQUENCE_KEY, sequence)
        // A blank observed name falls back to the configured trigger name, or to "default".
        val name = observed?.name?.ifBlank { null } ?: triggerName(context)
        return NodeOutput.fromAny(
            ActiveAnimationTriggerData(
                triggered = triggered,
                sequence = sequence,
                name = name,
                source = SOURCE,
                token = if (triggered) observed?.token.orEmpty() else "",
                value = observed?.value,
                tick = updateContext.physicsTick,
            )
        )
    }

    /**
     * The snake_case input wins, and the camelCase input serves as its default; if both are blank
     * the result is "default".
     */
    private fun triggerName(context: GraphContext): String =
        inputString("trigger_name", context, inputString("triggerName", context, "default")).ifBlank { "default" }

    private fun param(context: GraphContext, snakeName: String, camelName: String, default: String): String =
        inputString(snakeName, context, inputString(camelName, context, default)).ifBlank { default }

    /**
     * Returns null while there is nothing to watch, so an absent or idle value never counts as a change.
     */
    private fun observe(context: GraphContext): Observed? {
        // When the value input is connected, the parameter modes are never consulted, and an idle
        // input value yields null.
        getInputOrNull("value")?.let { input ->
            val value = UpdateNodeSupport.readAny(input)?.takeUnless(::isIdle) ?: return null
            return Observed(tokenOf(value), triggerName(context), value)
        }
        // A mode other than request, event or auto skips both key groups and goes straight to
        // parameter_key.
        val mode = param(context, "parameter_mode", "parameterMode", "auto").lowercase()
        if (mode == "request" || mode == "auto") {
            observeKeys(
                context,
                param(context, "request_name_key", "requestNameKey", "ActionRequestName"),
                param(context, "request_id_key", "requestIdKey", "ActionRequestId"),
                param(context, "request_nonce_key", "requestNonceKey", "ActionRequestNonce"),
                param(context, "request_payload_key", "requestPayloadKey", "ActionRequestPayload"),
            )?.let { return it }
        }
        if (mode == "event" || mode == "auto") {
            observeKeys(
                context,
                param(context, "event_key", "eventKey", "ActionEventName"),
                param(context, "event_id_key", "eventIdKey", "ActionEventId"),
                null,
                param(context, "event_payload_key", "eventPayloadKey", "ActionEventPayload"),
            )?.let { return it }
        }
        // For example, parameter "action" = "attack" yields token "attack"; setting it to 0 or
        // false makes it idle, which returns null and clears the stored token.
        val value = context.getGraphParameter(param(context, "parameter_key", "parameterKey", "action"))
            ?.takeUnless(::isIdle) ?: return null
        return Observed(tokenOf(value), triggerName(context), value)
    }

    /**
     * A request or event is new when its name, id or nonce changes; the payload rides along.
     */
    private fun observeKeys(
        context: GraphContext,
        nameKey: String,
        idKey: String,
        nonceKey: String?,
        payloadKey: String,
    ): Observed? {
        val name = context.getGraphParameter(nameKey)?.toString()?.trim().orEmpty()
        val requestId = context.getGraphParameter(idKey)?.toString()?.trim().orEmpty()
        // Events pass no nonce key, so their nonce is empty and their token ends with a trailing
        // colon, such as "hit:3:".
        val nonce = nonceKey?.let { context.getGraphParameter(it)?.toString()?.trim() }.orEmpty()
        if (name.isEmpty() && requestId.isEmpty() && nonce.isEmpty()) return null
        return Observed(
            token = listOf(name, requestId, nonce).joinToString(":"),
            name = name,
            value = context.getGraphParameter(payloadKey) ?: name,
        )
    }

    /** false, 0 and blank text mean "nothing requested". */
    private fun isIdle(value: Any): Boolean = when (value) {
        is Boolean -> !value
        is Number -> value.toDouble() == 0.0
        is String -> value.isBlank()
        else -> false
    }

    /**
     * Trigger data arriving on the value input is compared by its identity rather than by
     * toString.
     */
    private fun tokenOf(value: Any?): String = when (value) {
        is ActiveAnimationTriggerData -> value.identity
        else -> value.toString()
    }

    private companion object {
        const val SOURCE = "action_trigger"
        const val TOKEN_KEY = "last_token"
        const val SEEN_KEY = "seen"
        const val SEQUENCE_KEY = "sequence"
    }
}
