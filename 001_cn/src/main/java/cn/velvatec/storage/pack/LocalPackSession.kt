/*
 * Bundles a pack container with its content, draft and operation roots, and close releases
 * nothing.
 */
package cn.velvatec.storage.pack

import java.nio.file.Path

class LocalPackSession internal constructor(
    val container: LocalPackContainerRef,
    val packRoot: Path,
    val draftsRoot: Path,
    val operationsRoot: Path,
) : AutoCloseable {
    override fun close() = Unit
}
