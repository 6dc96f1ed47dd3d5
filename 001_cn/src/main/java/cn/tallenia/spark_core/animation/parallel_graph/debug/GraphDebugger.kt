/*
 * Runs one graph instance twice on the same context, first in forced serial mode and then in
 * forced parallel mode, and reports whether the two resulting poses agree. A debug snapshot is
 * taken before the serial run and restored before the parallel run, so both evaluations start from
 * the same saved state. No snapshot is restored after the parallel run. The poses are compared on
 * their space and, over the union of bone names, on per-bone position, rotation and scale
 * difference lengths against a tolerance. The companion's runAndLog wraps this in a fresh debugger
 * and logs the outcome.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance
import cn.tallenia.spark_core.util.math.minus
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 图调试工具类
 *
 * 功能：
 * - 比较串行和并行执行的输出
 * - 验证并行执行的正确性
 *
 * 使用场景：
 * - 测试并行执行的正确性
 */
class GraphDebugger(
    private val graphInstance: ParallelGraphInstance
) {
    private val logger: Logger = LoggerFactory.getLogger(GraphDebugger::class.java)
    
    /**
     * 比较串行和并行执行的输出
     *
     * 这个方法会：
     * 1. 保存当前图状态
     * 2. 以串行模式执行
     * 3. 恢复图状态
     * 4. 以并行模式执行
     * 5. 比较两次执行的结果
     *
     * @param context 图上下文
     * @param tolerance 浮点数容差
     * @return 比较结果
     */
    suspend fun compareSerialParallelOutput(
        context: GraphContext,
        tolerance: Float = 1e-4f
    ): ComparisonResult {
        // The finally block only logs that the comparison ended; any exception from snapshotting,
        // restoring or evaluating still propagates to the caller.
        try {
            // 1. 保存当前状态
            val stateSnapshot = saveGraphState(context)

            // 2. 执行串行评估
            logger.debug("执行串行模式评估...")
            // The snapshot must already be taken at this point, because this run may change graph
            // state that the parallel run needs to start without.
            val serialPose = executeWithMode(ParallelismMode.FORCE_SERIAL, context)

            // 3. 恢复状态
            restoreGraphState(stateSnapshot, context)

            // 4. 执行并行评估
            logger.debug("执行并行模式评估...")
            // This runs only after the restore above, so any state the serial run changed is
            // rolled back to the snapshot before parallel evaluation.
            val parallelPose = executeWithMode(ParallelismMode.FORCE_PARALLEL, context)

            // 5. 比较输出
            val differences = comparePoses(serialPose, parallelPose, tolerance)

            // An empty list is the only case reported as a match; otherwise every collected
            // difference is carried in the Mismatch together with the tolerance used.
            return if (differences.isEmpty()) {
                ComparisonResult.Match("串行和并行输出一致（容差=$tolerance）")
            } else {
                ComparisonResult.Mismatch(differences, tolerance)
            }
        } finally {
            logger.debug("串行 / 并行 Evaluate 输出对比完成")
        }
    }
    
    /**
     * 在指定模式下执行评估
     */
    private suspend fun executeWithMode(
        mode: ParallelismMode,
        context: GraphContext
    ): PoseData {
        return graphInstance.evaluateWithMode(mode, context)
    }
    
    /**
     * 保存图状态（用于恢复）
     */
    private fun saveGraphState(context: GraphContext): ParallelGraphInstance.DebugSnapshot {
        return graphInstance.saveDebugSnapshot(context)
    }
    
    /**
     * 恢复图状态
     */
    private fun restoreGraphState(snapshot: ParallelGraphInstance.DebugSnapshot, context: GraphContext) {
        graphInstance.restoreDebugSnapshot(snapshot, context)
    }
    
    /**
     * 比较两个 Pose 数据
     */
    private fun comparePoses(
        pose1: PoseData,
        pose2: PoseData,
        tolerance: Float
    ): List<PoseDifference> {
        val differences = mutableListOf<PoseDifference>()

        // 比较 Space
        if (pose1.space != pose2.space) {
            differences.add(PoseDifference.SpaceMismatch(pose1.space, pose2.space))
        }

        // 比较骨骼变换
        val allBones = (pose1.boneTransforms.keys + pose2.boneTransforms.keys).toSet()
        // Iterating the union means each bone present in either pose is checked exactly once, even
        // when it exists in only one of them.
        for (boneName in allBones) {
            val transform1 = pose1.boneTransforms[boneName]
            val transform2 = pose2.boneTransforms[boneName]

            // pose1 is the serial pose; a bone absent from it is recorded with the "parallel"
            // label, and continue skips the numeric checks because there is nothing to subtract.
            if (transform1 == null) {
                differences.add(PoseDifference.MissingBone(boneName, "parallel"))
                continue
            }
            if (transform2 == null) {
                differences.add(PoseDifference.MissingBone(boneName, "serial"))
                continue
            }

            // 比较 position, rotation, scale
            val posDiff = (transform1.position - transform2.position).length().toDouble()
            val rotDiff = (transform1.rotation - transform2.rotation).length().toDouble()
            val scaleDiff = (transform1.scale - transform2.scale).length().toDouble()

            // Any one of the three exceeding the tolerance records the bone, and the test is
            // strict, so with the default 1e-4 a posDiff of exactly 1e-4 passes while 2e-4 is
            // reported.
            if (posDiff > tolerance || rotDiff > tolerance || scaleDiff > tolerance) {
                differences.add(
                    PoseDifference.TransformMismatch(
                        boneName = boneName,
                        positionDifference = posDiff,
                        rotationDifference = rotDiff,
                        scaleDifference = scaleDiff,
                        tolerance = tolerance
                    )
                )
            }
        }

        return differences
    }

    companion object {
        /**
         * 提供简化的调试入口
         */
        suspend fun runAndLog(
            graphInstance: ParallelGraphInstance,
            context: GraphContext,
            tolerance: Float = 1e-4f
        ): ComparisonResult {
            val debugger = GraphDebugger(graphInstance)
            val result = debugger.compareSerialParallelOutput(context, tolerance)

            // Match is logged at info with its message; Mismatch is logged at warn through its
            // toString.
            when (result) {
                is ComparisonResult.Match -> {
                    staticLogger.info(result.message)
                }
                is ComparisonResult.Mismatch -> {
                    staticLogger.warn(result.toString())
                }
            }

            return result
        }
        
        /**
         * The companion cannot reach the instance logger, so it keeps its own, created under the
         * same class name and therefore the same logger category.
         */
        private val staticLogger: Logger = LoggerFactory.getLogger(GraphDebugger::class.java)
    }
}
