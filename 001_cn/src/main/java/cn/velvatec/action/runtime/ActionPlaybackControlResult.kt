/*
 * Reports whether a control request on an action was accepted, with optional times.
 */
package cn.velvatec.action.runtime

data class ActionPlaybackControlResult(
    val accepted: Boolean,
    val failure: ActionPlaybackControlFailure,
    val actionId: String,
    val previousTime: Double? = null,
    val targetTime: Double? = null,
)
