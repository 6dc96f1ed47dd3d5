/*
 * Publishes support geometry to two fixed graph parameters, but only during the update pass; plain
 * evaluation always yields false. In update, the geometry input is re-tagged with a source and a
 * vertical owner, then emitted as two WriteParameter commands, one for locomotion and one for
 * predictive IK, and the node returns true.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.SupportGeometryData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class SupportGeometryOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // If the input is missing or is not SupportGeometryData, no command is emitted and the
        // node returns false.
        val rawGeometry = inputAny("geometry", context) as? SupportGeometryData ?: return NodeOutput.fromBoolean(false)
        // A blank source input falls back to the geometry's own metadata source, or to an empty
        // string when that is absent.
        val source = inputSource(context).ifBlank { rawGeometry.metadata["source"]?.toString().orEmpty() }
        // The geometry's vertical owner is the default, and a blank input also falls back to it.
        val verticalOwner = inputString("vertical_owner", context, rawGeometry.verticalOwner).ifBlank { rawGeometry.verticalOwner }
        // rawGeometry is left unchanged. The plus operator builds a new metadata map whose source
        // entry replaces any existing one.
        val geometry = rawGeometry.copy(
            verticalOwner = verticalOwner,
            metadata = rawGeometry.metadata + ("source" to source)
        )
        updateContext.commandSink.emit(GraphCommand.WriteParameter("spark.locomotion.support_geometry", geometry))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("spark.predict_ik.support_geometry", geometry))
        return NodeOutput.fromBoolean(true)
    }
}
