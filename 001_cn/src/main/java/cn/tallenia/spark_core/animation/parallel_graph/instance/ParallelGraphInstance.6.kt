package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionMode
import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 图实例 - 定义 + 持久状态
 *
 * 设计要点：
 * - 支持串行/并行执行模式（AUTO 时根据节点数选择）
 * - 支持自动降级（失败时降级到上一帧姿态或 T-Pose）
 */
class ParallelGraphInstance(
    val definition: ParallelGraphDefinition
) {

    /** 节点实例映射 */
    private val nodes: Map<String, NodeInstance> = definition.nodes.associateBy { it.id }

    /** 需要评估的节点列表 */
    private val evaluateNodes: List<NodeInstance> = definition.evaluationOrder.mapNotNull { nodeId ->
        nodes[nodeId]?.takeIf { it.node.requiresEvaluation }
    }

    /** 最后一帧输出姿态（用于自动降级） */
    private var fallbackPose: PoseData? = null

    /** 性能监控：最后一次评估耗时（纳秒） */
    private var lastEvaluateTime: Long = 0L

    /** 性能监控：评估次数 */
    private var evaluateCount: Long = 0L

    /** 性能监控：平均评估耗时（纳秒） */
    private var averageEvaluateTime: Long = 0L

    /** 最近一次评估的曲线值 */
    private var lastEvaluatedCurves: Map<String, Float> = emptyMap()

    /** 调试钩子 */
    private var debugHook: DebugHook? = null

    /** 失败计数 */
    private var failureCount: Int = 0

    /**
     * 评估图并返回最终姿态。
     */
    suspend fun evaluate(context: GraphContext): PoseData {
        val startTime = System.nanoTime()
        // Curves are captured before evaluation, so they are recorded even when evaluation fails.
        lastEvaluatedCurves = context.curves

        // Hook errors are logged and never abort evaluation.
        try {
            debugHook?.onEvaluateStart(this, context)
        } catch (e: Exception) {
            logger.error("DebugHook.onEvaluateStart failed", e)
        }

        // Properties are read on every evaluation. If both are set, serial wins.
        val forceSerial = java.lang.Boolean.getBoolean("spark.graph.force_serial_mode")
        val forceParallel = java.lang.Boolean.getBoolean("spark.graph.force_parallel_mode")
        val mode = when {
            forceSerial -> ParallelismMode.FORCE_SERIAL
            forceParallel -> ParallelismMode.FORCE_PARALLEL
            else -> definition.parallelism
        }

        var finalPose: PoseData? = null
        var finalRootMotion: RootMotionData? = null

        try {
            val result = when (mode) {
                ParallelismMode.FORCE_SERIAL -> evaluateSerial(context)
                ParallelismMode.FORCE_PARALLEL -> evaluateParallel(context)
                ParallelismMode.AUTO -> {
                    // 自动选择：节点数 < 3 用串行，否则用并行
                    if (evaluateNodes.size < 3) {
                        evaluateSerial(context)
                    } else {
                        evaluateParallel(context)
                    }
                }
            }
            finalPose = result

            // 获取 RootMotion（从结果节点的缓存输出）
            try {
                // Root motion comes from the output node's cached output. Any failure here leaves
                // the pose result intact.
                val outputNodeId = definition.outputPort.nodeId
                val outputNodeInstance = nodes[outputNodeId]
                finalRootMotion = outputNodeInstance?.cachedOutput?.rootMotion
            } catch (e: Exception) {
                // 忽略 RootMotion 获取失败，不影响姿态结果
                finalRootMotion = null
            }

            // Only a successful result becomes the fallback, and it is stored through deepCopy
            // rather than as the returned instance. Reaching here also resets the consecutive
            // failure count.
            fallbackPose = result.deepCopy()
            failureCount = 0

            return result
        } catch (e: Exception) {
            logger.error("Graph evaluation failed: graphId={}", definition.id, e)

            failureCount++
            val degraded = (fallbackPose?.deepCopy()
                ?: PoseData.tPose(context.modelController.model?.origin))
            finalPose = degraded
            return degraded
        } finally {
            // Timing and count are updated on both success and failure paths.
            lastEvaluateTime = System.nanoTime() - startTime
            evaluateCount++

            if (lastEvaluateTime >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.evaluate",
                    lastEvaluateTime,
                    "evaluateNodes=${evaluateNodes.size} count=$evaluateCount mode=$mode",
                )
            }

            // The first sample seeds the average. After that it is a 95/5 moving average with
            // integer truncation, e.g. avg 1000ns and last 3000ns give (95000 + 15000) / 100 =
            // 1100ns.
            averageEvaluateTime = if (evaluateCount == 1L) {
                lastEvaluateTime
            } else {
                (averageEvaluateTime * 95 + lastEvaluateTime * 5) / 100
            }

            // 慢评估阈值（5ms），当前不做处理
            if (lastEvaluateTime > 5_000_000L) {
            }

            try {
                // The end hook is skipped when no pose was produced.
                finalPose?.let {
                    debugHook?.onEvaluateEnd(this, it, finalRootMotion, lastEvaluateTime)
                }
            } catch (e: Exception) {
                logger.error("DebugHook.onEvaluateEnd failed", e)
            }
        }
    }

    /**
     * 便捷方法：返回完整输出（含 RootMotion）。
     */
    suspend fun evaluateOutputWithRootMotion(
        context: GraphContext,
        forceRootMotion: Boolean = false,
    ): NodeOutput {
        // 强制评估 RootMotion：目前为全图评估
        if (forceRootMotion) {
            // The forced path skips authorization and takes root motion from the controller's last
            // root motion, not from the output node.
            val output = evaluate(context).let { pose ->
                NodeOutput(pose = pose, rootMotion = context.animController.lastRootMotion)
            }
            return output
        }

        // 正常评估：取结果节点输出并按授权决定应用 RootMotion 配置
        val pose = evaluate(context)
        // Without a cached output node result, the output carries only the pose, which then counts
        // as unauthorized.
        val output = nodes[definition.outputPort.nodeId]?.cachedOutput ?: NodeOutput(pose = pose)
        val decision = decideRootMotionAuthorization(context, output)
        applyRootMotionAuthorizationDecision(context, decision)
        return decision.output
    }

    suspend fun evaluateWithRootMotion(context: GraphContext): Pair<PoseData, RootMotionData?> {
        val output = evaluateOutputWithRootMotion(context)
        // A null pose falls back to the last successful pose, then to a T-pose.
        val pose = output.pose ?: fallbackPose ?: PoseData.tPose(context.modelController.model?.origin)
        return pose to output.rootMotion
    }

    /**
     * 根据输出是否携带授权的 RootMotion 配置，决定要应用的配置；
     * 未授权时清除输出中的 RootMotion 并禁用 RootMotion。
     */
    private fun decideRootMotionAuthorization(
        context: GraphContext,
        output: NodeOutput,
    ): RootMotionAuthorizationDecision {
        val authorizedConfig = NodeOutput.authorizedRootMotionConfigOf(output)
        return if (authorizedConfig == null) {
            // Unauthorized output disables root motion on the controller (weight 0, mode NONE) and
            // strips root motion and config from the output.
            val disabledConfig = context.animController.rootMotionConfig.copy(
                enabled = false,
                weight = 0.0,
                mode = RootMotionMode.NONE,
            )
            RootMotionAuthorizationDecision(
                withDefaultHeadLookControlIfNeeded(
                    output.copy(rootMotion = null, rootMotionAuthorized = false, rootMotionConfig = null)
                ),
                disabledConfig,
                null,
                false,
            )
        } else {
            RootMotionAuthorizationDecision(
                withDefaultHeadLookControlIfNeeded(output),
                authorizedConfig,
                authorizedConfig,
                output.rootMotion != null && authorizedConfig.runtimePolicy.appliesRootMotion,
            )
        }
    }

    private fun applyRootMotionAuthorizationDecision(
        context: GraphContext,
        decision: RootMotionAuthorizationDecision,
    ) {
        // Called on every normal evaluation, so an unauthorized frame actively disables root
        // motion.
        context.animController.configureRootMotion(decision.configToApply)
        decision.traceConfig?.let {
            traceRootMotionGraphExit(decision.output, it)
        }
    }

    internal fun applyDeferredRootMotionAuthorization(
        context: GraphContext,
        deferred: DeferredRootMotionEvaluation,
    ) {
        // A deferred result without a config neither configures nor traces.
        val config = deferred.configToApply ?: return
        context.animController.configureRootMotion(config)
        deferred.traceConfig?.let {
            traceRootMotionGraphExit(deferred.output, it)
        }
    }

    fun getNode(nodeId: String): NodeInstance? = nodes[nodeId]

    fun getAllNodes(): Map<String, NodeInstance> = nodes

    private fun evaluateSerial(context: GraphContext): PoseData {
        for (node in evaluateNodes) {
            node.evaluate(context)
        }

        val outputNodeId = definition.outputPort.nodeId
        val outputNode = nodes[outputNodeId]
        // A missing output node or uncached pose yields a T-pose without throwing. It is not
        // counted as a failure, and it becomes the next fallback pose.
        return outputNode?.cachedOutput?.pose ?: PoseData.tPose(
            context.modelController.model?.origin
        )
    }

    private suspend fun evaluateParallel(context: GraphContext): PoseData {
        val dependencyLevels = definition.dependencyLevels

        // Levels run strictly in order. coroutineScope returns only after every node launched for
        // a level has finished, and an exception from any node propagates to evaluate's catch.
        for (level in dependencyLevels) {
            val levelNodes = level.mapNotNull { nodeId ->
                nodes[nodeId]?.takeIf { it.node.requiresEvaluation }
            }

            when {
                levelNodes.isEmpty() -> Unit
                // A single node is evaluated inline, so no dispatch is needed.
                levelNodes.size == 1 -> levelNodes[0].evaluate(context)
                else -> coroutineScope {
                    for (node in levelNodes) {
                        launch(Dispatchers.Default) {
                            node.evaluate(context)
                        }
                    }
                }
            }
        }

        val outputNodeId = definition.outputPort.nodeId
        val outputNode = nodes[outputNodeId]
        return outputNode?.cachedOutput?.pose ?: PoseData.tPose(
            context.modelController.model?.origin
        )
    }

    data class DeferredRootMotionEvaluation(
        val output: NodeOutput,
        internal val configToApply: RootMotionConfig?,
        internal val traceConfig: RootMotionConfig?,
    )

    private data class RootMotionAuthorizationDecision(
        val output: NodeOutput,
        val configToApply: RootMotionConfig,
        val traceConfig: RootMotionConfig?,
        val traceAllowOverrideRootMove: Boolean,
    )

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(ParallelGraphInstance::class.java)
    }
}
