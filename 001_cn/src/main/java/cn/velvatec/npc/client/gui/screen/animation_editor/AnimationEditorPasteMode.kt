/*
 * Enumerates the three ways a paste can choose its time placement.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class AnimationEditorPasteMode {
    RELATIVE_TO_CURSOR,
    ABSOLUTE_TIME,
    ORIGINAL_TIME
}
