/*
 * Passes its "in" input through unchanged; when nothing arrives, it emits a neutral default
 * matching the declared type of its "out" port.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3

/**
 * 重定向节点。
 * 有输入时原样透传；无输入时按 "out" 端口的数据类型（缺省为 POSE）输出对应的默认值。
 */
class RerouteNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        getInputOrNull("in")?.let { return it }
        // A missing "out" port falls back to POSE, which gives an empty pose with zero root
        // motion.
        val outType = definition.outputPorts.firstOrNull { it.name == "out" }?.dataType ?: DataType.POSE
        // Any data type without a case here yields an empty output.
        return when (outType) {
            DataType.POSE -> NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
            DataType.FLOAT -> NodeOutput.fromFloat(0f)
            DataType.VECTOR3 -> NodeOutput.fromVector3(Vec3.ZERO)
            DataType.BOOLEAN -> NodeOutput.fromBoolean(false)
            DataType.ANY -> NodeOutput.fromAny(emptyMap<String, Any>())
            DataType.INT -> NodeOutput.fromInt(0)
            else -> NodeOutput.empty()
        }
    }
}
