/*
 * Bundles nine navigator callbacks: asset stepping, creating actions, categories and
 * notifications, opening notifications, and setting notification filters.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/**
 * Being a data class, equality compares these lambda references, so separately built lambdas never
 * match.
 */
internal data class AnimationEditorNavigatorRenderActions(
    val openPreviousAsset: () -> Unit,
    val openNextAsset: () -> Unit,
    val createAction: () -> Unit,
    val createActionCategory: () -> Unit,
    val createNotification: () -> Unit,
    val createDefaultNotification: () -> Unit,
    val openNotification: () -> Unit,
    val setNotificationSourceFilter: (AnimationEditorNotificationSourceFilter) -> Unit,
    val setNotificationTypeFilter: (AnimationEditorNotificationTypeFilter) -> Unit
)
