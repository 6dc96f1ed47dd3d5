/*
 * Reads sync marker phase values from graph parameters named under a prefix and outputs them as a
 * map of floats.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 同步标记相位读取器。
 *
 * 从带前缀的图参数读取同步相位状态，并输出常见同步步幅指标。
 */
class ReadSyncMarkerPhaseNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // With the default prefix the parameters read are "sync.phase", "sync.next_marker_time",
        // "sync.lead_foot_phase" and "sync.trail_foot_phase".
        val prefix = inputString("prefix", context, "sync")
        // Only "phase" falls back to an input, the "phase" input. The other three entries fall
        // back to 0f.
        return NodeOutput.fromAny(linkedMapOf(
            "phase" to graphParamFloat(context, "$prefix.phase", inputFloat("phase", context, 0f)),
            "next_marker_time" to graphParamFloat(context, "$prefix.next_marker_time", 0f),
            "lead_foot_phase" to graphParamFloat(context, "$prefix.lead_foot_phase", 0f),
            "trail_foot_phase" to graphParamFloat(context, "$prefix.trail_foot_phase", 0f)
        ))
    }
}
