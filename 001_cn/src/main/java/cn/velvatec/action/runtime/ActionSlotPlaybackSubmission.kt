package cn.velvatec.action.runtime

/**
 * requestId and request are only meaningful when accepted; reason when not.
 */
data class ActionSlotPlaybackSubmission(
    val accepted: Boolean,
    val requestId: String = "",
    val reason: String = "",
    val request: ActionSlotPlaybackRequest? = null,
)
