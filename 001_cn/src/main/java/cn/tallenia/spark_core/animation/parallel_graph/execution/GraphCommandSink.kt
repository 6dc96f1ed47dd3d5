package cn.tallenia.spark_core.animation.parallel_graph.execution

/**
 * Side-effect gateway for parallel-graph execution.
 */
interface GraphCommandSink {
    /**
     * All side effects of graph execution are routed through this call.
     */
    fun emit(command: GraphCommand)
}
