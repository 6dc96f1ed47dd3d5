/*
 * Adapts Files.isRegularFile to a Kotlin function type for path predicates.
 */
package cn.velvatec.storage.state_tree

import java.nio.file.Files
import java.nio.file.Path

private class IsRegularFileFunction : (Path) -> Boolean {
    override fun invoke(p1: Path): Boolean = Files.isRegularFile(p1)
}
