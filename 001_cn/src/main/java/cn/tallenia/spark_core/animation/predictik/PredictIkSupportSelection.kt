/*
 * Holds the chosen support segment plus the forward candidates, blocked ids and conflict reason
 * behind the choice.
 */
package cn.tallenia.spark_core.animation.predictik

data class PredictIkSupportSelection(
    val selectedSupport: SupportSegment?,
    val forwardCandidates: List<SupportSegment> = emptyList(),
    val unblockedForwardCandidates: List<SupportSegment> = emptyList(),
    val blockedSupportIds: Set<String> = emptySet(),
    val conflictResolutionReason: String? = null
)
