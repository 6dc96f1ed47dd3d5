/*
 * Passes a pose and its root motion through unchanged and attaches head-look control data. Its
 * animation weight is resolved from the incoming data, a wired weight or the node's input setting,
 * and is clamped to 0–1.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.HeadLookControlData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 头部朝向层节点
 *
 * 读取 `inputPose`（或 `pose`）输入，原样传递姿态与根运动，并附加头部朝向的动画权重。
 *
 * 动画权重优先级：
 * 1. 输入中已有的头追控制数据提供的 animationWeight。
 * 2. 显式输入引脚 `animation_weight`。
 * 3. 节点参数 `animation_weight`。
 * 4. 默认 0；非有限值同样视为 0。
 */
class HeadLookControlNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // `inputPose` wins over `pose`. If neither is wired, or the chosen one has no pose, the
        // output is empty.
        val input = getInputOrNull("inputPose")
            ?: getInputOrNull("pose")
            ?: return NodeOutput.empty()
        val pose = input.pose ?: return NodeOutput.empty()
        // Only a float on the weight port counts as an explicit weight here.
        val explicitWeight = getInputOrNull("animation_weight")?.floatValue
        val actionWeight = input.headLookControl?.animationWeight
        val effectiveWeight = resolveHeadLookAnimationWeight(
            explicitInput = explicitWeight,
            actionWeight = actionWeight,
            fallback = inputFloat("animation_weight", context, 0f)
        )
        return NodeOutput.fromPoseWithRootMotionSource(
            pose = pose,
            rootMotion = input.rootMotion,
            source = input,
            headLookControl = HeadLookControlData(animationWeight = effectiveWeight)
        )
    }
}
