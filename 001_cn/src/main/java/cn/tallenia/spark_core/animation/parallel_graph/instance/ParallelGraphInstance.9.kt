package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger(ParallelGraphInstance::class.java)

/**
 * 并行动画图实例
 */
class ParallelGraphInstance(
    private val definition: ParallelGraphDefinition,
    /**
     * 参与求值的节点列表
     */
    private val evaluateNodes: List<NodeInstance>,
    /**
     * 批次元数据
     */
    val batchMetadata: BatchBuilder.BatchMetadata? = null
) {
    // Times are in nanoseconds from System.nanoTime.
    private var lastEvaluateTime = 0L
    private var evaluateCount = 0L
    private var averageEvaluateTime = 0L

    private var lastEvaluatedCurves: Map<String, Float> = emptyMap()

    // 调试 Hook
    private var debugHook: DebugHook? = null

    /**
     * 计算图的最终输出姿态
     *
     * 系统属性 spark.graph.force_serial_mode / spark.graph.force_parallel_mode 优先于图定义的并行模式。
     *
     * @param context 图执行上下文
     * @param enableDebugHook 是否触发 DebugHook
     */
    suspend fun evaluateOutput(
        context: GraphContext,
        enableDebugHook: Boolean = false
    ): NodeOutput {
        val startTime = System.nanoTime()
        // Curves are recorded before evaluation, so they are kept even when evaluation fails.
        lastEvaluatedCurves = context.curves

        if (enableDebugHook) {
            // Hook errors are logged and do not stop evaluation.
            try {
                debugHook?.onEvaluateStart(this, context)
            } catch (e: Exception) {
                logger.error("DebugHook.onEvaluateStart failed", e)
            }
        }

        var finalOutput: NodeOutput
        var finalPose: PoseData? = null
        var finalRootMotion: RootMotionData? = null

        try {
            // The properties are read on every call, so they can be toggled at runtime. If both
            // are set, serial wins because it is checked first.
            val effectiveMode = when {
                java.lang.Boolean.getBoolean("spark.graph.force_serial_mode") -> ParallelismMode.FORCE_SERIAL
                java.lang.Boolean.getBoolean("spark.graph.force_parallel_mode") -> ParallelismMode.FORCE_PARALLEL
                else -> definition.parallelism
            }
            finalOutput = when (effectiveMode) {
                // In AUTO mode, fewer than three nodes always run serially.
                ParallelismMode.AUTO -> if (evaluateNodes.size < 3) {
                    evaluateSerialOutput(context)
                } else {
                    evaluateParallelOutput(context)
                }
                ParallelismMode.FORCE_SERIAL -> evaluateSerialOutput(context)
                ParallelismMode.FORCE_PARALLEL -> evaluateParallelOutput(context)
            }

            finalPose = finalOutput.pose
            finalRootMotion = finalOutput.rootMotion
        } catch (e: Exception) {
            logger.error("Graph evaluateOutput failed: graphId=${definition.id}", e)
            // Failures are logged and replaced by an empty output, so callers never see the
            // exception.
            finalOutput = NodeOutput.empty()
        } finally {
            // Timing and counting happen in finally, so failed evaluations also update the average
            // and count.
            lastEvaluateTime = System.nanoTime() - startTime
            evaluateCount++
            val durationNanos = lastEvaluateTime
            // Stall diagnostics start at 50 ms, while the slow warning below starts at 5 ms. A run
            // over 50 ms therefore triggers both.
            if (durationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.evaluateOutput",
                    durationNanos,
                    "evaluateNodes=${evaluateNodes.size} count=$evaluateCount debugHook=$enableDebugHook",
                )
            }
            // Exponential moving average in nanoseconds: the first sample seeds it, then each new
            // sample weighs 5%. Integer division truncates; e.g. an average of 10_000_000 and a
            // sample of 30_000_000 give (950_000_000 + 150_000_000) / 100 = 11_000_000.
            averageEvaluateTime = if (evaluateCount == 1L) lastEvaluateTime
                else (averageEvaluateTime * 95 + lastEvaluateTime * 5) / 100

            if (lastEvaluateTime > 5_000_000) {
                logger.warn("Graph evaluateOutput slow: graphId=${definition.id}, time=${lastEvaluateTime / 1_000_000}ms")
            }

            // finalPose stays null when evaluation threw, so the end hook is skipped for failed
            // runs even though the start hook already fired.
            if (enableDebugHook && finalPose != null) {
                try {
                    debugHook?.onEvaluateEnd(
                        this,
                        finalPose,
                        finalRootMotion,
                        lastEvaluateTime
                    )
                } catch (e: Exception) {
                    logger.error("DebugHook.onEvaluateEnd failed", e)
                }
            }
        }

        return finalOutput
    }

    /**
     * 串行求值
     *
     * @param context 图执行上下文
     * @param enableDebugHook 是否触发 DebugHook
     * @return 计算的最终输出
     */
    suspend fun evaluateOutputSerial(
        context: GraphContext,
        enableDebugHook: Boolean = false
    ): NodeOutput {
        val startTime = System.nanoTime()
        lastEvaluatedCurves = context.curves

        if (enableDebugHook) {
            try {
                debugHook?.onEvaluateStart(this, context)
            } catch (e: Exception) {
                logger.error("DebugHook.onEvaluateStart failed", e)
            }
        }

        var finalOutput: NodeOutput
        var finalPose: PoseData? = null
        var finalRootMotion: RootMotionData? = null

        try {
            // This path ignores the definition's parallelism mode and both system properties.
            finalOutput = evaluateSerialOutput(context)

            finalPose = finalOutput.pose
            finalRootMotion = finalOutput.rootMotion
        } catch (e: Exception) {
            logger.error("Graph evaluateOutputSerial failed: graphId=${definition.id}", e)
            finalOutput = NodeOutput.empty()
        } finally {
            lastEvaluateTime = System.nanoTime() - startTime
            evaluateCount++
            val durationNanos = lastEvaluateTime
            if (durationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    definition.id,
                    "graph.evaluateOutputSerial",
                    durationNanos,
                    "evaluateNodes=${evaluateNodes.size} count=$evaluateCount debugHook=$enableDebugHook",
                )
            }
            averageEvaluateTime = if (evaluateCount == 1L) lastEvaluateTime
                else (averageEvaluateTime * 95 + lastEvaluateTime * 5) / 100

            if (lastEvaluateTime > 5_000_000) {
                logger.warn("Graph evaluateOutputSerial slow: graphId=${definition.id}, time=${lastEvaluateTime / 1_000_000}ms")
            }

            if (enableDebugHook && finalPose != null) {
                try {
                    debugHook?.onEvaluateEnd(
                        this,
                        finalPose,
                        finalRootMotion,
                        lastEvaluateTime
                    )
                } catch (e: Exception) {
                    logger.error("DebugHook.onEvaluateEnd failed", e)
                }
            }
        }

        return finalOutput
    }
}
