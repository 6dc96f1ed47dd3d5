package cn.velvatec.action.asset

import java.util.UUID

/**
 * One clip on the action timeline: a fixed animation or a combat reaction table chosen at play time.
 */
data class ActionAnimationSegment(
    val id: UUID = UUID.randomUUID(),
    val animationName: String = "",
    val reactionTableId: String? = null,
    val startTime: Double = 0.0,
    val speedMultiplier: Double = 1.0,
) {
    val usesReactionTable: Boolean
        get() = !reactionTableId.isNullOrBlank()
}
