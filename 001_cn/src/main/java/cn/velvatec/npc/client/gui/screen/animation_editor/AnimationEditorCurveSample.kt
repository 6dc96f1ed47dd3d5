/*
 * A single curve sample that pairs a time with a value.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

data class AnimationEditorCurveSample(
    val time: Float,
    val value: Float,
)
