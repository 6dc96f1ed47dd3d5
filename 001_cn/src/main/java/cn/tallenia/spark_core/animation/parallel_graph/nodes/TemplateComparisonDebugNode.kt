/*
 * Turns a template comparison result into debug geometry. It collects the world points of the
 * facade path, then the template path, then the two targets when present, and replaces non-finite
 * points with the origin. The geometry is red when the comparison reports a mismatch and green
 * otherwise. The output map carries the geometry, the same point list, its size and the comparison
 * reason.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.DebugGeometryData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

import net.minecraft.world.phys.Vec3

class TemplateComparisonDebugNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The keys read below match the facade_path, template_path, facade_target,
        // template_target, mismatch and reason entries that TemplateComparisonNode outputs.
        val comparison = comparisonMap(inputAny("comparison", context))
        val facadePath = comparisonPath(comparison, "facade_path")
        val templatePath = comparisonPath(comparison, "template_path")
        val facadeTarget = comparisonVec3(comparison, "facade_target")
        val templateTarget = comparisonVec3(comparison, "template_target")
        val points = mutableListOf<net.minecraft.world.phys.Vec3>()
        facadePath?.points?.forEach { points += it.pointWorld }
        templatePath?.points?.forEach { points += it.pointWorld }
        if (facadeTarget != null) points += facadeTarget
        if (templateTarget != null) points += templateTarget
        // Non-finite points are replaced rather than dropped, so points_count still equals path
        // points plus present targets.
        val safePoints = points.map { finiteVec3Or(Vec3.ZERO, it) }
        val debug = DebugGeometryData(
            points = safePoints,
            color = if (UpdateNodeSupport.coerceBoolean(comparison["mismatch"], false)) 0xFFFF5555.toInt() else 0xFF55FF55.toInt(),
            lifetimeSeconds = nonNegativeFloat(inputFloat("lifetime_seconds", context, 0.25f)),
            source = inputSource(context),
        )
        return NodeOutput.fromAny(
            linkedMapOf(
                "debug" to debug,
                "points" to safePoints,
                "points_count" to safePoints.size,
                "reason" to (comparison["reason"]?.toString().orEmpty()),
            ),
        )
    }
}
