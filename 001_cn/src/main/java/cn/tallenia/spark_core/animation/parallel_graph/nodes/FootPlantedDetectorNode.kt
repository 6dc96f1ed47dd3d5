/*
 * Decides each update whether a foot is planted and reports the edges of that state. Planted needs
 * alpha at or above the threshold and a grounded flag, which defaults to the surface's
 * walkability, or true when there is no surface. The last result is kept in the memory store under
 * "planted" per node id, and comparing against it yields one-update events. Plain evaluation
 * returns an empty map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class FootPlantedDetectorNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Alpha is clamped to 0..1, so a threshold above 1 can never report planted.
        val alpha = inputFloat("alpha", context).coerceIn(0f, 1f)
        val threshold = inputFloat("threshold", context, 0.8f)
        // Surface and grounded inputs are only read once alpha reaches the threshold
        val planted = alpha >= threshold &&
            inputBool("grounded", context, inputSurface("surface", context)?.walkable ?: true)
        // A missing stored value counts as false, so a first update that is already planted fires
        // planted_event. For example, previous false and planted true gives planted_event true and
        // unplanted_event false.
        val previous = updateContext.memoryStore.read(id, "planted") as Boolean? ?: false
        updateContext.memoryStore.write(id, "planted", planted)
        return NodeOutput.fromAny(
            linkedMapOf(
                "planted" to planted,
                "planted_event" to (planted && !previous),
                "unplanted_event" to (!planted && previous),
                "side" to inputString("side", context),
                "alpha" to alpha
            )
        )
    }
}
