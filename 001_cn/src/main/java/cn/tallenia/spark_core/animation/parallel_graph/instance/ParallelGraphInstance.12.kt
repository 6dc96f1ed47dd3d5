package cn.tallenia.spark_core.animation.parallel_graph.instance

import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput

class ParallelGraphInstance(
    val asset: ParallelGraphAsset,
    private val ownerActor: ActorAnimatable<*>? = null
) {
    // Preallocated exception without stack trace or suppression.
    private object WarmupBudgetExceeded : RuntimeException(null, null, false, false)

    /**
     * Unlike DeferredRootMotionEvaluation, configToApply is never null here.
     */
    private data class RootMotionAuthorizationDecision(
        val output: NodeOutput,
        val configToApply: RootMotionConfig,
        val traceConfig: RootMotionConfig?,
        val rootMotionPresent: Boolean
    )

    companion object {
        /**
         * Value equality makes two connections with the same parent, port and child equal, so
         * duplicates collapse as map or set keys.
         */
        private data class ConnectionKey(
            val parentId: String,
            val targetPort: String,
            val childId: String
        )

        private fun elapsedMillisSince(startNanos: Long): Long {
            /**
             * Clamps a negative difference to zero, then truncates to whole milliseconds, so
             * 2,500,000 ns elapsed reports 2.
             */
            return (System.nanoTime() - startNanos).coerceAtLeast(0L) / 1_000_000L
        }
    }

    data class DebugSnapshot(
        val parameters: Map<String, Any>,
        val nodeStates: Map<String, Any>
    )

    /**
     * 延迟的 root-motion 评估结果：
     * - [output] 评估输出；
     * - [configToApply] 待应用的 root-motion 配置，可能为 null；
     * - [traceConfig] 供 trace 记录的 root-motion 配置，可能为 null。
     */
    data class DeferredRootMotionEvaluation(
        val output: NodeOutput,
        internal val configToApply: RootMotionConfig?,
        internal val traceConfig: RootMotionConfig?
    )
}
