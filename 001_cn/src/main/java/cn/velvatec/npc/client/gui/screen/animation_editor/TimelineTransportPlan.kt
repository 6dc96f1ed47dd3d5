/*
 * Transport bar layout: overall bounds plus the placed buttons.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class TimelineTransportPlan(
    val bounds: Rect,
    val buttons: List<TimelineTransportButton>,
)
