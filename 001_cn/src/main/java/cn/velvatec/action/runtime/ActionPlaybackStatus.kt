/*
 * Enumerates the five states that a playback snapshot can report.
 */
package cn.velvatec.action.runtime

enum class ActionPlaybackStatus {
    READY,
    PLAYING,
    PAUSED,
    COMPLETED,
    INTERRUPTED
}
