/*
 * Holds a tag check's verdict, its reason, and playback instances to cancel.
 */
package cn.velvatec.action.tag

import cn.velvatec.action.runtime.PlaybackInstanceId

data class ActionTagEvaluation(
    val accepted: Boolean,
    val reason: String,
    val cancelTargets: Set<PlaybackInstanceId> = emptySet(),
)
