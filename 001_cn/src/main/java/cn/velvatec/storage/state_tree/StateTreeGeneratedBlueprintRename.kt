/*
 * One draft rename: old ref, new ref, and JSON written under the new ref.
 */
package cn.velvatec.storage.state_tree

data class StateTreeGeneratedBlueprintRename(
    val oldRef: String,
    val newRef: String,
    val json: String,
)
