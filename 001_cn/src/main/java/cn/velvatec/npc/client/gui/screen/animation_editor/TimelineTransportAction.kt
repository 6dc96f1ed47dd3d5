/*
 * Lists the timeline transport controls, from jump-to-start through loop.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class TimelineTransportAction {
    JUMP_START, STEP_BACK, REVERSE, RECORD, FORWARD, STEP_FORWARD, JUMP_END, LOOP
}
