/*
 * Holds the row scroll value that a timeline render pass reports back to its caller.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorTimelineRenderResult(
  val rowScroll: Int,
)
