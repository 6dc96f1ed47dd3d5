/*
 * Groups a named item's official, draft and optional generated and temporary paths.
 */
package cn.velvatec.storage.core.base

import java.nio.file.Path

data class LocalStorageFileSet(
    val name: String,
    val official: Path,
    val draft: Path,
    val generated: Path? = null,
    val temporary: Path? = null
)
