package cn.velvatec.action.runtime

/**
 * The playback clock session and discontinuity revision seen before a predicted section jump.
 */
data class ActionSectionJumpSyncState(
    val sessionId: Long,
    val discontinuityRevision: Long,
)
