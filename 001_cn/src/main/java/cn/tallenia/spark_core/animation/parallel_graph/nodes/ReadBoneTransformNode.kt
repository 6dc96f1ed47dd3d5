/*
 * Reads one bone's transform from the input pose, optionally converting the whole pose to
 * component or local space with the model origin first. Outputs position, a quaternion rotation
 * and scale.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.TransformData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.util.math.RotationMath

/**
 * 从动画位姿中读取指定骨骼的变换。
 * 可选的输出空间为：local（相对父骨）/ component（模型根空间），其他值保持位姿原有空间。
 */
class ReadBoneTransformNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // With no pose input the output is a default TransformData.
        val pose = getInputOrNull("pose")?.pose ?: return NodeOutput.fromAny(TransformData())
        // bone_name takes precedence, and boneName is the fallback.
        val boneName = inputString("bone_name", context, inputString("boneName", context))
        val runtimeSpace = pose.space.name.lowercase()
        // Defaults to the pose's own space name. The requested string, not the space actually
        // produced, is written into the output.
        val requestedSpace = inputString("space", context, runtimeSpace)
        val model = context.modelController.model?.origin
        val targetPose = when {
            requestedSpace.equals("component", ignoreCase = true) && model != null -> pose.toComponentSpace(model)
            // Conversion is skipped when no model is loaded, so the pose stays in its own space
            // while carrying the requested label.
            requestedSpace.equals("local", ignoreCase = true) && model != null -> pose.toLocalSpace(model)
            else -> pose
        }
        // A missing bone yields default KeyAnimData values.
        val transform = targetPose.getBoneTransform(boneName) ?: KeyAnimData()
        return NodeOutput.fromAny(
            TransformData(
                position = transform.position,
                rotation = RotationMath.eulerToQuaternion(transform.rotation),
                scale = transform.scale,
                space = requestedSpace,
            )
        )
    }
}
