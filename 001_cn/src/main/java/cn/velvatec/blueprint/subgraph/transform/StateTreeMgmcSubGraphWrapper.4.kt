package cn.velvatec.blueprint.subgraph.transform

import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import com.google.gson.JsonArray
import com.google.gson.JsonObject

// Builds the parent and child JSON documents when selected state tree nodes are wrapped into a subgraph.
object StateTreeMgmcSubGraphWrapper {
    private const val SUBGRAPH_ENTRY_ID = "subgraph_entry"
    private const val SUBGRAPH_EXIT_ID = "subgraph_exit"
    private const val SUBGRAPH_ENTRY_TYPE = "dbe_npc:on_state_tree_subgraph"
    private const val SUBGRAPH_EXIT_TYPE = "dbe_npc:state_tree_subgraph_exit"

    /**
     * Sorts every execution edge by whether its ends are selected. Returns null when a non-exec
     * edge crosses the selection boundary. Edges with both ends unselected are ignored.
     */
    private fun buildExecutionPlan(
            executionById: Map<String, JsonObject>,
            selectedIds: Set<String>,
        ): EdgePlan? {
            val incoming = linkedSetOf<Edge>()
            val outgoing = linkedSetOf<Edge>()
            val internal = linkedSetOf<Edge>()
            val externalIncoming = linkedSetOf<Edge>()
            val externalOutgoing = linkedSetOf<Edge>()
            for (node in executionById.values) {
                val fromId = node.stringMember("id") ?: continue
                val outputs = node.jsonObject("outputs") ?: continue
                for ((fromPort, targetsElement) in outputs.entrySet()) {
                    val targets = targetsElement.takeIf { it.isJsonArray }?.asJsonArray ?: continue
                    for (targetElement in targets) {
                        if (!targetElement.isJsonObject) continue
                        val target = targetElement.asJsonObject
                        val toId = target.stringMember("nodeId") ?: continue
                        // A target with no socket or a blank socket counts as the "exec" socket,
                        // so such edges may cross the boundary.
                        val toSocket = (target.stringMember("socket") ?: "").ifBlank { "exec" }
                        val edge = Edge(fromId, fromPort, toId, toSocket)
                        val fromSelected = fromId in selectedIds
                        val toSelected = toId in selectedIds
                        // An edge between two selected nodes goes into incoming and outgoing as
                        // well, so the entry and exit searches below can tell which selected nodes
                        // already have a selected predecessor or successor.
                        if (fromSelected && toSelected) {
                            internal.add(edge)
                            incoming.add(edge)
                            outgoing.add(edge)
                        } else if (!fromSelected && toSelected) {
                            // Only exec edges may cross the subgraph boundary
                            if (!edge.isExec) return null
                            externalIncoming.add(edge)
                            incoming.add(edge)
                        } else if (fromSelected && !toSelected) {
                            if (!edge.isExec) return null
                            externalOutgoing.add(edge)
                            outgoing.add(edge)
                        }
                    }
                }
            }

            // Entry targets are selected nodes without an incoming edge from another selected node;
            // if there are none, the targets of external incoming edges are used instead.
            val entryTargets = selectedIds.filter { id ->
                incoming.none { it.toNode == id && it.fromNode in selectedIds }
            }.ifEmpty { externalIncoming.map { it.toNode }.distinct() }.toSet()
            val exitSources = selectedIds.filter { id ->
                outgoing.none { it.fromNode == id && it.toNode in selectedIds }
            }.ifEmpty { externalOutgoing.map { it.fromNode }.distinct() }.toSet()
            return EdgePlan(internal, externalIncoming, externalOutgoing, entryTargets, exitSources)
        }

