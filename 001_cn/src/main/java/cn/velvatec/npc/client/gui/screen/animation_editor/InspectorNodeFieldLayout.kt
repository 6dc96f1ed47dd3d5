/*
 * One rectangle per inspector node field; start and duration each get separate seconds and frame
 * boxes.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class InspectorNodeFieldLayout(
    val name: Rect,
    val startSeconds: Rect,
    val startFrame: Rect,
    val track: Rect,
    val durationSeconds: Rect,
    val durationFrame: Rect,
    val triggerWeight: Rect,
    val payload: Rect
)
