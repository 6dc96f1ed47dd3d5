/*
 * Pairs a timeline layout and its row window with the region one hit lookup resolved to.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class TimelineHit(
    val geometry: TimelineGeometry,
    val rowWindow: TimelineRowWindow,
    val region: TimelineHitRegion,
)
