/*
 * One timeline row with its kind, label, root group, indent depth and optional notify track or
 * curve reference.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorTimelineRow(
  val kind: AnimationEditorTimelineRowKind,
  val label: String,
  val root: AnimationEditorTimelineRoot,
  val depth: Int = 0,
  val notifyTrackIndex: Int? = null,
  val curveName: String? = null,
)
