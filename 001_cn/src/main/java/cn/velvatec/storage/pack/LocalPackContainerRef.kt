/*
 * Ties a pack id to its container kind and path, with an optional work root.
 */
package cn.velvatec.storage.pack

import java.nio.file.Path

data class LocalPackContainerRef(
    val packId: String,
    val kind: LocalPackContainerKind,
    val container: Path,
    val workRoot: Path?,
)
