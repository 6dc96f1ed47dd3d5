/*
 * Compares a facade result with a template result and reports how far apart they are, without
 * driving anything itself. Targets come from each side's target_ground entry. Paths come from each
 * side's path entry or, failing that, from separate path inputs. Deltas above the threshold set a
 * reason and a mismatch flag, which appear in the output map, under namespaced spark keys, and in
 * a telemetry payload.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.TelemetryEventData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 比较节点。
 * 它本身不直接驱动黑板，只负责把 facade 与 template 结果做结构化比较，并输出诊断元数据与遥测。
 */
class TemplateComparisonNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Mode is trimmed and lowercased, so " OFF " disables comparison just as "off" does.
        val mode = inputString("mode", context, "compare_only").trim().lowercase()
        // Any mode other than off or disabled, including unknown strings, leaves comparison
        // enabled.
        val enabled = mode != "off" && mode != "disabled"
        val threshold = inputDouble("threshold", context, 0.05).nonNegativeDouble()
        val facade = comparisonMap(inputAny("facade", context))
        val template = comparisonMap(inputAny("template", context))
        val facadeTarget = comparisonVec3(facade, "target_ground")
        val templateTarget = comparisonVec3(template, "target_ground")
        val facadePath = comparisonPath(facade, "path") ?: comparisonPath(inputAny("facade_path", context), null)
        val templatePath = comparisonPath(template, "path") ?: comparisonPath(inputAny("template_path", context), null)
        // When either target is missing the target delta is zero, so only the path delta can cause
        // a mismatch.
        val targetDelta = if (facadeTarget != null && templateTarget != null) {
            facadeTarget.distanceTo(templateTarget).toDouble()
        } else {
            0.0
        }
        val pathDelta = comparePathDelta(facadePath, templatePath)
        // The target delta is checked first. Example: with threshold 0.05, targetDelta 0.1 and
        // pathDelta 0.2, the reason is target_delta.
        val reason = when {
            !enabled -> "disabled"
            targetDelta > threshold -> "target_delta"
            pathDelta > threshold -> "path_delta"
            else -> "within_threshold"
        }
        // Disabled mode still computes and reports the deltas but never flags a mismatch.
        val mismatch = enabled && (targetDelta > threshold || pathDelta > threshold)
        // A fixed throttle key lets a telemetry output node that receives this payload rate-limit
        // all comparison events under one cooldown.
        val payload = TelemetryEventData(
            stage = "stair_template_comparison",
            reason = reason,
            values = linkedMapOf(
                "mode" to mode,
                "mismatch" to mismatch,
                "target_delta" to targetDelta,
                "path_delta" to pathDelta,
                "threshold" to threshold,
            ),
            throttleKey = "stair_template.compare",
            lifetimeSeconds = 0.25f,
            source = inputSource(context),
        )
        // drive_template and shadow_drive_requested only mirror the template_active mode, and
        // runtime_drive_enabled is always false, so the node only signals a request to drive.
        return NodeOutput.fromAny(
            linkedMapOf(
                "enabled" to enabled,
                "mode" to mode,
                "drive_template" to (mode == "template_active"),
                "shadow_drive_requested" to (mode == "template_active"),
                "runtime_drive_enabled" to false,
                "mismatch" to mismatch,
                "reason" to reason,
                "target_delta" to targetDelta,
                "path_delta" to pathDelta,
                "threshold" to threshold,
                "facade_target" to facadeTarget,
                "template_target" to templateTarget,
                "facade_path" to facadePath,
                "template_path" to templatePath,
                "spark.stair_template.comparison" to true,
                "spark.stair_template.comparison.reason" to reason,
                "spark.stair_template.comparison.facade_path" to facadePath,
                "spark.stair_template.comparison.template_path" to templatePath,
                "telemetry" to payload,
            ),
        )
    }
}
