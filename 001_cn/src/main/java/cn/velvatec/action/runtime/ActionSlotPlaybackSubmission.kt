package cn.velvatec.action.runtime

/**
 * requestId and request are only meaningful when accepted; failureReason when not.
 */
data class ActionSlotPlaybackSubmission(
    val accepted: Boolean,
    val requestId: String = "",
    val failureReason: String = "",
    val request: ActionSlotPlaybackRequest? = null,
)
