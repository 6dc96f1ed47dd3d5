package cn.velvatec.blueprint.subgraph.transform

import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphNameRules
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.storage.state_tree.StateTreeStorageService
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import net.minecraft.resources.ResourceLocation

object StateTreeMgmcSubGraphWrapper {

    private fun JsonObject.ensureOutputArray(name: String): JsonArray {
        // Creates the "outputs" object when it is missing or not an object, so the returned array
        // is always attached to this node.
        val outputs = jsonObject("outputs") ?: JsonObject().also { add("outputs", it) }
        val element = outputs.get(name)
        // An existing entry that is not an array is replaced with a new empty array.
        if (element != null && element.isJsonArray) return element.asJsonArray
        val array = JsonArray()
        outputs.add(name, array)
        return array
    }

    private fun JsonObject.addValueInput(name: String, value: String) {
        add(name, JsonObject().apply {
            addProperty("type", "value")
            addProperty("value", value)
        })
    }

    private fun JsonObject.stringMember(name: String): String? {
        val element = get(name) ?: return null
        return element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
    }

    private fun JsonObject.intMember(name: String): Int? {
        val element = get(name) ?: return null
        return element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
    }

    private fun JsonObject.floatMember(name: String): Float {
        // Missing or non-numeric coordinates count as 0, so such nodes are placed at the origin.
        val element = get(name) ?: return 0.0f
        return element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat ?: 0.0f
    }

