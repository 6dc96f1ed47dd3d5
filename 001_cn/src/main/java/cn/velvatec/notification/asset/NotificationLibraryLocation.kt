/*
 * Converts between a library location and its storage id, which is made of the source directory,
 * kind name and local id; parse reverses storageId and returns null on any unknown or missing
 * part.
 */
package cn.velvatec.notification.asset

data class NotificationLibraryLocation(
    val source: NotificationLibrarySource,
    val kind: NotificationLibraryKind,
    val localId: String
) {
    val storageId: String
        get() = "${source.directoryName}/${kind.serializedName}/$localId"

    companion object {
        fun parse(storageId: String): NotificationLibraryLocation? {
            val parts = storageId.replace('\\', '/').trim('/').split('/')
            if (parts.size < 3) return null
            val source = NotificationLibrarySource.entries.firstOrNull { it.directoryName == parts[0] } ?: return null
            val kind = NotificationLibraryKind.entries.firstOrNull { it.serializedName == parts[1] } ?: return null
            // The remaining parts are rejoined so nested ids survive: "custom/window/a/b" gives
            // localId "a/b", and a blank remainder returns null.
            val localId = parts.drop(2)
                .joinToString("/")
                .ifBlank { return null }
            return NotificationLibraryLocation(source, kind, localId)
        }

        /**
         * Takes the whole slash-normalized id as a custom window's local id, without checking for
         * source or kind prefixes.
         */
        fun legacyCustomWindow(storageId: String): NotificationLibraryLocation =
            NotificationLibraryLocation(
                NotificationLibrarySource.CUSTOM,
                NotificationLibraryKind.WINDOW,
                storageId.replace('\\', '/').trim('/')
            )
    }
}
