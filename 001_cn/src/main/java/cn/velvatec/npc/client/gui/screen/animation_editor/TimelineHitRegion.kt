/*
 * Sealed set of timeline hit regions, so an exhaustive when must handle all five cases.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal sealed interface TimelineHitRegion {
    data class BottomRange(val bar: Rect, val hit: Rect) : TimelineHitRegion
    data class Splitter(val rect: Rect) : TimelineHitRegion
    /**
     * Row is nullable here and in Track, so these hits may carry no row.
     */
    data class Outliner(val row: AnimationEditorTimelineRow?) : TimelineHitRegion
    data class Track(val row: AnimationEditorTimelineRow?) : TimelineHitRegion
    data object Outside : TimelineHitRegion
}