    private fun JsonObject.jsonObject(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.jsonArray(name: String): JsonArray? = get(name)?.takeIf { it.isJsonArray }?.asJsonArray

    /**
     * "execution" nodes come before "nodes"; an absent or non-array member is left out.
     */
    private fun JsonObject.blueprintNodeArrays(): List<JsonArray> = listOfNotNull(jsonArray("execution"), jsonArray("nodes"))

    /**
     * A later object with the same id replaces an earlier one; items without a string id are
     * dropped, and insertion order is kept.
     */
    private fun JsonArray.objectsById(): Map<String, JsonObject> = asSequence()
        .mapNotNull { it.takeIf { item -> item.isJsonObject }?.asJsonObject }
        .mapNotNull { item -> item.stringMember("id")?.let { it to item } }
        .toMap(linkedMapOf())

    private fun JsonArray.forEachObject(action: (JsonObject) -> Unit) {
        forEach { element -> if (element.isJsonObject) action(element.asJsonObject) }
    }

    /**
     * Prefers "fromNode" over "from"; a connection with neither gives an empty id, which matches
     * no selected id.
     */
    private fun JsonObject.connectionFromNode(): String = stringMember("fromNode") ?: stringMember("from").orEmpty()

    private fun JsonObject.connectionToNode(): String = stringMember("toNode") ?: stringMember("to").orEmpty()

    /**
     * Each node counts as a 160x80 box from its x/y, so nodes at (0,0) and (300,50) give Bounds(0,
     * 0, 460, 130).
     */
    private fun JsonArray.boundsFor(ids: Set<String>): Bounds {
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        forEachObject { node ->
            val id = node.stringMember("id") ?: return@forEachObject
            if (id !in ids) return@forEachObject
            val nodeX = node.floatMember("x")
            val nodeY = node.floatMember("y")
            minX = min(minX, nodeX)
            minY = min(minY, nodeY)
            maxX = max(maxX, nodeX + 160.0f)
            maxY = max(maxY, nodeY + 80.0f)
        }
        return if (minX.isFinite() && minY.isFinite()) {
            // The size is never below one node box, even when only a single node is counted.
            Bounds(minX, minY, (maxX - minX).coerceAtLeast(160.0f), (maxY - minY).coerceAtLeast(80.0f))
        } else {
            // Fallback when none of the requested ids matched a node: a default 160x80 box at
            // (260, 180).
            Bounds(260.0f, 180.0f, 160.0f, 80.0f)
        }
    }

    private fun JsonArray.hasExternalNonExecConnection(selectedIds: Set<String>): Boolean {
        var invalid = false
        forEachObject { connection ->
            if (invalid) return@forEachObject
            // Execution connections are left out, so only data connections can make the selection
            // invalid.
            if (connection.stringMember("category") == "execution") return@forEachObject
            val fromNode = connection.connectionFromNode()
            val toNode = connection.connectionToNode()
            // A data connection is external when exactly one end is selected; connections inside
            // or fully outside the selection pass.
            if ((fromNode in selectedIds) != (toNode in selectedIds)) invalid = true
        }
        return invalid
    }

    // Matches a subgraph node by its id, or else by its old ref or old subgraph id, and points it at the new subgraph.
    private fun updateSubGraphNode(
        targetNodeId: String,
        oldSubGraphRef: String,
        oldSubGraphId: String,
        matched: Ref.BooleanRef,
        newSubGraphId: String,
        newDisplayName: String,
        newSubGraphRef: String,
        changed: Ref.BooleanRef,
        node: JsonObject
    ) {
        if (!node.isStateTreeSubGraphNode()) return
        val currentId = node.stringInput("sub_state_id")
        val currentRef = node.stringInput("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref")
        // A non-blank target node id decides alone; the old ref and old id are only used when it
        // is blank.
        val matches = if (targetNodeId.isNotBlank()) {
            node.stringMember("id") == targetNodeId
        } else {
            (oldSubGraphRef.isNotBlank() && currentRef == oldSubGraphRef) ||
                (oldSubGraphId.isNotBlank() && currentId == oldSubGraphId)
        }
        if (matches) {
            matched.element = true
            node.setInput("sub_state_id", newSubGraphId)
            // A blank display name falls back to the new subgraph id.
            node.setInput("display_name", newDisplayName.ifBlank { newSubGraphId })
            node.setInput("subgraph_ref", newSubGraphRef)
            changed.element = true
        }
    }

    // Same as updateSubGraphNode, for nodes identified by "defId" whose inputs hold plain values.
    private fun updateSubGraphDefNode(
        targetNodeId: String,
        oldSubGraphRef: String,
        oldSubGraphId: String,
        matched: Ref.BooleanRef,
        newSubGraphId: String,
        newDisplayName: String,
        newSubGraphRef: String,
        changed: Ref.BooleanRef,
        node: JsonObject
    ) {
        if (!node.isStateTreeSubGraphNode("defId")) return
        val currentId = node.stringInput("sub_state_id")
        val currentRef = node.stringInput("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref")
        val matches = if (targetNodeId.isNotBlank()) {
            node.stringMember("id") == targetNodeId
        } else {
            (oldSubGraphRef.isNotBlank() && currentRef == oldSubGraphRef) ||
                (oldSubGraphId.isNotBlank() && currentId == oldSubGraphId)
        }
        if (matches) {
            matched.element = true
            node.setInputValue("sub_state_id", newSubGraphId)
            node.setInputValue("display_name", newDisplayName.ifBlank { newSubGraphId })
            node.setInputValue("subgraph_ref", newSubGraphRef)
            changed.element = true
        }
    }

    private fun rewriteSubGraphRef(refRewrites: Map<String, String>, changed: Ref.BooleanRef, node: JsonObject) {
        if (!node.isStateTreeSubGraphNode()) return
        val currentRef = node.stringInput("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref")
        // Nodes whose current ref has no entry in the rewrite map are left unchanged.
        val newRef = refRewrites[currentRef] ?: return
        node.setInput("subgraph_ref", newRef)
        changed.element = true
    }

    private fun rewriteSubGraphDefRef(refRewrites: Map<String, String>, changed: Ref.BooleanRef, node: JsonObject) {
        if (!node.isStateTreeSubGraphNode("defId")) return
        val currentRef = node.stringInput("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref")
        val newRef = refRewrites[currentRef] ?: return
        node.setInputValue("subgraph_ref", newRef)
        changed.element = true
    }

    // A copied node is forked when it is new (its id is not among the existing ones) and bound to a subgraph.
    private fun isForkableCopiedNode(
        existingIds: Set<String>,
        node: JsonObject,
        @Suppress("UNUSED_PARAMETER") target: ForkTarget
    ): Boolean {
        // Ids are trimmed, so an id that is only whitespace counts as blank and is never forked.
        val nodeId = node.stringMember("id")?.trim().orEmpty()
        return nodeId.isNotBlank() && nodeId !in existingIds && node.hasSubGraphBinding()
    }

    // True for every target after the first one that shares the same source key.
    private fun isDuplicateForkTarget(
        seenKeys: LinkedHashSet<String>,
        @Suppress("UNUSED_PARAMETER") node: JsonObject,
        target: ForkTarget
    ): Boolean = target.sourceKey.isNotBlank() && !seenKeys.add(target.sourceKey)

    // Builds the fork target of a subgraph node; targets without source JSON are recorded as missing instead.
    private fun collectForkTarget(
        treeId: ResourceLocation,
        ownerKind: StateTreeEditorElementKind,
        ownerId: String,
        shouldFork: (JsonObject, ForkTarget) -> Boolean,
        sourceJsonByRef: Map<String, String>,
        missingSourceRefs: LinkedHashSet<String>,
        targets: MutableList<ForkTarget>,
        node: JsonObject
    ) {
        if (!node.isStateTreeSubGraphNode()) return
        val currentRef = node.stringInput("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref").trim()
        val currentId = node.stringInput("sub_state_id", "subgraph_id", "sub_graph_id").trim()
        // An unparsable ref gives no identity, so the id then comes only from the node's own
        // inputs.
        val refIdentity = ResourceLocation.tryParse(currentRef)?.let {
            StateTreeStorageService.generatedSubGraphReferenceFromRef(it, treeId)
        }
        // The node's own id input wins; the id derived from the ref is used only when that input
        // is blank.
        val sourceSubGraphId = currentId.ifBlank { refIdentity?.subGraphId ?: "" }
        // Nodes whose resolved id fails the name rules are skipped without being recorded as
        // missing.
        if (!BlueprintSubGraphNameRules.isSafeId(sourceSubGraphId)) return
        val expectedRef = StateTreeStorageService.generatedSubGraphRef(
            treeId, ownerType(ownerKind), ownerId, sourceSubGraphId
        ).toString()
        // Without an explicit ref, the source ref is the one generated from the tree, owner and
        // subgraph id.
        val sourceRef = currentRef.ifBlank { expectedRef }
        val displayName = node.stringInput("display_name", "title").ifBlank { sourceSubGraphId }
        val target = ForkTarget(
            node,
            node.stringMember("id")?.trim().orEmpty(),
            sourceSubGraphId,
            displayName,
            sourceRef,
            expectedRef,
            sourceRef.ifBlank { sourceSubGraphId }
        )
        // The filter runs before the source lookup, so filtered-out nodes are never reported as
        // missing.
        if (!shouldFork(node, target)) return
        // A target counts as present when JSON exists under either its own ref or the expected
        // generated ref.
        if (sourceJsonByRef[sourceRef].isNullOrBlank() && sourceJsonByRef[expectedRef].isNullOrBlank()) {
            missingSourceRefs.add(sourceRef.ifBlank { expectedRef })
            return
        }
        targets.add(target)
    }

}
