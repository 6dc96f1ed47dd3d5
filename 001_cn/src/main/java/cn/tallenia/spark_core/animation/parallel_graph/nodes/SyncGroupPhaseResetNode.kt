/*
 * Emits a sync-group phase reset command on the rising edge of a trigger during update evaluation.
 * The last trigger value is kept in the update memory store under a key unique to this node, so
 * the state survives between update passes.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class SyncGroupPhaseResetNode : NodeInstance() {
    override val capabilities: Set<NodeCapability> =
        setOf(NodeCapability.UPDATE_STATEFUL, NodeCapability.UPDATE_COMMAND)

    /**
     * Outside the update path the node never triggers and always reports false.
     */
    override fun onEvaluate(context: GraphContext) = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val memoryKey = "sync_reset:$id:last_trigger"
        val enabled = UpdateNodeSupport.coerceBoolean(getParameter("enabled", context), true)
        val triggerKey = UpdateNodeSupport.coerceString(getParameter("triggerKey", context), "trigger")
        val rawTrigger = UpdateNodeSupport.readAny(getInputOrNull("trigger"))
        // A map input is read at the configured key, "trigger" by default. Any other input is
        // coerced directly, and the "trigger" parameter is used only when the input is null.
        val triggerValue = when (rawTrigger) {
            is Map<*, *> -> UpdateNodeSupport.coerceBoolean((rawTrigger as Map<String, Any?>)[triggerKey])
            else -> UpdateNodeSupport.coerceBoolean(rawTrigger ?: getParameter("trigger", context))
        }
        val previous = updateContext.memoryStore.read(id, memoryKey) as Boolean? ?: false
        // The current value is stored before the check, even while disabled, so a trigger that
        // rose while disabled does not fire later when enabled.
        updateContext.memoryStore.write(id, memoryKey, triggerValue)
        // Fires only on a false-to-true change: the inputs false, true, true, false, true emit on
        // the second and fifth passes.
        if (enabled && triggerValue && !previous) {
            updateContext.commandSink.emit(
                GraphCommand.ResetSyncGroupPhase(
                    syncGroupName = UpdateNodeSupport.coerceString(getParameter("syncGroupName", context), "locomotion"),
                    enabled = true,
                )
            )
        }
        return NodeOutput.fromBoolean(triggerValue)
    }

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("trigger", DataType.ANY, isRequired = false),
        )
        val OUTPUT_PORTS = listOf(
            PortDefinition("result", DataType.BOOLEAN, isRequired = false),
        )
    }
}
