/*
 * Converts a state machine debug snapshot into a plain data class for the debug server, copying
 * the scalar and map fields straight across and converting each active transition through
 * TransitionDto.from.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.StateMachineSnapshot

/**
 * State machine runtime info for DTO.
 */
data class StateMachineDto(
    val currentStateId: String?,
    val stateWeights: Map<String, Float>,
    val activeTransitions: List<TransitionDto>,
    val stateElapsedTime: Float,
    val perBoneBlendData: Map<String, Map<String, Float>>?
) {
    companion object {
        /**
         * Transitions keep their snapshot order, and a null perBoneBlendData stays null in the
         * result.
         */
        fun from(snapshot: StateMachineSnapshot) = StateMachineDto(
            currentStateId = snapshot.currentStateId,
            stateWeights = snapshot.stateWeights,
            activeTransitions = snapshot.activeTransitions.map { TransitionDto.from(it) },
            stateElapsedTime = snapshot.stateElapsedTime,
            perBoneBlendData = snapshot.perBoneBlendData
        )
    }
}
