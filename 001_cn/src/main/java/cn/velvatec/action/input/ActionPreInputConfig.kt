/*
 * Holds a pre-input window's clamped cache time in seconds and its priority.
 */
package cn.velvatec.action.input

data class ActionPreInputConfig(
    val cacheSeconds: Double,
    val priority: Int,
)
