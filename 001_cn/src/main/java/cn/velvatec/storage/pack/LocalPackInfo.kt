/*
 * Holds one pack's metadata and location; defaults let a bare id form a complete record, as
 * scanPack's fallbacks do.
 */
package cn.velvatec.storage.pack

import cn.velvatec.storage.core.base.LocalStorageBoard
import java.nio.file.Path

data class LocalPackInfo(
    val id: String,
    val version: String = "1.0",
    val displayName: String = "",
    val description: String = "",
    val boards: Map<LocalStorageBoard, LocalPackBoardInfo> = LocalPackBoardInfo.defaults(),
    val root: Path? = null,
    val container: LocalPackContainerRef? = null,
)
