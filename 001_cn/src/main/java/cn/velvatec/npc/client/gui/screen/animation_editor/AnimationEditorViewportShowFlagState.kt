/*
 * Pairs a preview show flag with its label and whether it is enabled.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorViewportShowFlagState(
        val flag: AnimationEditorPreviewShowFlag,
        val label: String,
        val enabled: Boolean
)
