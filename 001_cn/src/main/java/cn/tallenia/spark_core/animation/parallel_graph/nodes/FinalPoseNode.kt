package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 最终姿态输出节点（求值期）
 *
 * 用途：
 * - 作为图的最终输出口
 *
 * 输入（input）：
 * - `inputPose`：pose（required，若为 null 则抛异常）
 * - `inputPose` 的 `NodeOutput` 可携带 `rootMotion` 与 `rootMotionAuthorized`，用于上层 root-motion 整合。
 * - `inputPose` 的播放相关状态经 `withPlaybackFrom` 一并透传。
 *
 * 输出（output）：
 * - pose（透传）
 * - root-motion 字段（透传）
 * - 播放相关状态（透传）
 */
class FinalPoseNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // If inputPose carries no pose, the whole evaluation fails instead of yielding an empty
        // output.
        val pose = getInput("inputPose")
        return NodeOutput.fromPose(
            pose.pose ?: error("inputPose is null"),
            pose.rootMotion,
            pose.rootMotionAuthorized,
            pose.rootMotionConfig,
            pose.headLookControl
        ).withPlaybackFrom(pose)
    }

    /**
     * This flag marks the node as the graph output in debug views.
     */
    override fun getDebugCustomData(): Map<String, Any> {
        return mapOf("isOutputNode" to true)
    }
}
