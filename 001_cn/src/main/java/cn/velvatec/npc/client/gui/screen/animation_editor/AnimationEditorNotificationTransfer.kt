/*
 * Carries one notification's kind, name, type, duration, parameters and graph from snapshot to
 * importEntry. This lets a copy be imported as a new entry without sharing the snapshotted JSON
 * object.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.notification.asset.NotificationLibraryKind
import com.google.gson.JsonObject

internal data class AnimationEditorNotificationTransfer(
    val kind: NotificationLibraryKind,
    val displayName: String,
    val typeId: String,
    val defaultDuration: Double,
    val parameters: JsonObject,
    val graphJson: String?,
) {
    /** Builds a copy whose parameters object is deep-copied. */
    fun independentCopy(): AnimationEditorNotificationTransfer = copy(
        parameters = parameters.deepCopy(),
        graphJson = graphJson?.toString(),
    )
}
