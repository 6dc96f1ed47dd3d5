/*
 * Keeps every emitted graph command in arrival order until cleared.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

/**
 * 命令记录器，按发出顺序保存所有命令。
 */
class RecordingGraphCommandSink : GraphCommandSink {
    private val recorded = mutableListOf<GraphCommand>()

    override fun emit(command: GraphCommand) {
        recorded += command
    }

    /**
     * Copies the list, so later emits or clears leave a returned snapshot unchanged.
     */
    fun snapshot(): List<GraphCommand> = recorded.toList()

    fun clear() {
        recorded.clear()
    }
}
