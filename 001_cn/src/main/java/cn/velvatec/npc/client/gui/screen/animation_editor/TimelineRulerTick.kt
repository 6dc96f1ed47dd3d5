/*
 * One ruler tick: a time, its x position and an optional label.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class TimelineRulerTick(
    val time: Float,
    val x: Int,
    val label: String?,
)
