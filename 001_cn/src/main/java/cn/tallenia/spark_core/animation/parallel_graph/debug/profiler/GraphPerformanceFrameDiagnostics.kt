/*
 * Holds one frame's snapshot of an animation graph: its phase, position, per-frame deltas and
 * horizontal speed, parameter values, active nodes and state machines, and nanosecond timings and
 * script evaluation counts keyed by name. Every field has a default, so a snapshot can be built by
 * naming only the values that are known.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

/**
 * 复杂动画图的单帧表现快照。
 */
data class GraphPerformanceFrameDiagnostics(
    val phase: String = "",
    val positionX: Double = 0.0,
    val positionY: Double = 0.0,
    val positionZ: Double = 0.0,
    val deltaX: Double = 0.0,
    val deltaY: Double = 0.0,
    val deltaZ: Double = 0.0,
    val horizontalSpeed: Double = 0.0,
    val graphParameters: Map<String, Any?> = emptyMap(),
    val activeNodes: List<String> = emptyList(),
    val activeNodeImplIds: Map<String, String> = emptyMap(),
    val stateMachines: Map<String, String> = emptyMap(),
    val stageDurationsNs: Map<String, Long> = emptyMap(),
    val phaseNodeImplDurationsNs: Map<String, Long> = emptyMap(),
    val phaseNodeDurationsNs: Map<String, Long> = emptyMap(),
    val phaseGraphDurationsNs: Map<String, Long> = emptyMap(),
    val phaseNodeStageDurationsNs: Map<String, Long> = emptyMap(),
    val scriptEvalDurationsNs: Map<String, Long> = emptyMap(),
    val scriptEvalCounts: Map<String, Long> = emptyMap(),
    val nodeDebugData: Map<String, Map<String, Any?>> = emptyMap(),
) {
    companion object {
        /**
         * A single shared instance holding every default. Because the class's fields are all vals,
         * callers can derive filled snapshots from it with copy() while it stays unchanged.
         */
        val EMPTY = GraphPerformanceFrameDiagnostics()
    }
}
