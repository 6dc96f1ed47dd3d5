/*
 * Describes what is being dragged. It is either a library entry, named by its transfer, or an
 * existing action node given by GUID, scrub time and dirty flag.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import java.util.UUID

internal sealed interface AnimationEditorNotificationDragSource {
    val displayName: String

    data class LibraryEntry(
        val transfer: AnimationEditorNotificationTransfer,
    ) : AnimationEditorNotificationDragSource {
        override val displayName: String = transfer.displayName
    }

    data class ActionEntry(
        val nodeGuid: UUID,
        override val displayName: String,
        val scrubTime: Float,
        val dirty: Boolean,
    ) : AnimationEditorNotificationDragSource
}
