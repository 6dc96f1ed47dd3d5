/*
 * Converts the input pose to local or component space relative to the model origin, keeping
 * playback data from the input on every non-empty output.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class PoseSpaceConvertNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInputOrNull("pose") ?: getInputOrNull("inputPose") ?: return NodeOutput.empty()
        val sourcePose = input.pose ?: return NodeOutput.empty()
        // Without a model or an origin, the pose is returned unconverted.
        val model = context.modelController.model ?: return NodeOutput.fromPose(sourcePose).withPlaybackFrom(input)
        val origin = model.origin ?: return NodeOutput.fromPose(sourcePose).withPlaybackFrom(input)
        // "to" wins over "space", which falls back to "local". Names match regardless of case, and
        // any other name leaves the pose unchanged.
        val space = inputString("to", context, inputString("space", context, "local"))
        val converted = when (space.lowercase()) {
            "local" -> sourcePose.toLocalSpace(origin)
            "component" -> sourcePose.toComponentSpace(origin)
            else -> sourcePose
        }
        return NodeOutput.fromPose(converted).withPlaybackFrom(input)
    }
}
