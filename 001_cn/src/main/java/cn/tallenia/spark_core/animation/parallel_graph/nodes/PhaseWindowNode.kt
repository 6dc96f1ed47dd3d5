/*
 * Reports whether a phase lies inside a start–end window, with all three values passed through
 * floorMod01 first.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class PhaseWindowNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val phase = floorMod01(inputFloat("phase", context))
        val start = floorMod01(inputFloat("start", context))
        val end = floorMod01(inputFloat("end", context))
        // When start > end the window wraps around the end of the cycle
        val inside = if (start <= end) phase in start..end else phase >= start || phase <= end
        // E.g. start 0.8, end 0.2: phase 0.9 is inside and phase 0.5 is not; the normalized phase
        // is returned as well.
        return NodeOutput.fromAny(
            linkedMapOf(
                "inside" to inside,
                "phase" to phase
            )
        )
    }
}
