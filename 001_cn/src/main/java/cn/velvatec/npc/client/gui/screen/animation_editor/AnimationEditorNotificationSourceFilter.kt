/*
 * Filters browser entries by where they come from: ALL accepts every source, while DEFAULT and
 * CUSTOM each accept only their matching source. label looks up the text for labelKey through
 * aeText on every read.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.notification.asset.NotificationLibrarySource

/** Source filter for the animation editor notification resource browser. */
internal enum class AnimationEditorNotificationSourceFilter(private val labelKey: String) {
    ALL("filter.short.all"),
    DEFAULT("filter.short.default"),
    CUSTOM("filter.short.custom");

    val label: String get() = aeText(labelKey)

    fun accepts(source: NotificationLibrarySource): Boolean = when (this) {
        ALL -> true
        DEFAULT -> source == NotificationLibrarySource.DEFAULT
        CUSTOM -> source == NotificationLibrarySource.CUSTOM
    }
}
