/*
 * StateTreeElementRules looks up STATE among nodes and TRANSITION among transitions.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

/** 编辑器中可绑定蓝图的元素：状态或转移。 */
@Serializable
enum class StateTreeEditorElementKind {
    STATE,
    TRANSITION
}
