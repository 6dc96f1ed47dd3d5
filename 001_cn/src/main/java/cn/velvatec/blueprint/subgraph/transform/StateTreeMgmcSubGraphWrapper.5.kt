package cn.velvatec.blueprint.subgraph.transform

import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphNameRules
import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object StateTreeMgmcSubGraphWrapper {
    private const val state_tree_subgraph_type: String = "dbe_npc:state_tree_subgraph"
    private const val state_tree_subgraph_entry_type: String = "dbe_npc:on_state_tree_subgraph"
    private const val state_tree_subgraph_exit_type: String = "dbe_npc:state_tree_subgraph_exit"

    private const val state_tree_subgraph_id_socket: String = "sub_state_id"
    private const val state_tree_subgraph_name_socket: String = "display_name"
    private const val state_tree_subgraph_ref_socket: String = "subgraph_ref"

    private const val state_tree_subgraph_exec_socket: String = "exec"

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    private val blockedLocalTypes: Set<String> = emptySet()

    /**
     * Builds the execution-graph node that stands in for the extracted region. Its single exec
     * output fans out to every edge that left the region, so flow resumes at the same targets
     * after the subgraph runs.
     */
    private fun subGraphExecutionNode(
        nodeId: String,
        subGraphId: String,
        subGraphRef: String,
        displayName: String,
        externalOutgoing: Set<Edge>,
    ): JsonObject = JsonObject().apply {
        addProperty("id", nodeId)
        addProperty("type", state_tree_subgraph_type)
        add(
            "inputs",
            JsonObject().apply {
                addValueInput(state_tree_subgraph_id_socket, subGraphId)
                addValueInput(state_tree_subgraph_name_socket, displayName)
                addValueInput(state_tree_subgraph_ref_socket, subGraphRef)
            },
        )
        add(
            "outputs",
            JsonObject().apply {
                val targets: JsonArray = JsonArray()
                externalOutgoing.forEach { edge: Edge ->
                    targets.add(
                        JsonObject().apply {
                            addProperty("nodeId", edge.toNode)
                            addProperty("socket", edge.toSocket)
                        },
                    )
                }
                add(state_tree_subgraph_exec_socket, targets)
            },
        )
    }

    /**
     * The entry node's exec output points at the exec socket of each node that received flow from
     * outside the region.
     */
    private fun entryExecutionNode(entryTargets: Set<String>): JsonObject = JsonObject().apply {
        addProperty("id", "subgraph_entry")
        addProperty("type", state_tree_subgraph_entry_type)
        add(
            "outputs",
            JsonObject().apply {
                val targets: JsonArray = JsonArray()
                entryTargets.forEach { id: String ->
                    targets.add(
                        JsonObject().apply {
                            addProperty("nodeId", id)
                            addProperty("socket", state_tree_subgraph_exec_socket)
                        },
                    )
                }
                add(state_tree_subgraph_exec_socket, targets)
            },
        )
    }

    /**
     * The exit node has an empty exec output list. Continuation after the subgraph is wired on the
     * replacing node, not here.
     */
    private fun exitExecutionNode(): JsonObject = JsonObject().apply {
        addProperty("id", "subgraph_exit")
        addProperty("type", state_tree_subgraph_exit_type)
        add(
            "outputs",
            JsonObject().apply {
                add(state_tree_subgraph_exec_socket, JsonArray())
            },
        )
    }

    /**
     * The UI variant stores inputs as plain strings under "inputValues", while the execution node
     * wraps each one in "inputs".
     */
    private fun subGraphUiNode(
        nodeId: String,
        subGraphId: String,
        subGraphRef: String,
        displayName: String,
        bounds: Bounds,
    ): JsonObject {
        // Centre the node card on the middle of the replaced region.
        val x: Int = (bounds.minX + bounds.width / 2f - 80f).toInt()
        val y: Int = (bounds.minY + bounds.height / 2f - 28f).toInt()
        return uiNode(
            id = nodeId,
            defId = state_tree_subgraph_type,
            x = x,
            y = y,
            inputs = JsonObject().apply {
                addProperty(state_tree_subgraph_id_socket, subGraphId)
                addProperty(state_tree_subgraph_name_socket, displayName)
                addProperty(state_tree_subgraph_ref_socket, subGraphRef)
            },
        )
    }

    private fun uiNode(
        id: String,
        defId: String,
        x: Int,
        y: Int,
        inputs: JsonObject = JsonObject(),
    ): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("defId", defId)
        addProperty("x", x)
        addProperty("y", y)
        add("inputValues", inputs)
    }

    private fun uiConnection(
        fromNode: String,
        fromSocket: String,
        toNode: String,
        toSocket: String,
    ): JsonObject = JsonObject().apply {
        addProperty("fromNode", fromNode)
        addProperty("fromSocket", fromSocket)
        addProperty("toNode", toNode)
        addProperty("toSocket", toSocket)
    }

    /**
     * Builds an id of the form "<base>_<n>" that no existing subgraph in the document uses, where
     * n starts at 1. The suffix is always added, so the first id for owner "idle" is "idle_1", and
     * if "idle_1" and "idle_2" already exist the result is "idle_3".
     */
    private fun nextSubGraphId(root: JsonObject, ownerId: String): String {
        val base: String = BlueprintSubGraphNameRules.safeSegment(ownerId, "subgraph")
        // The taken ids are read from the serialized document, so ids added to root before this
        // call count as used.
        val used: Set<String> = StateTreeBlueprintEventExtractor.extractSubGraphIds(gson.toJson(root)).toSet()
        var index: Int = 1
        while ("${base}_$index" in used) {
            index += 1
        }
        return "${base}_$index"
    }

    private fun nextSubGraphDisplayName(root: JsonObject, ownerDisplayName: String, ownerId: String): String {
        // If the owner id is blank too, the fallback is the fixed placeholder name.
        val fallback: String = ownerId.trim().ifBlank { "子图" }
        val trimmedDisplayName: String = ownerDisplayName.trim()
        // A blank display name, or the literal "蓝图", is not used as a base, and the owner id is
        // used in its place.
        val base: String = if (trimmedDisplayName.isNotBlank() && trimmedDisplayName != "蓝图") {
            trimmedDisplayName
        } else {
            fallback
        }
        // Only non-blank display names of existing subgraph links count as taken. Names are
        // compared after trimming.
        val used: Set<String> = StateTreeBlueprintEventExtractor.extractSubGraphLinks(gson.toJson(root))
            .mapNotNull { link: StateTreeBlueprintEventExtractor.SubGraphLink ->
                link.displayName.trim().takeIf { value: String -> value.isNotBlank() }
            }
            .toSet()
        var index: Int = 1
        while ("${base}_$index" in used) {
            index += 1
        }
        return "${base}_$index"
    }

    /**
     * Unlike nextSubGraphId, this keeps the bare base when it is free and only starts numbering at
     * 2. For example, with "a" and "a_2" both used, the result is "a_3".
     */
    private fun uniqueNodeId(base: String, used: Set<String>): String {
        val cleanBase: String = BlueprintSubGraphNameRules.safeSegment(base, "state_tree_subgraph")
        if (cleanBase !in used) {
            return cleanBase
        }
        var index: Int = 2
        while ("${cleanBase}_$index" in used) {
            index += 1
        }
        return "${cleanBase}_$index"
    }

    /**
     * Uses the same scheme as uniqueNodeId (bare base first, then _2, _3, and so on) but falls
     * back to "subgraph" when the base has no safe characters.
     */
    private fun nextUniqueSubGraphId(base: String, used: Set<String>): String {
        val cleanBase: String = BlueprintSubGraphNameRules.safeSegment(base, "subgraph")
        if (cleanBase !in used) {
            return cleanBase
        }
        var index: Int = 2
        while ("${cleanBase}_$index" in used) {
            index += 1
        }
        return "${cleanBase}_$index"
    }

    private fun nextUniqueDisplayName(base: String, used: Set<String>): String {
        // A blank base becomes the fixed copy placeholder before the uniqueness check.
        val cleanBase: String = base.trim().ifBlank { "子图_copy" }
        if (cleanBase !in used) {
            return cleanBase
        }
        var index: Int = 2
        while ("${cleanBase}_$index" in used) {
            index += 1
        }
        return "${cleanBase}_$index"
    }

    private fun ownerType(kind: StateTreeEditorElementKind): BlueprintSubGraphOwnerType {
        return when (kind) {
            StateTreeEditorElementKind.STATE -> BlueprintSubGraphOwnerType.STATE
            StateTreeEditorElementKind.TRANSITION -> BlueprintSubGraphOwnerType.TRANSITION
        }
    }

    private fun parseRoot(raw: String): JsonObject? {
        // Malformed JSON, or JSON whose root is not an object, yields null instead of throwing.
        return runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
    }

    /**
     * The default key is "type" for execution nodes. Pass "defId" for UI nodes.
     */
    private fun JsonObject.isBlockedNodeType(key: String = "type"): Boolean {
        // The set is empty, so this check is false for every node.
        return localId(stringMember(key).orEmpty()) in blockedLocalTypes
    }

    private fun JsonObject.isStateTreeSubGraphNode(key: String = "type"): Boolean {
        return localId(stringMember(key).orEmpty()) == "state_tree_subgraph"
    }

    private fun localId(raw: String): String {
        // Drops the namespace prefix, so "dbe_npc:state_tree_subgraph" becomes
        // "state_tree_subgraph". A value with no ':' is kept whole, and both forms are trimmed.
        return raw.substringAfter(':', raw).trim()
    }

    /**
     * Returns the first name that has a non-blank value. For each name, an "inputs" entry of the
     * form {value: ...} takes precedence over an "inputValues" entry. If nothing matches, the
     * result is an empty string.
     */
    private fun JsonObject.stringInput(vararg names: String): String {
        return names.asSequence()
            .mapNotNull { name: String -> valueObjectInput(name) ?: inputValue(name) }
            .firstOrNull()
            .orEmpty()
    }

    private fun JsonObject.valueObjectInput(name: String): String? {
        val inputs: JsonObject = jsonObject("inputs") ?: return null
        val value: JsonObject = inputs.jsonObject(name) ?: return null
        return value.stringMember("value")?.trim()?.takeIf { it.isNotBlank() }
    }

    private fun JsonObject.inputValue(name: String): String? {
        val inputValues: JsonObject = jsonObject("inputValues") ?: return null
        val value: com.google.gson.JsonElement? = inputValues[name]
        return when {
            value == null -> null
            // Values in "inputValues" may be plain primitives (UI shape) or wrapped as {value:
            // ...}. Both forms are accepted.
            value.isJsonPrimitive -> value.asString.trim().takeIf { it.isNotBlank() }
            value.isJsonObject -> value.asJsonObject.stringMember("value")?.trim()?.takeIf { it.isNotBlank() }
            else -> null
        }
    }

    private fun JsonObject.setInput(name: String, value: String) {
        val inputs: JsonObject = jsonObject("inputs") ?: JsonObject().also { fresh: JsonObject -> add("inputs", fresh) }
        inputs.addValueInput(name, value)
    }

    private fun JsonObject.setInputValue(name: String, value: String) {
        val inputValues: JsonObject = jsonObject("inputValues") ?: JsonObject().also { fresh: JsonObject -> add("inputValues", fresh) }
        inputValues.addProperty(name, value)
    }

    /**
     * Returns true only when it writes. The stored value is trimmed before comparison, and missing
     * is treated as empty, so ensureInput(name, "") on an absent input writes nothing. However,
     * that call still adds an empty "inputs" object if none existed.
     */
    private fun JsonObject.ensureInput(name: String, value: String): Boolean {
        val inputs: JsonObject = jsonObject("inputs") ?: JsonObject().also { fresh: JsonObject -> add("inputs", fresh) }
        val current: String = inputs.jsonObject(name)?.stringMember("value")?.trim().orEmpty()
        if (current == value) {
            return false
        }
        inputs.addValueInput(name, value)
        return true
    }

    private fun JsonObject.ensureInputValue(name: String, value: String): Boolean {
        val inputValues: JsonObject = jsonObject("inputValues") ?: JsonObject().also { fresh: JsonObject -> add("inputValues", fresh) }
        // This reads the member as a plain string. A wrapped {value: ...} entry is read as missing
        // and will be overwritten.
        val current: String = inputValues.stringMember(name)?.trim().orEmpty()
        if (current == value) {
            return false
        }
        inputValues.addProperty(name, value)
        return true
    }
}
