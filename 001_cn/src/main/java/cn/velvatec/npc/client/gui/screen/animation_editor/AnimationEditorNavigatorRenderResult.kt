/*
 * Carries five integer scroll offsets, one per navigator section.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/**
 * Data class, so copy() can change single offsets.
 */
internal data class AnimationEditorNavigatorRenderResult(
    val skeletonScroll: Int,
    val assetScroll: Int,
    val actionScroll: Int,
    val notifyNameScroll: Int,
    val curveScroll: Int
)
