/*
 * Builds an orthonormal frame from a normal and a forward direction and adds a rotation quaternion
 * made from its three axes.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

/**
 * 根据表面数据或外部法线建立 tangent / normal / binormal 坐标系。
 */
class SurfaceFrameNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val surface = inputSurface("surface", context)
        // A connected surface's normal takes priority over the "normal" input; with neither, the
        // frame uses world up (0, 1, 0).
        val normal = surface?.normal ?: inputVec3("normal", context, Vec3(0.0, 1.0, 0.0))
        val forward = inputVec3("forward", context, Vec3(0.0, 0.0, 1.0))
        val frame = buildSurfaceFrame(normal, forward)
        // The casts expect buildSurfaceFrame to put Vec3 values under "tangent", "normal" and
        // "binormal"; any other type throws here.
        val rotation = quatFromAxes(frame["tangent"] as Vec3, frame["normal"] as Vec3, frame["binormal"] as Vec3)
        return NodeOutput.fromAny(frame + mapOf("rotation" to rotation))
    }
}
