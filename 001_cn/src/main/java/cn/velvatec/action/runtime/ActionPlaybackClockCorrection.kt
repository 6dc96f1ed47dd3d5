/*
 * Immutable correction result holding position, cycle, status, rate, mode and error in seconds.
 */
package cn.velvatec.action.runtime

/**
 * advanceScale defaults to 1.0 and loopCycle to cycle.
 */
data class ActionPlaybackClockCorrection(
    val position: Double,
    val cycle: Long,
    val status: ActionPlaybackStatus,
    val playRate: Double,
    val mode: ActionPlaybackClockCorrectionMode,
    val errorSeconds: Double,
    val advanceScale: Double = 1.0,
    val loopCycle: Long = cycle,
)
