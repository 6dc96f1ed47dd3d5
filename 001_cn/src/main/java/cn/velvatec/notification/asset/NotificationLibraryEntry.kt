/*
 * Pairs a library asset with its optional graph JSON text.
 */
package cn.velvatec.notification.asset

data class NotificationLibraryEntry(
    val asset: NotificationLibraryAsset,
    val graphJson: String?
)
