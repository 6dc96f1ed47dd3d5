package cn.velvatec.state_tree.authoring

/**
 * Which editor elements can carry a blueprint. Final states are exported self-closing and conduits never reach
 * the runtime, so neither runs a state blueprint; every existing transition can carry one.
 */
object StateTreeElementRules {
    fun nodeSupportsBlueprint(node: StateTreeEditorNode): Boolean =
        node.kind != StateTreeNodeKind.FINAL && node.kind != StateTreeNodeKind.CONDUIT

    fun supportsBlueprint(document: StateTreeAuthoringDocument, kind: StateTreeEditorElementKind, elementId: String): Boolean =
        when (kind) {
            StateTreeEditorElementKind.STATE -> document.node(elementId)?.let(::nodeSupportsBlueprint) ?: false
            // For transitions only existence is checked.
            StateTreeEditorElementKind.TRANSITION -> document.transition(elementId) != null
        }

    /**
     * An empty string means the element is supported. The cases mirror supportsBlueprint and must
     * stay in step with it.
     */
    fun unsupportedBlueprintMessage(document: StateTreeAuthoringDocument, kind: StateTreeEditorElementKind, elementId: String): String {
        if (kind == StateTreeEditorElementKind.TRANSITION) {
            return if (document.transition(elementId) == null) "找不到转移：$elementId" else ""
        }
        return when (document.node(elementId)?.kind) {
            null -> "找不到状态：$elementId"
            StateTreeNodeKind.FINAL -> "终态不能绑定蓝图。"
            StateTreeNodeKind.CONDUIT -> "中转节点不能绑定蓝图。"
            else -> ""
        }
    }
}
