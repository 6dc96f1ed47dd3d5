/*
 * Rectangles for the viewport's bounds, content, toolbar and stage.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/**
 * The scrub gauge and scrub hit areas may each be null.
 */
data class ViewportGeometry(
    val bounds: Rect,
    val content: Rect,
    val toolbar: Rect,
    val stage: Rect,
    val scrubGauge: Rect?,
    val scrubHit: Rect?,
)
