/*
 * GraphCommandSink whose emit discards every command without side effects.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

public object NoopGraphCommandSink : GraphCommandSink {
    override fun emit(command: GraphCommand) {
    }
}
