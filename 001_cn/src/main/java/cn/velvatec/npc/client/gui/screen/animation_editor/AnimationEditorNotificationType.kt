/*
 * Defines two editor-side notification types, each with a one-letter symbol and a label looked up
 * through aeText.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class AnimationEditorNotificationType(val symbol: String, private val labelKey: String) {
    WINDOW("W", "filter.short.window"),
    MARKER("M", "filter.short.marker"),
    ;

    val label: String get() = aeText(labelKey)
}
