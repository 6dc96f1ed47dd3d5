/*
 * Creates a notification-library graph by passing work to NotificationGraphTemplateFactory. It
 * stamps the metadata with the library id and LIFECYCLE_VERSION.
 */
package cn.velvatec.notification.authoring

import cn.velvatec.action.registry.ActionEntryKind
import cn.velvatec.notification.asset.NotificationLibraryKind

object NotificationLibraryGraphTemplateFactory {
    const val LIFECYCLE_VERSION = 1

    fun create(
        notificationId: String,
        displayName: String,
        kind: NotificationLibraryKind = NotificationLibraryKind.WINDOW,
        windowTypeId: String? = null,
    ): String =
        NotificationGraphTemplateFactory.create(
            displayName = displayName,
            entryKind = if (kind == NotificationLibraryKind.MARKER) ActionEntryKind.MARKER else ActionEntryKind.WINDOW,
            flowNodeType = if (kind == NotificationLibraryKind.WINDOW && windowTypeId == "dbe:defense_window") {
                "dbe_npc:defense_hitbox_check"
            } else {
                null
            },
        ) { metadata ->
            metadata.addProperty("notification_library_id", notificationId)
            metadata.addProperty("notification_library_lifecycle_version", LIFECYCLE_VERSION)
        }
}
