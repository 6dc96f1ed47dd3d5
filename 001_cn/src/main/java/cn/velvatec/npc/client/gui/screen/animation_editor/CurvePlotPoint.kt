/*
 * Couples a curve sample with the integer x and y where it is placed.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class CurvePlotPoint(
    val sample: AnimationEditorCurveSample,
    val x: Int,
    val y: Int
)