    private fun buildParentJson(
            root: JsonObject,
            selectedExecutionIds: Set<String>,
            selectedUiIds: Set<String>,
            executionById: Map<String, JsonObject>,
            uiNodes: JsonArray,
            uiConnections: JsonArray,
            edgePlan: EdgePlan,
            subGraphNodeId: String,
            subGraphId: String,
            subGraphRef: String,
            displayName: String,
        ): JsonObject {
            // The root is deep-copied so the caller's document is never mutated. Only the
            // "execution" and "ui" members are replaced.
            val parent = root.deepCopy()
            val execution = JsonArray()
            for (node in executionById.values) {
                if (node.stringMember("id") !in selectedExecutionIds) {
                    // Unselected nodes are kept, with any output that pointed into the selection
                    // redirected to the subgraph node's exec socket.
                    execution.add(rewriteExternalIncoming(node, selectedExecutionIds, subGraphNodeId))
                }
            }
            // The subgraph node is appended last and takes over the selection's outgoing exec
            // edges.
            execution.add(subGraphExecutionNode(subGraphNodeId, subGraphId, subGraphRef, displayName, edgePlan.externalOutgoing))
            parent.add("execution", execution)

            val ui = parent.jsonObject("ui") ?: JsonObject().also { parent.add("ui", it) }
            val bounds = boundsFor(uiNodes, selectedUiIds)
            val nodes = JsonArray()
            uiNodes.forEachObject { node ->
                if (node.stringMember("id") !in selectedUiIds) {
                    nodes.add(node.deepCopy())
                }
            }
            nodes.add(subGraphUiNode(subGraphNodeId, subGraphId, subGraphRef, displayName, bounds))
            ui.add("nodes", nodes)

            val connections = JsonArray()
            uiConnections.forEachObject { connection ->
                val fromSelected = connection.stringMember("fromNode") in selectedUiIds
                val toSelected = connection.stringMember("toNode") in selectedUiIds
                // Connections touching a selected node are dropped here and rebuilt below from the
                // edge plan, so they attach to the subgraph node.
                if (!fromSelected && !toSelected) {
                    connections.add(connection.deepCopy())
                }
            }
            edgePlan.externalIncoming.forEach { edge ->
                connections.add(uiConnection(edge.fromNode, edge.fromPort, subGraphNodeId, "exec"))
            }
            edgePlan.externalOutgoing.forEach { edge ->
                connections.add(uiConnection(subGraphNodeId, "exec", edge.toNode, edge.toSocket))
            }
            ui.add("connections", connections)
            return parent
        }

