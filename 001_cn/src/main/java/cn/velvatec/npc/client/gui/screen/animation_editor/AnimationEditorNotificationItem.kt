/*
 * One loaded library entry as the editor's directory lists it. id is the storage key that
 * selection and the library cache share, and editable is recomputed from source and kind on every
 * read.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.notification.asset.NotificationLibraryAuthoringPolicy
import cn.velvatec.notification.asset.NotificationLibrarySource

/** One item in the animation editor's notification resource directory. */
internal data class AnimationEditorNotificationItem(
    val id: String,
    val localId: String,
    val displayName: String,
    val source: NotificationLibrarySource,
    val type: AnimationEditorNotificationType,
    val typeId: String,
) {
    val editable: Boolean get() = NotificationLibraryAuthoringPolicy.canEdit(source, type.libraryKind())
}
