/*
 * Evaluates the nodes of one graph layer and returns their outputs in the same order as the input
 * list. executeLayer runs the nodes concurrently in the executor's shared supervisor scope, while
 * executeLayerSerial runs them one by one on the caller's thread. Both send every node through
 * executeNode. That method reuses or refreshes a cached output when the node has one, and
 * otherwise evaluates the node and caches the result. It wraps any failure with the node and graph
 * ids and reports the elapsed nanoseconds to an optional callback.
 */
package cn.tallenia.spark_core.animation.parallel_graph.scheduler

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * 任务执行器
 *
 * 负责并行执行同层中的节点。
 *
 * 设计原则：
 * 1. 使用协程实现并行
 * 2. 每层内节点并行执行，层间串行执行
 * 3. 错误隔离：单个节点失败不应影响其他节点
 *
 * @param dispatcher 协程调度器（CPU密集型建议用 Dispatchers.Default，IO密集型用 Dispatchers.IO）
 */
class TaskExecutor(
    private val dispatcher: CoroutineDispatcher
) {

    /**
     * The SupervisorJob keeps one child's failure from cancelling the scope's other children, and
     * shutdown cancels this job.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    /**
     * 并行执行同层节点
     *
     * @param layer 待执行的节点列表
     * @param context 图运行上下文
     * @param onNodeEvaluated 节点评估完成回调
     *        参数: (节点实例, 评估耗时纳秒)
     * @return 执行结果列表，顺序与输入layer一致
     */
    suspend fun executeLayer(
        layer: List<NodeInstance>,
        context: GraphContext,
        onNodeEvaluated: ((NodeInstance, Long) -> Unit)? = null
    ): List<NodeOutput> {
        if (layer.isEmpty()) return emptyList()
        // A single node is evaluated directly on the calling coroutine, without switching to the
        // dispatcher.
        if (layer.size == 1) {
            // 单节点不需要协程开销
            return listOf(executeNode(layer[0], context, onNodeEvaluated))
        }

        // 多节点并行执行
        return withContext(scope.coroutineContext) {
            supervisorScope {
                // The Deferreds are created in layer order, and awaitAll returns the results in
                // that same order.
                layer.map { node ->
                    async {
                        executeNode(node, context, onNodeEvaluated)
                    }
                }.awaitAll()
            }
        }
    }

    /**
     * 串行执行同层节点
     */
    fun executeLayerSerial(
        layer: List<NodeInstance>,
        context: GraphContext,
        onNodeEvaluated: ((NodeInstance, Long) -> Unit)? = null
    ): List<NodeOutput> {
        // This path does no dispatching, so nodes run sequentially on the current thread.
        return layer.map { node -> executeNode(node, context, onNodeEvaluated) }
    }

    private fun executeNode(
        node: NodeInstance,
        context: GraphContext,
        onNodeEvaluated: ((NodeInstance, Long) -> Unit)? = null
    ): NodeOutput {
        // A start time of 0L means timing is off, and the finally block then skips the callback.
        val startTime = if (onNodeEvaluated != null) System.nanoTime() else 0L

        try {
            val cachedOutput = node.cachedOutput
            if (cachedOutput != null) {
                // A cached node is never re-evaluated: the refreshed result wins, and a null
                // refresh falls back to the cached output.
                return node.refreshCachedEvaluation() ?: cachedOutput
            }

            val output = node.evaluateForGraph(context)
            // Storing the output sends later calls for this node down the cache branch.
            node.cachedOutput = output
            return output
        } catch (e: Exception) {
            // The finally block still runs the callback, so failed evaluations are timed too.
            throw GraphRuntimeException(
                nodeId = node.id,
                implId = node.definition.implId,
                graphId = context.graphDefinition.id,
                message = "Node evaluation failed",
                cause = e
            )
        } finally {
            if (onNodeEvaluated != null && startTime != 0L) {
                val duration = System.nanoTime() - startTime
                onNodeEvaluated(node, duration)
            }
        }
    }

    /**
     * 关闭执行器
     *
     * 注意：关闭后不应再调用 execute 相关方法
     */
    fun shutdown() {
        // Only multi-node executeLayer calls use this scope, so the serial and single-node paths
        // keep working after cancellation.
        scope.cancel()
    }
}
