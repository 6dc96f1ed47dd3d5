/*
 * Immutable per-group result: instance weights, retired instance ids, and per-bone weight lists,
 * which default to empty.
 */
package cn.velvatec.action.runtime

data class ActionSlotGroupEvaluation(
    val groupId: String,
    val weights: List<ActionSlotInstanceWeight>,
    val retiredInstanceIds: Set<PlaybackInstanceId>,
    val boneWeights: Map<String, List<ActionSlotInstanceWeight>> = emptyMap()
)
