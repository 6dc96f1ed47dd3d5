/*
 * Callback that a DebugEventBus calls once for each event it delivers.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

interface DebugEventListener {
    fun onEvent(event: DebugEvent)
}
