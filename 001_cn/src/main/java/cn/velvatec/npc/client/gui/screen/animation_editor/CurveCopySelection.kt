/*
 * File-private; holds curve and display names plus return tab, drawer flag and skeleton scroll.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

private data class CurveCopySelection(
        val curveName: String,
        val displayName: String,
        val returnTab: NavigatorTab,
        val returnDrawerOpen: Boolean,
        val returnSkeletonScroll: Int,
)
