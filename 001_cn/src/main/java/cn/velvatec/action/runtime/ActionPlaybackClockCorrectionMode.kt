/*
 * The three correction kinds that ActionPlaybackClockCorrection stores in its mode field.
 */
package cn.velvatec.action.runtime

enum class ActionPlaybackClockCorrectionMode {
    NONE,
    SMOOTH,
    HARD,
}
