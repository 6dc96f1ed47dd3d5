/*
 * Carries a name width and the x where controls start, both as integer positions.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class CurveRowControlsGeometry(
    val nameWidth: Int,
    val controlsX: Int
)
