/*
 * Sends the typed commands carried by a step-up slice to the update command sink and reports
 * whether any were sent. Plain evaluation never emits anything and always returns false.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * 迈台专用的模板命令结果节点。
 *
 * 该节点不负责构造请求，只负责将切片中的 `typed_commands` 发送到命令接收端，
 * 并输出是否存在命令。
 */
class StepUpTemplateCommandOutputNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        if (!inputEnabled(context)) {
            return NodeOutput.fromBoolean(false)
        }

        // A missing slice input or a value of another type gives an empty list, so nothing is
        // emitted and false is returned.
        val slice = inputAny("slice", context) as? StepUpPrimitiveTemplateSliceData
        val commands = slice?.typedCommands.orEmpty()
        // Commands are emitted one at a time, in list order.
        commands.forEach { updateContext.commandSink.emit(it) }
        return NodeOutput.fromBoolean(commands.isNotEmpty())
    }
}
