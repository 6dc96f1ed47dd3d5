/*
 * Builds a notification graph template string for an action by delegating to
 * NotificationGraphTemplateFactory, then writes the action ID, the notify graph reference and the
 * lifecycle version onto the object the lambda receives.
 */
package cn.velvatec.action.authoring

import cn.velvatec.action.registry.ActionEntryKind
import cn.velvatec.notification.authoring.NotificationGraphTemplateFactory

object ActionNotifyGraphTemplateFactory {
    const val LIFECYCLE_VERSION: Int = 1

    fun create(
        actionId: String,
        notifyGraphRef: String,
        displayName: String,
        entryKind: ActionEntryKind = ActionEntryKind.WINDOW,
        windowTypeId: String? = null,
    ): String = NotificationGraphTemplateFactory.create(
        displayName = displayName,
        entryKind = entryKind,
        if (entryKind == ActionEntryKind.WINDOW && windowTypeId == "dbe:defense_window") {
            "dbe_npc:defense_hitbox_check"
        } else {
            // Any other entry kind or window type sends null as this positional argument, so only
            // the defense window case gets the hitbox check reference.
            null
        },
    ) {
        it.addProperty("action_id", actionId)
        it.addProperty("action_notify_graph", notifyGraphRef)
        it.addProperty("action_notify_lifecycle_version", LIFECYCLE_VERSION)
    }
}
