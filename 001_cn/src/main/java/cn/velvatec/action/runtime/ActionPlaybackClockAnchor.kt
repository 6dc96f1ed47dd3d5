/*
 * Immutable value record pairing playback position, cycle, status, rate and mode with session,
 * request and server game time fields; equality compares all eighteen fields.
 */
package cn.velvatec.action.runtime

/**
 * Omitting loopCycle copies cycle, so both start equal unless a caller sets them apart.
 */
data class ActionPlaybackClockAnchor(
    val sessionId: Long,
    val revision: Long,
    val ownerId: String,
    val packId: String,
    val actionId: String,
    val sourceNodeId: String,
    val requestSequence: Long,
    val requestToken: String,
    val serverGameTime: Long,
    val position: Double,
    val cycle: Long,
    val status: ActionPlaybackStatus,
    val playRate: Double,
    val animationLength: Double,
    val mode: ActionPlaybackMode,
    val discontinuityRevision: Long = 0L,
    val sectionJumpTargetTime: Double? = null,
    val loopCycle: Long = cycle,
)
