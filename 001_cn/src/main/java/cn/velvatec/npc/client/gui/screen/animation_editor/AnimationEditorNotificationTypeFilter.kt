/*
 * Gives each filter a translated short label and tests notification types against it; each filter
 * accepts only the notification type with its own name.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class AnimationEditorNotificationTypeFilter(
    private val labelKey: String,
) {
    WINDOW("filter.short.window"),
    MARKER("filter.short.marker");

    val label: String
        get() = aeText(labelKey)

    fun accepts(type: AnimationEditorNotificationType): Boolean = when (this) {
        WINDOW -> type == AnimationEditorNotificationType.WINDOW
        MARKER -> type == AnimationEditorNotificationType.MARKER
    }
}
