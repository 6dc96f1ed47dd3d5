package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

/** Editor 版状态节点。 */
@Serializable
data class StateTreeEditorNode(
    var id: String,
    var title: String = "默认",
    var kind: StateTreeNodeKind = StateTreeNodeKind.STATE,
    var parentId: String? = null,
    var initialChildId: String? = null,
    var x: Double = 0.0,
    var y: Double = 0.0,
    var width: Double = 140.0,
    var height: Double = 56.0,
    var blueprint: StateTreeBlueprintBinding? = null,
    val localVariables: MutableList<StateTreeEditorVariable> = mutableListOf()
)
