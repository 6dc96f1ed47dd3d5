/*
 * Describes one StateTree sub-graph editing session by pairing its blueprint editor entry with the
 * tree, owner, sub-graph and inherited-event identifiers it was opened with.
 */
package cn.velvatec.blueprint.client.state_tree.bridge

import cn.velvatec.blueprint.client.MgmcBlueprintEditorEntry

/**
 * StateTree 状态子图编辑 session 信息。
 */
data class StateTreeSubGraphSessionInfo(
    val entry: MgmcBlueprintEditorEntry,
    val treeId: String,
    val ref: String,
    val ownerKind: String,
    val ownerId: String,
    val subGraphId: String,
    val parentNodeId: String,
    val displayName: String,
    val inheritedEventName: String,
    val inheritedEventMemberPorts: String
) {
    /**
     * Read from the entry on each access rather than copied at construction, so it follows
     * whatever the entry returns.
     */
    val metadata: Map<String, String>
        get() = entry.metadata
}
