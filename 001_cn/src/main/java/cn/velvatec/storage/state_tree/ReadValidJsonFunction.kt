/*
 * Function object that forwards each path to the store's readValidJson and returns its result.
 */
package cn.velvatec.storage.state_tree

import java.nio.file.Path

private class ReadValidJsonFunction(
    private val receiver: StateTreeGeneratedBlueprintStore
) : (Path) -> String {
    override fun invoke(p0: Path): String = receiver.readValidJson(p0)
}
