/*
 * Holds the command bar's title coordinates and nullable rectangles for three controls.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

data class CommandBarGeometry(
        val titleX: Int,
        val titleY: Int,
        val moreRect: Rect?,
        val saveRect: Rect?,
        val nameRect: Rect?,
)
