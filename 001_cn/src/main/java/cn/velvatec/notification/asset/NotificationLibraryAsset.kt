/*
 * Immutable library notification: display name, window or marker kind, registered type id, default
 * duration and JSON parameters.
 */
package cn.velvatec.notification.asset

import com.google.gson.JsonObject

data class NotificationLibraryAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val displayName: String,
    val kind: NotificationLibraryKind = NotificationLibraryKind.WINDOW,
    val typeId: String,
    val defaultDuration: Double,
    val parameters: JsonObject = JsonObject()
) {
    companion object {
        /**
         * New assets get this version by default; the validator rejects any other.
         */
        const val CURRENT_SCHEMA_VERSION = 1
    }
}
