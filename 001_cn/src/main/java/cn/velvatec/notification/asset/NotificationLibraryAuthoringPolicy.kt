/*
 * Custom entries are always editable; other sources are editable only for window kinds, and only
 * while the shared volatile flag is on.
 */
package cn.velvatec.notification.asset

object NotificationLibraryAuthoringPolicy {
    @Volatile
    var defaultWindowEditingEnabled: Boolean = true
        internal set

    fun canEdit(source: NotificationLibrarySource, kind: NotificationLibraryKind): Boolean {
        return source == NotificationLibrarySource.CUSTOM ||
            defaultWindowEditingEnabled && kind == NotificationLibraryKind.WINDOW
    }
}
