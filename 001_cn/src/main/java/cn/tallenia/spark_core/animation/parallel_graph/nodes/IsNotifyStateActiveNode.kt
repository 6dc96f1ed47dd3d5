/*
 * Reads the name input and outputs, as a boolean, whatever the animation controller's
 * isNotifyStateActive reports for that name; the node keeps no state and makes no checks of its
 * own.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 检查通知状态是否激活。
 *
 * 说明：
 * - `name`（输入）：通知状态名称，String(文本)，InputPort(name)。
 * - 输出：通知状态是否激活，Boolean(布尔)。
 */
class IsNotifyStateActiveNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val name = inputString("name", context)
        return NodeOutput.fromBoolean(context.animController.isNotifyStateActive(name))
    }
}
