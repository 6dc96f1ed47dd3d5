/*
 * Passes a root motion delta through as the node's output.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 实体上只读根骨骼运动增量节点。
 *
 * 该节点读取并返回输入的 [RootMotionData] 快照，缺失时返回零增量。
 */
class ReadRootMotionDeltaNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Prefers the rootMotion of the connected "root_motion" input. Next comes an inputAny
        // value that is already RootMotionData, and last the ZERO delta. A value of any other type
        // is ignored.
        val data = getInputOrNull("root_motion")?.rootMotion ?: (inputAny("root_motion", context) as? RootMotionData) ?: RootMotionData.ZERO
        return NodeOutput.fromAny(data)
    }
}
