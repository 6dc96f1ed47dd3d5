/*
 * Keeps a single mutable boolean, true by default, in one global object.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal object AnimationEditorPreviewSessionPreferences {
    var notifiesVisible: Boolean = true
}
