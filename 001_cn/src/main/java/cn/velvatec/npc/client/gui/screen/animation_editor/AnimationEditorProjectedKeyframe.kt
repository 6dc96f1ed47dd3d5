/*
 * Immutable value pairing a frame index with a time fraction and bone count.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorProjectedKeyframe(
    val frameIndex: Int,
    val timeFraction: Float,
    val boneCount: Int,
)
