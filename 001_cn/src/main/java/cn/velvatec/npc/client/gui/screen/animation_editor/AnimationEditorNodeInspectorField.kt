/*
 * Names the inspector fields that Host.focusInspectorField can be asked to focus.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class AnimationEditorNodeInspectorField {
    BEGIN_TIME,
    BEGIN_FRAME,
    TRACK,
    TRIGGER_WEIGHT,
    DURATION_SECONDS,
    DURATION_FRAMES,
    PAYLOAD,
}
