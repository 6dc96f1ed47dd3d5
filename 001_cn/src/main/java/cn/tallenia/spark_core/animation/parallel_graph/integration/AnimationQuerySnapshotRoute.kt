/*
 * Route for a graph's world queries: none, snapshot-backed raycast, or serial only.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

internal enum class AnimationQuerySnapshotRoute {
    NO_QUERY,
    SNAPSHOT_RAY,
    SERIAL_ONLY,
}
