/*
 * Pairs a Rect with its enabled flag, tooltip text and a callback to run.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class ButtonHit(
        val rect: Rect,
        val enabled: Boolean,
        val tooltip: String,
        val action: () -> Unit
)
