/*
 * Immutable snapshot of timeline scroll, outliner split, inline rename target and active drag
 * flags handed to rendering.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorTimelineRenderState(
  val rowScroll: Int,
  val outlinerRatio: Float,
  val inlineTrackRenameIndex: Int?,
  val draggingTimelineSplitter: Boolean,
  val draggingNodes: Boolean,
  val draggingNotifyStateHandle: Boolean,
  val dragGuideTime: Float?,
)
