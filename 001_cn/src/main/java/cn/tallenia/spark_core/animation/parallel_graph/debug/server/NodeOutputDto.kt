/*
 * Copies one node's debug output snapshot into a plain data object for the debug server.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.NodeOutputSnapshot

data class NodeOutputDto(
    val nodeId: String,
    val pose: PoseDto?,
    val rootMotion: RootMotionDto?
) {
    companion object {
        /**
         * Pose and root motion are converted only when present, and a null in the snapshot stays
         * null here.
         */
        fun from(snapshot: NodeOutputSnapshot) = NodeOutputDto(
            nodeId = snapshot.nodeId,
            pose = snapshot.pose?.let { PoseDto.from(it) },
            rootMotion = snapshot.rootMotion?.let { RootMotionDto.from(it) }
        )
    }
}
