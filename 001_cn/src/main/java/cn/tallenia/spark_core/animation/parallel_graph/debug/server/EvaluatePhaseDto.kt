/*
 * Converts EvaluatePhaseData into a DTO of plain values. Each layer, node output, pose and root
 * motion goes through its own DTO's from, a missing final pose or root motion stays null, and the
 * parallel mode is kept as its name string.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.EvaluatePhaseData

/**
 * Evaluate Phase DTO。
 */
data class EvaluatePhaseDto(
    val executionLayers: List<LayerDto>,
    val nodeOutputs: Map<String, NodeOutputDto>,
    val finalPose: PoseDto?,
    val rootMotion: RootMotionDto?,
    val duration: Long,
    val parallelMode: String,
) {
    companion object {
        /**
         * Node outputs keep the same keys; only the values are converted.
         */
        fun from(data: EvaluatePhaseData): EvaluatePhaseDto = EvaluatePhaseDto(
            executionLayers = data.executionLayers.map { LayerDto.from(it) },
            nodeOutputs = data.nodeOutputs.mapValues { NodeOutputDto.from(it.value) },
            finalPose = data.finalPose?.let { PoseDto.from(it) },
            rootMotion = data.rootMotion?.let { RootMotionDto.from(it) },
            duration = data.duration,
            parallelMode = data.parallelMode.name,
        )
    }
}
