package cn.velvatec.blueprint.client.state_tree.bridge

import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import ltd.opens.mg.mc.core.blueprint.NodeDefinition
import java.util.Collections
import java.util.WeakHashMap

/**
 * The event member ports of a state tree blueprint's entry nodes (on_state_tree_event, and the
 * sub-graph entry that inherits the event): the members listed in the session metadata
 * "state_tree_event_member_ports" (one per line) are shown as extra output ports on those nodes.
 * They exist only in the editor: [restore] takes them off before the blueprint is serialized and
 * [reapply] puts them back.
 */
object StateTreeMgmcEventEntryPorts {
    /**
     * Compared with the part of the type id after the last colon, so the namespace does not
     * matter.
     */
    private val ENTRY_LOCAL_TYPES = setOf("on_state_tree_event", "on_state_tree_subgraph")

    /** Blueprint name of each open state tree blueprint, and the ports added to each node. */
    private val blueprintNames: MutableMap<BlueprintState, String> = Collections.synchronizedMap(WeakHashMap())
    /**
     * Weak keys let a closed blueprint's state and its nodes be collected even when forget is
     * never called. The synchronized wrappers guard single calls only.
     */
    private val addedPorts: MutableMap<BlueprintState, MutableMap<GuiNode, List<GuiNode.NodePort>>> =
        Collections.synchronizedMap(WeakHashMap())

    @JvmStatic
    fun remember(blueprintName: String, state: BlueprintState) {
        blueprintNames[state] = blueprintName
    }

    /** Adds the member ports to every entry node that lacks them. */
    @JvmStatic
    fun reapply(blueprintName: String, state: BlueprintState) {
        remember(blueprintName, state)
        val members = memberPorts(blueprintName)
        // The blueprint is remembered even with no members, so nodes placed later still find their
        // blueprint name.
        if (members.isEmpty()) return
        state.nodes.filter(::isEntryNode).forEach { node -> addPorts(state, node, members) }
    }

    /** A node just placed from the menu gets the member ports when it is an entry node of a remembered blueprint. */
    @JvmStatic
    fun applyLatestNode(state: BlueprintState, definition: NodeDefinition) {
        val blueprintName = blueprintNames[state] ?: return
        // Only the last node in the list is checked, and only when it has the placed definition's
        // id and is an entry node.
        val node = state.nodes.lastOrNull()?.takeIf { it.definition?.id() == definition.id() && isEntryNode(it) } ?: return
        addPorts(state, node, memberPorts(blueprintName))
    }

    /** Takes the added ports off again; true when there were any, so the caller knows to [reapply] them. */
    @JvmStatic
    fun restore(state: BlueprintState): Boolean {
        // The record is removed, so a second restore returns false and a later reapply records
        // afresh.
        val added = addedPorts.remove(state) ?: return false
        added.forEach { (node, ports) ->
            node.outputs.removeAll(ports.toSet())
            node.markSizeDirty()
        }
        return added.isNotEmpty()
    }

    @JvmStatic
    fun forget(state: BlueprintState) {
        // The ports come off before the name is dropped.
        restore(state)
        blueprintNames.remove(state)
    }

    private fun addPorts(state: BlueprintState, node: GuiNode, members: List<String>) {
        // Ids already on the node are skipped, so repeated reapply adds nothing and a real port
        // named like a member is never doubled.
        val existing = node.outputs.mapTo(HashSet()) { it.id }
        val ports = members.filter { it !in existing }
            .map { GuiNode.NodePort(it, it, NodeDefinition.PortType.ANY, false) }
        if (ports.isEmpty()) return
        node.outputs += ports
        node.markSizeDirty()
        val byNode = addedPorts.getOrPut(state) { mutableMapOf() }
        // Appended, so ports added in separate calls are all taken off by restore.
        byNode[node] = byNode[node].orEmpty() + ports
    }

    /**
     * Metadata "speed\n  speed \n\ndir" gives ["speed", "dir"].
     */
    private fun memberPorts(blueprintName: String): List<String> =
        MgmcBlueprintEditorSession.get(blueprintName)
            ?.metadata?.get(StateTreeSubGraphEditorSession.KEY_EVENT_MEMBER_PORTS)
            .orEmpty()
            .lines()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()

    private fun isEntryNode(node: GuiNode): Boolean =
        node.typeId.orEmpty().substringAfterLast(':') in ENTRY_LOCAL_TYPES
}
