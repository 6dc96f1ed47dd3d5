package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.notification.asset.NotificationLibraryKind

internal const val CUSTOM_MARKER_TYPE_ID = "dbe:custom_marker"
internal const val FOOTSTEP_MARKER_TYPE_ID = "dbe:footstep"

/**
 * Exhaustive `when` with no else: adding a library kind fails compilation here until it gets an
 * editor type.
 */
internal fun NotificationLibraryKind.editorType(): AnimationEditorNotificationType = when (this) {
    NotificationLibraryKind.WINDOW -> AnimationEditorNotificationType.WINDOW
    NotificationLibraryKind.MARKER -> AnimationEditorNotificationType.MARKER
}

/**
 * Inverse of editorType; the two mappings must stay symmetric so a round trip returns the original
 * value.
 */
internal fun AnimationEditorNotificationType.libraryKind(): NotificationLibraryKind = when (this) {
    AnimationEditorNotificationType.WINDOW -> NotificationLibraryKind.WINDOW
    AnimationEditorNotificationType.MARKER -> NotificationLibraryKind.MARKER
}
