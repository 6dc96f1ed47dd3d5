/*
 * Maps kinds to serialized names. Parsing trims and lowercases its input, so " Window " yields
 * WINDOW, and unknown names throw.
 */
package cn.velvatec.notification.asset

enum class NotificationLibraryKind(val serializedName: String) {
    WINDOW("window"),
    MARKER("marker");

    companion object {
        fun fromSerializedName(raw: String): NotificationLibraryKind {
            val normalized = raw.trim().lowercase()
            return entries.firstOrNull { it.serializedName == normalized }
                ?: error("不支持的通知类型。")
        }
    }
}
