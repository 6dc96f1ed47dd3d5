/*
 * Copies one node's debug state into a plain data object, converting any state machine and turning
 * each custom data value into a string.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.NodeStateData

data class NodeStateDto(
    val nodeId: String,
    val nodeType: String,
    val implId: String,
    val isActive: Boolean,
    val weight: Float,
    val stateMachine: StateMachineDto?,
    val customData: Map<String, String>
) {
    companion object {
        /**
         * Custom data values become strings through toString, so a value 3 becomes "3", and a null
         * value becomes the text "null". The result map therefore never holds null values.
         */
        fun from(data: NodeStateData) = NodeStateDto(
            nodeId = data.nodeId,
            nodeType = data.nodeType,
            implId = data.implId,
            isActive = data.isActive,
            weight = data.weight,
            stateMachine = data.stateMachine?.let { StateMachineDto.from(it) },
            customData = data.customData.mapValues { it.value?.toString() ?: "null" }
        )
    }
}
