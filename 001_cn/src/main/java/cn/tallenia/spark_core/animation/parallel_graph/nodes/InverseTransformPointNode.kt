/*
 * Reads the transform input, then the point input, and outputs that point mapped back through the
 * inverse of the transform by inverseTransformPoint, wrapped as a vector output; the node keeps no
 * state between evaluations.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 逆向变换点。
 *
 * 说明：
 * - `point`（输入）：源空间局部坐标点，JOML Vector3f(三维向量(点))，InputPort(point)。
 * - `transform`（输入）：骨骼变换快照，BoneTransform(姿态)，InputPort(transform)。
 * - 输出：经 `transform` 逆变换后的坐标点，JOML Vector3f(三维向量(点))。
 */
class InverseTransformPointNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val transform = inputTransform("transform", context)
        val point = inputVec3("point", context)
        return NodeOutput.fromVector3(inverseTransformPoint(transform, point))
    }
}
