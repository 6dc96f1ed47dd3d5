/*
 * Blends one bone of the incoming pose toward a transform read from the target input, using alpha
 * clamped to 0..1, and keeps the input's playback data on the result.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.util.math.RotationMath

class PreserveWorldTransformNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInputOrNull("pose") ?: getInputOrNull("inputPose") ?: return NodeOutput.empty()
        val basePose = input.pose ?: return NodeOutput.empty()
        val boneName = inputString("bone_name", context, inputString("boneName", context))
        val worldTransform = inputTransform("target", context)
        val alpha = inputFloat("alpha", context, 1f).coerceIn(0f, 1f)

        val currentLocal = basePose.getBoneTransform(boneName) ?: KeyAnimData()
        // The target's position, its rotation as Euler angles and its scale are used directly as
        // the bone's local values; a bone missing from the pose starts from a default KeyAnimData.
        val solvedLocal = KeyAnimData(
            worldTransform.position,
            RotationMath.quaternionToEuler(worldTransform.rotation),
            worldTransform.scale
        )
        val blendedLocal = currentLocal.lerp(solvedLocal, alpha.toDouble())

        return NodeOutput.fromPose(basePose.withBoneTransform(boneName, blendedLocal))
            .withPlaybackFrom(input)
    }
}
