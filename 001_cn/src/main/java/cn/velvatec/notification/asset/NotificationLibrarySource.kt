/*
 * Library sources, each naming the first segment of a storage id.
 */
package cn.velvatec.notification.asset

enum class NotificationLibrarySource(val directoryName: String) {
    DEFAULT("default"),
    CUSTOM("custom");
}
