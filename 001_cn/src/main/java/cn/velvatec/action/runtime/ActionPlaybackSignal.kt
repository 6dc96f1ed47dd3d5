/*
 * Enumerates the nine kinds of playback transition that can be signalled.
 */
package cn.velvatec.action.runtime

enum class ActionPlaybackSignal {
    STARTED,
    RESUMED,
    PAUSED,
    SEEKED,
    JUMPED,
    LOOPED,
    COMPLETED,
    INTERRUPTED,
    STOPPED
}
