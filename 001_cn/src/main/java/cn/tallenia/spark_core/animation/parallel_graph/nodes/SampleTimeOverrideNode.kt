/*
 * Builds a raw SampleTimeCommandData from its inputs during plain evaluation, with no clamping or
 * scope normalization. That work happens only when the value reaches SampleTimeOutputNode's
 * "command" input. The source defaults to this node's id.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.SampleTimeCommandData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class SampleTimeOverrideNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(
            SampleTimeCommandData(
                scope = inputString("scope", context),
                sampleTime = inputAny("sample_time", context)?.let(UpdateNodeSupport::coerceFloat),
                phase = inputAny("phase", context)?.let(UpdateNodeSupport::coerceFloat),
                blendAlpha = inputFloat("blend_alpha", context, 1f),
                source = inputString("source", context, id),
                priority = inputInt("priority", context, 0),
                reason = inputString("reason", context)
            )
        )
    }
}
