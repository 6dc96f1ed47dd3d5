/*
 * Holds one frame's debug snapshot as a data class built from FrameDebugData, copying the scalar
 * identifiers as they are and handing each nested section to its own DTO's from function.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameDebugData

data class FrameDataDto(
    val frameId: Long,
    val timestamp: Long,
    val graphId: String,
    val entityId: Int,
    val context: ContextDto,
    val updatePhase: UpdatePhaseDto,
    val evaluatePhase: EvaluatePhaseDto,
    val performance: PerformanceDto,
) {
    companion object {
        /**
         * Maps field by field, with the source's graphContext stored as context; there is no try
         * block, so an exception thrown by a nested from call reaches this function's caller.
         */
        fun from(data: FrameDebugData): FrameDataDto {
            return FrameDataDto(
                frameId = data.frameId,
                timestamp = data.timestamp,
                graphId = data.graphId,
                entityId = data.entityId,
                context = ContextDto.from(data.graphContext),
                updatePhase = UpdatePhaseDto.from(data.updatePhase),
                evaluatePhase = EvaluatePhaseDto.from(data.evaluatePhase),
                performance = PerformanceDto.from(data.performance),
            )
        }
    }
}
