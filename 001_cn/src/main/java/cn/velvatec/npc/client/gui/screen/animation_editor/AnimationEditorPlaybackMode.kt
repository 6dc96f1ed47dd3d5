/*
 * Playback states: stopped, or running forward or in reverse.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class AnimationEditorPlaybackMode {
    STOPPED,
    FORWARD,
    REVERSE
}
