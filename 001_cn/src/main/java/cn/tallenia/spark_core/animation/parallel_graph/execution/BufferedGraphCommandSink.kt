/*
 * Keeps emitted graph commands in arrival order until drained. Parameter writes are never stored:
 * they go straight to the optional callback, and are dropped when none is given.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

class BufferedGraphCommandSink(
    private val onWriteParameter: ((GraphCommand.WriteParameter) -> Unit)? = null,
) : GraphCommandSink {
    private val commands = mutableListOf<GraphCommand>()

    override fun emit(command: GraphCommand) {
        when (command) {
            is GraphCommand.WriteParameter -> {
                onWriteParameter?.invoke(command)
            }
            else -> commands.add(command)
        }
    }

    fun drain(): List<GraphCommand> {
        if (commands.isEmpty()) {
            return emptyList()
        }
        // Returns a copy before clearing, so the caller's list is unaffected by later emits.
        return commands.toList().also { commands.clear() }
    }

    fun clear() {
        commands.clear()
    }
}