    private fun buildChildJson(
            parentRoot: JsonObject,
            selectedExecutionIds: Set<String>,
            executionById: Map<String, JsonObject>,
            uiNodes: JsonArray,
            uiConnections: JsonArray,
            edgePlan: EdgePlan,
            ref: String,
            ownerKind: StateTreeEditorElementKind,
            ownerId: String,
            subGraphId: String,
            displayName: String,
        ): JsonObject {
            val child = JsonObject()
            // Falls back to format version 5 when the parent has no integer "format_version".
            child.addProperty("format_version", parentRoot.intMember("format_version") ?: 5)
            child.addProperty("_version", 0)
            child.add("metadata", JsonObject().apply {
                addProperty("title", displayName.ifBlank { subGraphId })
                addProperty("state_tree_ref", ref)
                addProperty("state_tree_subgraph_owner_kind", ownerKind.name)
                addProperty("state_tree_subgraph_owner", ownerId)
                addProperty("state_tree_subgraph_id", subGraphId)
            })

            val execution = JsonArray()
            // The entry node goes first and the exit node last, with the selected nodes between
            // them in selection-set order.
            execution.add(entryExecutionNode(edgePlan.entryTargets))
            selectedExecutionIds.forEach { id ->
                val node = executionById[id]?.deepCopy() ?: return@forEach
                keepOnlyInternalOutputs(node, selectedExecutionIds)
                // Each exit source gets an extra "exec" output to the exit node, after pruning, so
                // it is not removed as external.
                if (id in edgePlan.exitSources) {
                    ensureOutputArray(node, "exec").add(JsonObject().apply {
                        addProperty("nodeId", SUBGRAPH_EXIT_ID)
                        addProperty("socket", "exec")
                    })
                }
                execution.add(node)
            }
            execution.add(exitExecutionNode())
            child.add("execution", execution)

            val ui = JsonObject()
            // UI nodes are matched by execution ids here, unlike the parent, which uses
            // selectedUiIds.
            val bounds = boundsFor(uiNodes, selectedExecutionIds)
            val nodes = JsonArray()
            // The entry and exit nodes sit at the vertical middle of the selection. The height is
            // treated as at least 80, so the minimum entryY is 120.
            val entryY = 80 + bounds.height.toInt().coerceAtLeast(80) / 2
            nodes.add(uiNode(SUBGRAPH_ENTRY_ID, SUBGRAPH_ENTRY_TYPE, 40, entryY))
            uiNodes.forEachObject { node ->
                val id = node.stringMember("id") ?: return@forEachObject
                if (id !in selectedExecutionIds) return@forEachObject
                val copy = node.deepCopy()
                val position = copy.jsonObject("position") ?: JsonObject().also { copy.add("position", it) }
                // Nodes are shifted so the selection's top-left lands at (80, 80). For example,
                // with bounds.left = 300, x = 350 becomes 130. Coordinates are truncated to
                // integers.
                position.addProperty("x", (80f + (position.intMember("x")?.toFloat() ?: 0f) - bounds.left).toInt())
                position.addProperty("y", (80f + (position.intMember("y")?.toFloat() ?: 0f) - bounds.top).toInt())
                nodes.add(copy)
            }
            // The exit node is placed 480 units beyond the left edge plus the selection width, to
            // the right of the moved nodes.
            nodes.add(uiNode(SUBGRAPH_EXIT_ID, SUBGRAPH_EXIT_TYPE, (bounds.width + 480).toInt(), entryY))
            ui.add("nodes", nodes)

            val connections = JsonArray()
            uiConnections.forEachObject { connection ->
                val from = connection.stringMember("fromNode")
                val to = connection.stringMember("toNode")
                if (from in selectedExecutionIds && to in selectedExecutionIds) {
                    connections.add(connection.deepCopy())
                }
            }
            edgePlan.entryTargets.forEach { target ->
                connections.add(uiConnection(SUBGRAPH_ENTRY_ID, "exec", target, "exec"))
            }
            edgePlan.exitSources.forEach { source ->
                connections.add(uiConnection(source, "exec", SUBGRAPH_EXIT_ID, "exec"))
            }
            ui.add("connections", connections)
            child.add("ui", ui)
            return child
        }

    /**
     * Works on a deep copy, so the shared source node in executionById stays unchanged for the
     * child document.
     */
    private fun rewriteExternalIncoming(node: JsonObject, selectedIds: Set<String>, subGraphNodeId: String): JsonObject {
            val copy = node.deepCopy()
            copy.jsonObject("outputs")?.let { outputs ->
                for ((_, targetsElement) in outputs.entrySet()) {
                    val targets = targetsElement.takeIf { it.isJsonArray }?.asJsonArray ?: continue
                    // Edges into the selection are redirected to the subgraph node
                    targets.forEachObject { target ->
                        val targetNodeId = target.stringMember("nodeId") ?: return@forEachObject
                        if (targetNodeId in selectedIds) {
                            target.addProperty("nodeId", subGraphNodeId)
                            target.addProperty("socket", "exec")
                        }
                    }
                }
            }
            return copy
    }

    /**
     * Mutates the node in place, so callers must pass a copy. Ports that end up with no targets
     * stay present as empty arrays.
     */
    private fun keepOnlyInternalOutputs(node: JsonObject, selectedIds: Set<String>) {
            val outputs = node.jsonObject("outputs") ?: return
            // The entry set is copied to a list first because outputs.add replaces entries while
            // the loop is running.
            for ((port, targetsElement) in outputs.entrySet().toList()) {
                val targets = targetsElement.takeIf { it.isJsonArray }?.asJsonArray ?: continue
                val kept = JsonArray()
                targets.forEachObject { target ->
                    if (target.stringMember("nodeId") in selectedIds) {
                        kept.add(target)
                    }
                }
                outputs.add(port, kept)
            }
    }

}
