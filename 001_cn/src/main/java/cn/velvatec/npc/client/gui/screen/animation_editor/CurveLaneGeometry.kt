/*
 * Bundles five named Rect areas into one immutable value compared by content.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class CurveLaneGeometry(
    val bounds: Rect,
    val graph: Rect,
    val scrub: Rect,
    val track: Rect,
    val range: Rect
)
