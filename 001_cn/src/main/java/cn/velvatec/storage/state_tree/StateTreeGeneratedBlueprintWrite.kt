/*
 * Value pair holding a ref string and its JSON text.
 */
package cn.velvatec.storage.state_tree

data class StateTreeGeneratedBlueprintWrite(
    val ref: String,
    val json: String
)
