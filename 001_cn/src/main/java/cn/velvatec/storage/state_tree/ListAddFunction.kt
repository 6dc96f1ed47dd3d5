/*
 * Function object that appends each path it receives to the wrapped list.
 */
package cn.velvatec.storage.state_tree

import java.nio.file.Path

private class ListAddFunction(
    private val receiver: MutableList<Path>
) : (Path) -> Unit {
    override fun invoke(p0: Path) { receiver.add(p0) }
}
