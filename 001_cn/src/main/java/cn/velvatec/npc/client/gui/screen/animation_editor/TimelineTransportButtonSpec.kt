/*
 * Unplaced transport button, holding the same fields as the placed form minus its rectangle.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class TimelineTransportButtonSpec(
    val action: TimelineTransportAction,
    val label: String,
    val tooltip: String,
    val enabled: Boolean = true,
)
