package cn.velvatec.action.runtime

/**
 * A playback clock anchor from the server with the client game time and clock reading at receipt.
 */
data class ReceivedActionPlaybackClockAnchor(
    val anchor: ActionPlaybackClockAnchor,
    val receivedClientGameTime: Long,
    val receivedNanoTime: Long,
)
