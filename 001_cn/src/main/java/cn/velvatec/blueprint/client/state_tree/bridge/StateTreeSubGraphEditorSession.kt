/*
 * Stores and reads the string metadata of blueprint editor sessions whose kind is "state_tree".
 * openMetadata builds the map written when a subgraph editor opens, and subGraphSession reads
 * those same keys back into a StateTreeSubGraphSessionInfo. A session counts as a subgraph session
 * only when its subgraph id is non-blank after trimming. Most reads go through value, which turns
 * a missing key into "" and trims the result.
 */
package cn.velvatec.blueprint.client.state_tree.bridge

import cn.velvatec.blueprint.client.MgmcBlueprintEditorEntry
import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.blueprint.subgraph.navigation.BlueprintSubGraphNavigationKeys

import kotlin.jvm.JvmStatic

object StateTreeSubGraphEditorSession {
    const val KEY_TREE_ID = "tree_id"
    const val KEY_REF = "state_tree_ref"
    const val KEY_OWNER_KIND = "state_tree_owner_kind"
    const val KEY_OWNER_ID = "current_state_id"
    const val KEY_SUBGRAPH_ID = "state_tree_subgraph_id"
    const val KEY_SUBGRAPH_NODE_ID = "state_tree_subgraph_node_id"
    const val KEY_DISPLAY_NAME = "display_name"
    const val KEY_EVENT_NAME = "state_tree_event_name"
    const val KEY_EVENT_MEMBER_PORTS = "state_tree_event_member_ports"

    @JvmStatic
    fun stateTreeSession(blueprintName: String): MgmcBlueprintEditorEntry? =
        MgmcBlueprintEditorSession.get(blueprintName)?.takeIf { it.kind == "state_tree" }

    @JvmStatic
    fun isStateTreeSession(blueprintName: String): Boolean =
        stateTreeSession(blueprintName) != null

    @JvmStatic
    fun subGraphSession(blueprintName: String): StateTreeSubGraphSessionInfo? {
        val entry = stateTreeSession(blueprintName) ?: return null
        val subGraphId = entry.metadata.value(KEY_SUBGRAPH_ID)
        // A state tree session without a subgraph id is a plain tree session, so it yields null
        // here.
        if (subGraphId.isBlank()) {
            return null
        }
        return StateTreeSubGraphSessionInfo(
            entry = entry,
            treeId = entry.metadata.value(KEY_TREE_ID),
            ref = entry.metadata.value(KEY_REF),
            ownerKind = entry.metadata.value(KEY_OWNER_KIND).ifBlank { "STATE" },
            ownerId = entry.metadata.value(KEY_OWNER_ID),
            subGraphId = subGraphId,
            parentNodeId = entry.metadata.value(KEY_SUBGRAPH_NODE_ID),
            displayName = BlueprintSubGraphNavigationKeys.displayName(entry.metadata.value(KEY_DISPLAY_NAME), subGraphId),
            inheritedEventName = entry.metadata.value(KEY_EVENT_NAME),
            inheritedEventMemberPorts = entry.metadata[KEY_EVENT_MEMBER_PORTS].orEmpty()
        )
    }

    @JvmStatic
    fun isSubGraphSession(blueprintName: String): Boolean =
        subGraphSession(blueprintName) != null

    @JvmStatic
    fun ownerDisplayName(session: MgmcBlueprintEditorEntry, ownerId: String): String {
        val displayName = session.metadata.value(KEY_DISPLAY_NAME)
        // A blank name or the one excluded literal falls back to the trimmed owner id.
        if (displayName.isNotBlank() && displayName != "蓝图") {
            return displayName
        }
        return ownerId.trim()
    }

    @JvmStatic
    fun openMetadata(
        treeId: String,
        subGraphRef: String,
        ownerKind: String,
        ownerId: String,
        subGraphId: String,
        parentSubGraphNodeId: String,
        stateIds: Collection<String>,
        displayName: String,
        inheritedEventName: String?,
        inheritedEventMemberPorts: String?,
        extraMetadata: Map<String, String>
    ): Map<String, String> {
        // Owner kind and owner id are each written under two keys, and linkedMapOf keeps this
        // insertion order.
        val metadata = linkedMapOf<String, String>(
            KEY_TREE_ID to treeId.trim(),
            KEY_REF to subGraphRef.trim(),
            KEY_OWNER_ID to ownerId.trim(),
            KEY_OWNER_KIND to ownerKind.trim().ifBlank { "STATE" },
            "state_tree_subgraph_owner_kind" to ownerKind.trim().ifBlank { "STATE" },
            "state_tree_subgraph_owner" to ownerId.trim(),
            KEY_SUBGRAPH_ID to subGraphId.trim(),
            KEY_SUBGRAPH_NODE_ID to parentSubGraphNodeId.trim(),
            "state_ids" to stateIds.joinToString(separator = "\n"),
            KEY_DISPLAY_NAME to BlueprintSubGraphNavigationKeys.displayName(displayName, subGraphId),
            "warnings" to "",
            KEY_EVENT_NAME to inheritedEventName.orEmpty(),
            KEY_EVENT_MEMBER_PORTS to inheritedEventMemberPorts.orEmpty()
        )
        // Extra entries are added last, so an extra "display_name" overwrites the computed one.
        metadata += extraMetadata
        return metadata
    }

    /**
     * Trimming makes a value of only spaces read as blank, which the isBlank check above depends
     * on.
     */
    private fun Map<String, String>.value(key: String): String =
        get(key).orEmpty().trim()
}
