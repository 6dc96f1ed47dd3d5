/*
 * Placed transport button: action, rectangle, label and tooltip, enabled by default.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class TimelineTransportButton(
    val action: TimelineTransportAction,
    val rect: Rect,
    val label: String,
    val tooltip: String,
    val enabled: Boolean = true,
)
