/*
 * Serializable named variable; expr defaults to empty, so serialized input may leave it out.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

@Serializable
data class StateTreeEditorVariable(
    var name: String,
    var expr: String = "",
)
