/*
 * Emits one debug-draw command per update when the node is enabled and "emit" is true, which is
 * its default. It returns true when it emitted and false otherwise. The payload is either a ready
 * DebugGeometryData from the "debug" input or one built from the points, color and lifetime
 * inputs, and both kinds are cleaned up before they are emitted.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.DebugGeometryData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

import net.minecraft.world.phys.Vec3

/**
 * 把结构化几何数据转成调试绘制命令。
 */
class DebugDrawOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        if (!inputEnabled(context) || !inputBool("emit", context, true)) {
            return NodeOutput.fromBoolean(false)
        }
        val source = inputSource(context)
        // List entries that coerceVec3OrNull cannot turn into a Vec3 are dropped. The default
        // color is the int with all bits set.
        val payload = inputAny("debug", context) as? DebugGeometryData
            ?: DebugGeometryData(
                points = inputAnyList("points", context).mapNotNull(::coerceVec3OrNull),
                color = inputInt("color", context, 0xFFFFFFFF.toInt()),
                lifetimeSeconds = nonNegativeFloat(inputFloat("lifetime_seconds", context, 0f)),
                source = source
            )
        // The cleanup runs again here, so a prebuilt payload also gets its points passed through
        // finiteVec3Or with Vec3.ZERO as the fallback, a non-negative lifetime, and the node's own
        // source when its source is blank.
        updateContext.commandSink.emit(
            GraphCommand.EmitDebugDraw(
                payload.copy(
                    points = payload.points.map { finiteVec3Or(Vec3.ZERO, it) },
                    lifetimeSeconds = nonNegativeFloat(payload.lifetimeSeconds),
                    source = payload.source.ifBlank { source }
                )
            )
        )
        return NodeOutput.fromBoolean(true)
    }
}
