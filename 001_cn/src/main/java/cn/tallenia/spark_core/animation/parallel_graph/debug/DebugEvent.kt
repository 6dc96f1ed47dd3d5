/*
 * Common base giving every debug event a timestamp, graph id and entity id.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 调试事件基类 - 密封类确保事件类型安全
 */
sealed class DebugEvent {
    abstract val timestamp: Long
    abstract val graphId: String
    abstract val entityId: Int
}
