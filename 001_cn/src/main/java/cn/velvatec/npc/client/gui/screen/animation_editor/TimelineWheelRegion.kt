/*
 * Three places a wheel event can fall: ruler, timeline body, or outside.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

enum class TimelineWheelRegion {
    TIME_RULER,
    TIMELINE_BODY,
    OUTSIDE,
}
