/*
 * Carries an accept or reject verdict, its reason, and the playback instances to cancel, which
 * default to none.
 */
package cn.velvatec.action.runtime

data class ActionDispatchDecision(
    val accepted: Boolean,
    val reason: String,
    val cancelTargets: Set<PlaybackInstanceId> = emptySet()
)
