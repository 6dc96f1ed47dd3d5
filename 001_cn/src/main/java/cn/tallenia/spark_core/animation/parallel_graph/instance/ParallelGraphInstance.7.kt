package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.parallel_graph.data.HeadLookControlData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import cn.tallenia.spark_core.debug.RootMotionDiagnostics
import java.util.Locale
import org.slf4j.LoggerFactory

class ParallelGraphInstance(
    val definition: ParallelGraphDefinition,
    context: GraphContext
) {

    private val nodes: Map<String, NodeInstance>
    private val evaluateNodes: List<NodeInstance>
    private var lastRootMotionGraphExitTraceNanos: Long = 0L

    /**
     * 评估图并返回 NodeOutput，同时捕获 rootMotion。
     * enforceRootMotionAuthorization 为 true 时会立即执行根运动接管决策并应用。
     */
    suspend fun evaluateOutputWithRootMotion(context: GraphContext, enforceRootMotionAuthorization: Boolean = true): NodeOutput {
        // The public path never defers, so the decision is applied before this returns.
        val deferred = evaluateOutputWithRootMotionInternal(
            context = context,
            enforceRootMotionAuthorization = enforceRootMotionAuthorization,
            deferRootMotionAuthorization = false
        )
        return deferred.output
    }

    internal suspend fun evaluateOutputWithDeferredRootMotionAuthorization(context: GraphContext): DeferredRootMotionEvaluation {
        return evaluateOutputWithRootMotionInternal(
            context = context,
            enforceRootMotionAuthorization = true,
            deferRootMotionAuthorization = true
        )
    }

    private suspend fun evaluateOutputWithRootMotionInternal(
        context: GraphContext,
        enforceRootMotionAuthorization: Boolean,
        deferRootMotionAuthorization: Boolean
    ): DeferredRootMotionEvaluation {
        val startTime = System.nanoTime()
        // -1 stays in the report when evaluate threw before any pose existed.
        var poseBoneCount = -1
        var rootMotionPresent = false
        try {
            val pose = evaluate(context)
            poseBoneCount = pose.boneTransforms.size
            // This inner try only guards root motion extraction. Exceptions from evaluate itself
            // propagate to the caller, after the stall check.
            try {
                // A missing output node or cached output returns the bare pose with no root
                // motion. These early returns also skip the default head look control.
                val outputNode = nodes[definition.outputPort.nodeId] ?: return DeferredRootMotionEvaluation(
                    NodeOutput.fromPose(pose),
                    null,
                    null,
                )
                val output = outputNode.cachedOutput ?: return DeferredRootMotionEvaluation(
                    NodeOutput.fromPose(pose),
                    null,
                    null,
                )

                if (enforceRootMotionAuthorization) {
                    val decision = decideRootMotionAuthorization(context, output)
                    rootMotionPresent = decision.rootMotionPresent
                    if (!deferRootMotionAuthorization) {
                        applyRootMotionAuthorizationDecision(context, decision)
                    }
                    // 延迟模式下把待应用的配置交给调用方稍后处理
                    return DeferredRootMotionEvaluation(
                        decision.output,
                        if (deferRootMotionAuthorization) decision.configToApply else null,
                        if (deferRootMotionAuthorization) decision.traceConfig else null,
                    )
                }
                // Without enforcement, the raw output passes through with no authorization
                // decision.
                rootMotionPresent = output.rootMotion != null
                return DeferredRootMotionEvaluation(
                    withDefaultHeadLookControlIfNeeded(output),
                    null,
                    null,
                )
            } catch (e: Exception) {
                logger.error("Graph evaluateWithRootMotion failed to get root motion: graphId=${definition.id}", e)
                return DeferredRootMotionEvaluation(
                    withDefaultHeadLookControlIfNeeded(NodeOutput.fromPose(pose)),
                    null,
                    null,
                )
            }
        } finally {
            val durationNanos = System.nanoTime() - startTime
            // Only evaluations taking 50 ms or longer are reported. Being in finally, this also
            // covers early returns and exceptions thrown by evaluate.
            if (durationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    graphContext = context,
                    definitionId = definition.id,
                    key = "graph.evaluateWithRootMotion",
                    durationNanos = durationNanos,
                    detail = "poseBones=$poseBoneCount rootMotion=$rootMotionPresent evaluateNodes=${evaluateNodes.size}",
                )
            }
        }
    }

    private fun traceRootMotionGraphExit(output: NodeOutput, config: RootMotionConfig) {
        if (!RootMotionDiagnostics.issueTraceEnabled() && !RootMotionDiagnostics.verboseEnabled()) return
        val now = System.nanoTime()
        // Trace lines are throttled to at most one every 250 ms (250_000_000 ns). The timestamp is
        // per instance, so each graph instance throttles on its own.
        if (now - lastRootMotionGraphExitTraceNanos < 250_000_000L) return
        lastRootMotionGraphExitTraceNanos = now
        val rootMotion = output.rootMotion
        val translation = rootMotion?.translation
        logger.info(
            "[RootMotion-GraphExit] graph={} auth={} enabled={} applies={} retention={} weight={} rm=({}, {}, {})",
            definition.id,
            output.rootMotionAuthorized,
            config.enabled,
            config.runtimePolicy.appliesRootMotion,
            fmtRootMotionTrace(config.vanillaMovementRetention),
            fmtRootMotionTrace(config.blendWeight),
            fmtRootMotionTrace(translation?.x),
            fmtRootMotionTrace(translation?.y),
            fmtRootMotionTrace(translation?.z),
        )
    }

    private fun fmtRootMotionTrace(value: Double?): String {
        // NaN and infinities print as "null", like a missing value. Locale.ROOT keeps a dot
        // separator, for example 1.5 becomes "1.5000".
        if (value == null || !value.isFinite()) return "null"
        return String.format(Locale.ROOT, "%.4f", value)
    }

    private fun withDefaultHeadLookControlIfNeeded(output: NodeOutput): NodeOutput {
        if (output.headLookControl != null) return output
        // The neutral weight 0 control is added only when the graph contains a head look node but
        // its output carried none.
        val hasHeadLookControl = definition.nodes.any { it.implId == "sparkcore:head_look_control" }
        if (!hasHeadLookControl) return output
        return output.copy(headLookControl = HeadLookControlData(weight = 0.0f))
    }

    private fun evaluateSerial(context: GraphContext): PoseData {
        val output = evaluateSerialOutput(context)
        // A graph whose output has no pose fails with IllegalStateException.
        return output.pose ?: error("Output node did not produce pose data")
    }

    private suspend fun evaluateParallel(context: GraphContext): PoseData {
        val output = evaluateParallelOutput(context)
        return output.pose ?: error("Output node did not produce pose data")
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ParallelGraphInstance::class.java)
    }

}
