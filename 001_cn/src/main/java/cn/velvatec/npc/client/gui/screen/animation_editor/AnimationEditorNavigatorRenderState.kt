/*
 * Bundles what the animation editor's navigator needs to draw into one immutable value: tab,
 * scroll offsets, action and notification rows, selections, filters and collapsed sets.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/**
 * Data class, so equals and copy compare and copy every field; the selected ids may be null, and
 * curveCopyMode defaults to false.
 */
internal data class AnimationEditorNavigatorRenderState(
    val tab: NavigatorTab,
    val skeletonScroll: Int,
    val assetScroll: Int,
    val actionScroll: Int,
    val actionRows: List<AnimationEditorActionBrowserRow>,
    val selectedActionId: String?,
    val notificationItems: List<AnimationEditorNotificationItem>,
    val selectedNotificationId: String?,
    val notificationSourceFilter: AnimationEditorNotificationSourceFilter,
    val notificationTypeFilter: AnimationEditorNotificationTypeFilter,
    val collapsedBones: Set<String>,
    val collapsedAssetGroups: Set<String>,
    val notifyNameScroll: Int,
    val curveScroll: Int,
    val curveCopyMode: Boolean = false
)
