/*
 * Adapts Files.isDirectory to a Kotlin function type for path predicates.
 */
package cn.velvatec.storage.state_tree

import java.nio.file.Files
import java.nio.file.Path

private class IsDirectoryFunction : (Path) -> Boolean {
    override fun invoke(p1: Path): Boolean = Files.isDirectory(p1)
}
