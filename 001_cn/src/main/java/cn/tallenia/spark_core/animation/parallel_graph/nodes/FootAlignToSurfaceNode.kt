/*
 * Builds a foot transform whose rotation follows a surface normal and a forward hint, and places
 * it at the contact point when a surface is given.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.TransformData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

/**
 * FootAlignToSurfaceNode：把脚底 `Transform` 对齐到接触面。
 *
 * 行为：
 * - 若有接触面（含 normal），以面法线重建局部坐标系；
 * - 否则使用输入的 `normal`（默认朝上）；
 * - 位置优先取接触面位置，否则保留原 `transform` 的位置。
 */
class FootAlignToSurfaceNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // With no `transform` input, a transform built from the `position` input is used instead.
        val transform = inputTransform("transform", context, TransformData(position = inputVec3("position", context)))
        val surface = inputSurface("surface", context)
        // A surface normal overrides the `normal` input, which defaults to straight up, (0,1,0).
        val normal = surface?.normal ?: inputVec3("normal", context, Vec3(0.0, 1.0, 0.0))
        val forward = inputVec3("forward", context, Vec3(0.0, 0.0, 1.0))
        val frame = buildSurfaceFrame(normal, forward)
        val normalized = frame["normal"]!!
        // The rotation is formed from the frame's axes, passed in tangent, normal, binormal order.
        val rotation = quatFromAxes(
            frame["tangent"]!!,
            normalized,
            frame["binormal"]!!
        )
        // Only position and rotation change; the other transform fields carry over through copy.
        val position = surface?.position ?: transform.position
        return NodeOutput.fromAny(transform.copy(position = position, rotation = rotation))
    }
}
