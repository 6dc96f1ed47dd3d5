/*
 * Outputs whether the animation controller reports the named notify as triggered. A blank name
 * short-circuits to false, so the controller is never asked about it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 检查通知在本刻是否触发过。
 *
 * 说明：
 * - `name`（输入）：通知名称，String(文本)，InputPort(name)。
 * - 输出：本刻是否触发，Boolean(布尔)。
 */
class WasNotifyTriggeredNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val name = inputString("name", context)
        return NodeOutput.fromBoolean(name.isNotBlank() && context.animController.wasNotifyTriggered(name))
    }
}
