package cn.velvatec.storage.state_tree

import java.nio.file.Path

// Orders paths by depth below the package root, deepest first.
private class PackageDepthComparator(
    private val packageRoot: Path
) : Comparator<Path> {
    /**
     * Deeper paths sort first: for example depth 3 sorts before depth 1.
     */
    override fun compare(a: Path, b: Path): Int {
        val second = b
        // Both paths must lie under packageRoot for relativize to give a meaningful depth.
        val secondDepth = packageRoot.relativize(second).nameCount
        val first = a
        return compareValues(secondDepth, packageRoot.relativize(first).nameCount)
    }
}
