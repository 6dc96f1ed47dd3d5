/*
 * Builds the JSON text of a starter notification graph: an entry event node, an optional flow node
 * between entry and exit, and an exit node. The nodes are wired twice, once as per-node inputs and
 * outputs under "execution" and once as positioned nodes plus connection records under "ui". Both
 * sections branch on hasFlowNode, so they describe the same links. Callers add their own metadata
 * fields through the writeOwnership callback, and one shared pretty-printing Gson serialises the
 * result.
 */
package cn.velvatec.notification.authoring

import cn.velvatec.action.registry.ActionEntryKind
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

object NotificationGraphTemplateFactory {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun create(
        displayName: String,
        entryKind: ActionEntryKind = ActionEntryKind.WINDOW,
        flowNodeType: String? = null,
        writeOwnership: (JsonObject) -> Unit,
    ): String {
        val entryNodeType = NotificationGraphEntrySchema.nodeType(entryKind)
        val exitNodeType = "dbe_npc:blueprint_exit"
        val flowNodeId = "window_logic"
        // A null, empty or whitespace-only flowNodeType gives a two-node graph where the entry
        // links straight to the exit.
        val hasFlowNode = !flowNodeType.isNullOrBlank()
        val root = JsonObject().apply {
            addProperty("format_version", 5)
            addProperty("_version", 0)
        }

        root.add("metadata", JsonObject().apply {
            addProperty("title", displayName.ifBlank { "通知" })
            addProperty("entry_kind", entryKind.name.lowercase())
            // The callback runs after title and entry_kind are written, so any properties it adds
            // with the same keys replace them.
            writeOwnership(this)
        })

        root.add("execution", JsonArray().apply {
            add(if (hasFlowNode) {
                flowEventNode("notify_entry", entryNodeType, flowNodeId)
            } else {
                eventNode("notify_entry", entryNodeType, "blueprint_exit")
            })
            // The `!!` cannot fail here, because hasFlowNode is true only when flowNodeType is
            // non-null.
            if (hasFlowNode) add(flowActionNode(flowNodeId, flowNodeType!!, "blueprint_exit"))
            // The exit's exec input must mirror the link built above. With a flow node it is fed
            // from the flow node's "running" output. Without one it is fed from the entry's "exec"
            // output.
            add(actionNode(
                "blueprint_exit",
                exitNodeType,
                if (hasFlowNode) flowNodeId else "notify_entry",
                if (hasFlowNode) "running" else "exec",
            ))
        })

        root.add("ui", JsonObject().apply {
            add("nodes", JsonArray().apply {
                add(uiNode("notify_entry", entryNodeType, 80, 100))
                if (hasFlowNode) add(uiNode(flowNodeId, flowNodeType!!, 260, 100))
                // All nodes share y 100. The exit moves from x 380 to 540 to leave room for the
                // flow node at 260.
                add(uiNode("blueprint_exit", exitNodeType, if (hasFlowNode) 540 else 380, 100))
            })
            add("connections", JsonArray().apply {
                if (hasFlowNode) {
                    // The entry's exec, update and exit outputs all feed the flow node's single
                    // exec input, as flowEventNode records on the execution side.
                    listOf("exec", "update", "exit").forEach { socket ->
                        add(connection("notify_entry", socket, flowNodeId, "exec"))
                    }
                    add(connection("notify_entry", "entity", flowNodeId, "entity"))
                    add(connection(flowNodeId, "running", "blueprint_exit", "exec"))
                } else {
                    add(connection("notify_entry", "exec", "blueprint_exit", "exec"))
                }
            })
        })

        return gson.toJson(root)
    }

    /**
     * The entry node for the two-node graph has one "exec" output, which links to the next node's
     * exec socket.
     */
    private fun eventNode(id: String, type: String, next: String): JsonObject {
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("type", type)
            add("inputs", JsonObject())
            add("outputs", JsonObject().apply {
                add("exec", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("nodeId", next)
                        addProperty("socket", "exec")
                    })
                })
            })
        }
    }

    /**
     * The entry node for the three-node graph has four outputs. Three of them (exec, update, exit)
     * go to the next node's exec socket, and "entity" goes to its entity socket.
     */
    private fun flowEventNode(id: String, type: String, next: String): JsonObject {
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("type", type)
            add("inputs", JsonObject())
            val outputs = JsonObject().apply {
                listOf("exec", "update", "exit").forEach { socket ->
                    add(socket, JsonArray().apply { add(link(next, "exec")) })
                }
                add("entity", JsonArray().apply { add(link(next, "entity")) })
            }
            add("outputs", outputs)
        }
    }

    /**
     * The inputs name "notify_entry" directly rather than taking a parameter, so the entry node's
     * id in create must stay "notify_entry".
     */
    private fun flowActionNode(id: String, type: String, next: String): JsonObject {
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("type", type)
            add("inputs", JsonObject().apply {
                add("exec", inputLink("notify_entry", "exec"))
                add("entity", inputLink("notify_entry", "entity"))
            })
            add("outputs", JsonObject().apply {
                add("running", JsonArray().apply { add(link(next, "exec")) })
            })
        }
    }

    private fun actionNode(id: String, type: String, sourceNode: String, sourceSocket: String): JsonObject {
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("type", type)
            add("inputs", JsonObject().apply {
                add("exec", inputLink(sourceNode, sourceSocket))
            })
            add("outputs", JsonObject())
        }
    }

    /**
     * Input entries are single objects tagged with type "link". Output entries built by link carry
     * no type and sit inside arrays.
     */
    private fun inputLink(nodeId: String, socket: String): JsonObject {
        return JsonObject().apply {
            addProperty("type", "link")
            addProperty("nodeId", nodeId)
            addProperty("socket", socket)
        }
    }

    private fun link(nodeId: String, socket: String): JsonObject {
        return JsonObject().apply {
            addProperty("nodeId", nodeId)
            addProperty("socket", socket)
        }
    }

    private fun connection(fromNode: String, fromSocket: String, toNode: String, toSocket: String): JsonObject {
        return JsonObject().apply {
            addProperty("fromNode", fromNode)
            addProperty("fromSocket", fromSocket)
            addProperty("toNode", toNode)
            addProperty("toSocket", toSocket)
        }
    }

    /**
     * The node type is stored under "defId", and every node starts with empty inputValues.
     */
    private fun uiNode(id: String, type: String, x: Int, y: Int): JsonObject {
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("defId", type)
            addProperty("x", x)
            addProperty("y", y)
            add("inputValues", JsonObject())
        }
    }
}
