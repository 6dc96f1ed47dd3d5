/*
 * Distinguishes root, action animation segment, notify track and curve rows in the timeline.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

@Suppress("unused")
internal enum class AnimationEditorTimelineRowKind {
  ROOT,
  ACTION_ANIMATION_SEGMENT,
  NOTIFY_TRACK,
  CURVE,
}
