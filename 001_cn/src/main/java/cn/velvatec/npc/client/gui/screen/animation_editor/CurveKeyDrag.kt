/*
 * Pairs a curve name and value range with a time that can change in place.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class CurveKeyDrag(
    val curveName: String,
    var time: Float,
    val valueRange: CurveValueRange
)
