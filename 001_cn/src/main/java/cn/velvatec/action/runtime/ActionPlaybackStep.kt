/*
 * Pairs a playback snapshot with its events and traversed ranges, both empty by default.
 */
package cn.velvatec.action.runtime

data class ActionPlaybackStep(
    val snapshot: ActionPlaybackSnapshot,
    val events: List<ActionRuntimeEvent> = emptyList(),
    val traversedRanges: List<ActionPlaybackRange> = emptyList()
)
