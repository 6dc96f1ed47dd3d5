/*
 * Holds an accepted flag, failure kind, action id and section name, which defaults to empty.
 */
package cn.velvatec.action.runtime

data class ActionCurrentSectionResult(
    val accepted: Boolean,
    val failure: ActionPlaybackControlFailure,
    val actionId: String,
    val sectionName: String = ""
)
