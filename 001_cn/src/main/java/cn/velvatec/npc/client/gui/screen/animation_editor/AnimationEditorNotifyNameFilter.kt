/*
 * Notify name filter choices, each with a notify_filter key that label passes to aeText on every
 * read rather than caching it.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

enum class AnimationEditorNotifyNameFilter(private val labelKey: String) {
    ALL("notify_filter.all"),
    CURRENT_SKELETON("notify_filter.current_skeleton"),
    NOTIFIES("notify_filter.notifies"),
    SYNC_MARKERS("notify_filter.sync_markers"),
    COMPATIBLE_ASSETS("notify_filter.compatible_assets"),
    OTHER_ASSETS("notify_filter.other_assets");

    val label: String
        get() = aeText(labelKey)
}
