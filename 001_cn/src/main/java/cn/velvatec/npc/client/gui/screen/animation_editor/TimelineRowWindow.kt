/*
 * Bundles the rows area, scroll position, scroll limit and visible capacity with the rows
 * currently shown.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class TimelineRowWindow(
    val rowsArea: Rect,
    val visibleCapacity: Int,
    val scroll: Int,
    val maxScroll: Int,
    val visibleRows: List<TimelineVisibleRow>,
) {
    /**
     * Searches only the shown rows and returns null when none match.
     */
    fun firstVisible(predicate: (AnimationEditorTimelineRow) -> Boolean): TimelineVisibleRow? =
        visibleRows.firstOrNull { predicate(it.row) }
}
