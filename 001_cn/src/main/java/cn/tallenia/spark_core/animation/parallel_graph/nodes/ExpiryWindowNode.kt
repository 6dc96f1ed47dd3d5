/*
 * Holds the last valid value across update ticks and reports how long it has been stale, returning
 * `fallback` once that age passes the timeout. Age and value are stored per node id in the memory
 * store and rewritten on every update. Plain evaluation just passes `value` through.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/** 过期窗口节点，失效超过设定时间后返回 fallback。 */
class ExpiryWindowNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(inputAny("value", context))
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val valid = inputBool("valid", context, true)
        val reset = inputBool("reset", context)
        val timeout = inputFloat("timeout_seconds", context, 0f)
        // Age returns to 0 on reset or on a valid tick, otherwise it grows by deltaTime; for
        // example, three invalid ticks of 0.1 s give 0.3.
        val age = when {
            reset -> 0f
            valid -> 0f
            else -> ((updateContext.memoryStore.read(id, "age") as Float?) ?: 0f) + updateContext.deltaTime
        }
        val value = if (valid) inputAny("value", context) else updateContext.memoryStore.read(id, "value")
        updateContext.memoryStore.write(id, "age", age)
        updateContext.memoryStore.write(id, "value", value)
        // A timeout of zero or less turns off expiry, so a held value stays fresh however long it
        // has been invalid.
        val fresh = valid || timeout <= 0f || age <= timeout
        return NodeOutput.fromAny(
            linkedMapOf(
                "value" to if (fresh) value else inputAny("fallback", context),
                "fresh" to fresh,
                "age_seconds" to age,
            )
        )
    }
}
