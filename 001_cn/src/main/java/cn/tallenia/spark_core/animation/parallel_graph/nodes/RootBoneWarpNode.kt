/*
 * Blends one bone's position in an incoming pose toward a target, returning the edited pose with
 * the source's playback carried over.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * Root-bone spatial offset.
 */
class RootBoneWarpNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val source = getInputOrNull("pose") ?: getInputOrNull("inputPose") ?: return NodeOutput.empty()
        val pose = source.pose ?: return NodeOutput.empty()
        val boneName = inputString("bone_name", context, "root")
        val target = inputVec3("target", context)
        // Clamping keeps the lerp between current position (0) and target (1), so an alpha of 1.5
        // becomes 1.0.
        val alpha = inputFloat("alpha", context, 1.0f).coerceIn(0.0f, 1.0f)

        // A bone absent from the pose starts from a default KeyAnimData.
        val current = pose.getBoneTransform(boneName) ?: KeyAnimData()
        val warped = current.copy(position = current.position.lerp(target, alpha.toDouble()))
        return NodeOutput.fromPose(pose.withBoneTransform(boneName, warped)).withPlaybackFrom(source)
    }
}
