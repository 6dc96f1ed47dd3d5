/*
 * Turns an "envelope" map input into mesh-compensation commands on each update pass. It reads
 * "buffer_active" and "offset_y", then emits either a set or a clear command to the update
 * context's command sink, and outputs the same flag on "active". The plain evaluate path emits
 * nothing and always returns false. The node declares only the UPDATE_COMMAND capability.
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

class MeshCompOutputNode : NodeInstance() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    /**
     * Outside the update pass, no command is sent and the result is a constant false.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val envelope = UpdateNodeSupport.asMap(getInputOrNull("envelope"))
        val bufferActive = UpdateNodeSupport.coerceBoolean(envelope["buffer_active"])
        val offsetY = UpdateNodeSupport.coerceFloat(envelope["offset_y"]).toDouble()

        // Each update emits exactly one command, so compensation from an earlier update is cleared
        // on the first update where the flag is false.
        if (bufferActive) {
            updateContext.commandSink.emit(
                GraphCommand.SetMeshCompensation(
                    true,
                    offsetY
                )
            )
        } else {
            updateContext.commandSink.emit(GraphCommand.ClearMeshCompensation)
        }

        // The output mirrors the flag that chose the command, so downstream nodes see the same
        // state that was sent to the sink.
        return NodeOutput.fromBoolean(bufferActive)
    }

    companion object {
        /**
         * "envelope" must match the key read by getInputOrNull in onUpdateEvaluate.
         */
        val INPUT_PORTS = listOf(PortDefinition("envelope", DataType.ANY, false))
        val OUTPUT_PORTS = listOf(PortDefinition("active", DataType.BOOLEAN, false))
    }
}
