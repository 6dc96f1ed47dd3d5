/*
 * Holds the inspector's tab, details focus, scroll offset, optional notification details and
 * tag-rule expansion flag.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorInspectorRenderState(
    val tab: RightTopTab,
    val detailsFocus: DetailsFocus,
    val detailsScroll: Int = 0,
    val notificationDetails: AnimationEditorNotificationDetails? = null,
    val actionTagRulesExpanded: Boolean = false,
)
