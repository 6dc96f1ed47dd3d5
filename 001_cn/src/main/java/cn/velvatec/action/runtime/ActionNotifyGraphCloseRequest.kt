package cn.velvatec.action.runtime

import java.util.UUID

/** Request to close a notify graph window at a given cycle and animation time. */
data class ActionNotifyGraphCloseRequest(
    val windowId: UUID,
    val cycle: Long,
    val animationTime: Double,
)
