/*
 * Pairs the playback time before a control request with its target time.
 */
package cn.velvatec.action.runtime

data class ActionPlaybackControlAcceptance(
    val previousTime: Double,
    val targetTime: Double,
)
