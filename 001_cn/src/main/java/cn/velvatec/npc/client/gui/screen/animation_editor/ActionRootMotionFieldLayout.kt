/*
 * Holds one Int y-position or Rect for each field and section title of the root-motion editor.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

data class ActionRootMotionFieldLayout(
    val blendTitleY: Int,
    val enterTime: Rect,
    val exitTime: Rect,
    val sectionTitleY: Int,
    val enabledY: Int,
    val axesY: Int,
    val weight: Rect,
    val yawScale: Rect,
    val vanillaRetention: Rect,
    val rootBone: Rect,
)
