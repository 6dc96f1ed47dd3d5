package cn.velvatec.action.runtime.sync

import java.util.UUID

/**
 * The server closed a window of a playing action at an animation time; sent so the client closes it
 * at the same point.
 */
data class ActionWindowCloseSync(
    val serverSessionId: Long,
    val ownerId: String,
    val packId: String,
    val actionId: String,
    val sourceNodeId: String,
    val requestSequence: Long,
    val requestToken: String,
    val windowId: UUID,
    val cycle: Long,
    val animationTime: Double,
)
