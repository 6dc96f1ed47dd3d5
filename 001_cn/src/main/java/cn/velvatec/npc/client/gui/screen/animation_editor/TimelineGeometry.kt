/*
 * Bundles one Rect for each area of the timeline panel; as a data class, a whole layout compares
 * and copies as one value.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class TimelineGeometry(
    val bounds: Rect,
    val outliner: Rect,
    val splitter: Rect,
    val splitterVisual: Rect,
    val trackArea: Rect,
    val toolbar: Rect,
    val ruler: Rect,
    val rowsArea: Rect,
    val rowTrackArea: Rect,
    val bottom: Rect,
    val transport: Rect,
    val rangeBar: Rect,
)
