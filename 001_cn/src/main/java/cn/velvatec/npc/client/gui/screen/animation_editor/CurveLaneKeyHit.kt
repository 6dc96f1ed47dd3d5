/*
 * Identifies one key by curve name and time, and equality compares both fields.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class CurveLaneKeyHit(
    val curveName: String,
    val time: Float
)
