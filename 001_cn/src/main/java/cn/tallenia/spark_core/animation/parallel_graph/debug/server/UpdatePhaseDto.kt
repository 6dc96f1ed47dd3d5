/*
 * Turns an UpdatePhaseData snapshot into a plain DTO, passing active nodes, weights and duration
 * through unchanged and converting each node state with NodeStateDto.from.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.UpdatePhaseData

data class UpdatePhaseDto(
    val activeNodes: List<String>,
    val nodeWeights: Map<String, Float>,
    val nodeStates: Map<String, NodeStateDto>,
    val duration: Long
) {
    companion object {
        /**
         * The nodeStates keys stay the same; only their values are converted.
         */
        fun from(data: UpdatePhaseData) = UpdatePhaseDto(
            activeNodes = data.activeNodes,
            nodeWeights = data.nodeWeights,
            nodeStates = data.nodeStates.mapValues { NodeStateDto.from(it.value) },
            duration = data.duration
        )
    }
}
