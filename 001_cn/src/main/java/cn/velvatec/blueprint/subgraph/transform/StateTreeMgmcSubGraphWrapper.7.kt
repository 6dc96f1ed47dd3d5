package cn.velvatec.blueprint.subgraph.transform

import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphNameRules
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.storage.state_tree.StateTreeStorageService
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import net.minecraft.resources.ResourceLocation

object StateTreeMgmcSubGraphWrapper {
    data class BindingNormalizeResult(
        val parentJson: String,
        val clearedNodeIds: List<String> = emptyList(),
        val changed: Boolean = false,
        val subGraphRefs: List<String> = emptyList()
    )

    private fun normalizeSubGraphBindingNode(
        treeId: ResourceLocation,
        ownerKind: StateTreeEditorElementKind,
        ownerId: String,
        changed: Ref.BooleanRef,
        refs: LinkedHashSet<String>,
        root: JsonObject,
        node: JsonObject,
    ) {
        if (!node.isStateTreeSubGraphNode()) return
        val subGraphId = node.stringInput("sub_state_id", "subgraph_id", "sub_graph_id")
        if (!BlueprintSubGraphNameRules.isSafeId(subGraphId)) return
        /**
         * A blank display name falls back to the sub-graph id, so the stored name is never blank.
         */
        val displayName = node.stringInput("display_name", "title")
            .ifBlank { null }
            ?: subGraphId
        val subGraphRef = StateTreeStorageService.generatedSubGraphRef(
            treeId,
            ownerType(ownerKind),
            ownerId,
            subGraphId,
        ).toString()
        /**
         * The call sits left of the OR so it is never skipped by short-circuiting once the flag is
         * true.
         */
        changed.element = node.ensureInput("sub_state_id", subGraphId) || changed.element
        changed.element = node.ensureInput("display_name", displayName) || changed.element
        changed.element = node.ensureInput("subgraph_ref", subGraphRef) || changed.element
        /**
         * The UI copy of the node is matched by the same id; nodes without an id only get their
         * inputs normalized.
         */
        node.stringMember("id")?.let { nodeId ->
            changed.element = updateUiSubGraphNode(
                root = root,
                nodeId = nodeId,
                subGraphId = subGraphId,
                displayName = displayName,
                subGraphRef = subGraphRef,
            ) || changed.element
        }
        /**
         * Refs keep first-seen order and duplicates collapse, since the set is linked.
         */
        refs += subGraphRef
    }

    private fun synchronizeParentSubGraphNode(
        treeId: ResourceLocation,
        ownerKind: StateTreeEditorElementKind,
        ownerId: String,
        sourceJsonByRef: Map<String, String>,
        missingSourceRefs: LinkedHashSet<String>,
        childRenames: LinkedHashMap<String, SubGraphBlueprintRename>,
        childWrites: LinkedHashMap<String, SubGraphBlueprintWrite>,
        parentChanged: Ref.BooleanRef,
        root: JsonObject,
        node: JsonObject,
    ) {
        if (!node.isStateTreeSubGraphNode()) return
        val subGraphId = node.stringInput("sub_state_id", "subgraph_id", "sub_graph_id")
            .trim()
        if (!BlueprintSubGraphNameRules.isSafeId(subGraphId)) return
        val displayName = node.stringInput("display_name", "title")
            .ifBlank { null }
            ?: subGraphId
        val expectedRef = StateTreeStorageService.generatedSubGraphRef(
            treeId,
            ownerType(ownerKind),
            ownerId,
            subGraphId,
        ).toString()
        val currentRef = node.stringInput("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref")
            .trim()
        val sourceRef = currentRef.ifBlank { expectedRef }
        // Falls back to the expected ref so a node whose stored ref is stale can still find source
        // JSON saved under the new name.
        val sourceJson = sourceJsonByRef[sourceRef] ?: sourceJsonByRef[expectedRef]
        // A ref mismatch always forces a sync; with a matching ref, only differing metadata does,
        // and a missing source with a matching ref is left alone.
        val childNeedsSync = when {
            currentRef != expectedRef -> true
            sourceJson != null -> !subGraphMetadataMatches(
                sourceJson,
                ref = expectedRef,
                ownerKind = ownerKind,
                ownerId = ownerId,
                subGraphId = subGraphId,
                displayName = displayName,
            )
            else -> false
        }
        if (childNeedsSync) {
            // Without source JSON the child cannot be rewritten, so the ref is reported as missing
            // and the parent node is left unchanged for this pass.
            if (sourceJson.isNullOrBlank()) {
                missingSourceRefs += sourceRef
                return
            }
            val updatedJson = updateSubGraphMetadata(
                sourceJson,
                ref = expectedRef,
                ownerKindText = ownerKind.name,
                ownerId = ownerId,
                subGraphId = subGraphId,
                displayName = displayName,
            )
            // A rename is recorded only when the node already pointed at a different ref; a blank
            // ref means the child was stored under the expected ref, so it is rewritten in place.
            if (currentRef.isNotBlank() && currentRef != expectedRef) {
                childRenames[expectedRef] = SubGraphBlueprintRename(currentRef, expectedRef, updatedJson)
            } else {
                childWrites[expectedRef] = SubGraphBlueprintWrite(expectedRef, updatedJson)
            }
        }
        // Each ensure call runs before the OR so every input is written even after an earlier one
        // already set the flag.
        parentChanged.element = node.ensureInput("sub_state_id", subGraphId) || parentChanged.element
        parentChanged.element = node.ensureInput("display_name", displayName) || parentChanged.element
        parentChanged.element = node.ensureInput("subgraph_ref", expectedRef) || parentChanged.element
        node.stringMember("id")?.let { nodeId ->
            parentChanged.element = updateUiSubGraphNode(
                root = root,
                nodeId = nodeId,
                subGraphId = subGraphId,
                displayName = displayName,
                subGraphRef = expectedRef,
            ) || parentChanged.element
        }
    }

    private fun updateUiSubGraphNodeIfMatch(
        nodeId: String,
        changed: Ref.BooleanRef,
        subGraphId: String,
        displayName: String,
        subGraphRef: String,
        node: JsonObject,
    ) {
        if (node.stringMember("id") != nodeId) return
        // UI nodes carry their kind under "defId", unlike execution nodes.
        if (!node.isStateTreeSubGraphNode("defId")) return
        // UI nodes store inputs as values, so ensureInputValue is used instead of ensureInput.
        changed.element = node.ensureInputValue("sub_state_id", subGraphId) || changed.element
        changed.element = node.ensureInputValue("display_name", displayName) || changed.element
        changed.element = node.ensureInputValue("subgraph_ref", subGraphRef) || changed.element
    }

    private fun copyUnselectedNode(selectedUiIds: Set<String>, nodes: JsonArray, node: JsonObject) {
        if (node.stringMember("id") !in selectedUiIds) {
            nodes.add(node.deepCopy())
        }
    }

    private fun copyUnselectedConnection(
        selectedUiIds: Set<String>,
        connections: JsonArray,
        connection: JsonObject,
    ) {
        val fromSelected = connection.connectionFromNode() in selectedUiIds
        val toSelected = connection.connectionToNode() in selectedUiIds
        // A connection touching any selected node is dropped, because the selection moves into the
        // child graph.
        if (fromSelected || toSelected) return
        connections.add(connection.deepCopy())
    }

    private fun copySelectedNodeShifted(
        selectedExecIds: Set<String>,
        selectedBounds: Bounds,
        nodes: JsonArray,
        node: JsonObject,
    ) {
        if (node.stringMember("id") !in selectedExecIds) return
        val copy = node.deepCopy()
        // Move the selection so its top-left corner sits at a fixed offset in the child graph.
        copy.addProperty("x", (copy.floatMember("x") - selectedBounds.minX + 220f).toInt())
        copy.addProperty("y", (copy.floatMember("y") - selectedBounds.minY + 80f).toInt())
        nodes.add(copy)
    }

    private fun copyInternalConnection(
        selectedExecIds: Set<String>,
        connections: JsonArray,
        connection: JsonObject,
    ) {
        val fromSelected = connection.connectionFromNode() in selectedExecIds
        val toSelected = connection.connectionToNode() in selectedExecIds
        // Only connections with both ends inside the selection move into the child graph; boundary
        // ones are handled separately.
        if (fromSelected && toSelected) {
            connections.add(connection.deepCopy())
        }
    }

    private fun rewriteExternalIncomingTarget(
        selectedIds: Set<String>,
        subGraphNodeId: String,
        target: JsonObject,
    ) {
        // Incoming edges into the selection are redirected to the sub-graph node's exec socket.
        if (target.stringMember("nodeId") !in selectedIds) return
        target.addProperty("nodeId", subGraphNodeId)
        target.addProperty("socket", "exec")
    }

    private fun keepInternalOutputTarget(
        selectedIds: Set<String>,
        kept: JsonArray,
        target: JsonObject,
    ) {
        if (target.stringMember("nodeId") !in selectedIds) return
        kept.add(target.deepCopy())
    }

    private fun stringInputCandidate(thisStringInput: JsonObject, name: String): String? {
        // Object-valued inputs win over plain input values, which win over a direct trimmed
        // member; blank members yield null.
        return thisStringInput.valueObjectInput(name)
            ?: thisStringInput.inputValue(name)
            ?: thisStringInput.stringMember(name)?.trim()?.ifBlank { null }
    }

    private fun JsonElement.asObjectOrNull(): JsonObject? {
        return if (isJsonObject) this.asJsonObject else null
    }

    private fun JsonObject.nodeIdPair(): Pair<String, JsonObject>? {
        return stringMember("id")?.let { nodeId -> nodeId to this }
    }

    private fun extendBounds(
        ids: Set<String>,
        minX: Ref.FloatRef,
        minY: Ref.FloatRef,
        maxX: Ref.FloatRef,
        maxY: Ref.FloatRef,
        node: JsonObject,
    ) {
        if (node.stringMember("id") !in ids) return
        val x = node.floatMember("x")
        val y = node.floatMember("y")
        // Callers seed the refs with extreme values so the first matching node sets the bounds.
        minX.element = min(minX.element, x)
        minY.element = min(minY.element, y)
        // Each node is counted as a 160 x 80 box.
        maxX.element = max(maxX.element, x + 160f)
        maxY.element = max(maxY.element, y + 80f)
    }

    private fun checkExternalNonExecConnection(
        selectedIds: Set<String>,
        invalid: Ref.BooleanRef,
        connection: JsonObject,
    ) {
        val fromSelected = connection.connectionFromNode() in selectedIds
        val toSelected = connection.connectionToNode() in selectedIds
        // Connections fully inside or fully outside the selection are ignored; only
        // boundary-crossing ones are checked.
        if (fromSelected == toSelected) return
        // The newer "fromSocket" key wins over "fromPort"; when both are absent the socket is
        // empty and counts as non-exec.
        val fromSocket = connection.stringMember("fromSocket") ?: connection.stringMember("fromPort").orEmpty()
        val toSocket = connection.stringMember("toSocket") ?: connection.stringMember("toPort").orEmpty()
        // Any boundary-crossing connection that is not exec-to-exec marks the selection as
        // invalid, since the wrapper only rewires exec sockets.
        if (fromSocket != "exec" || toSocket != "exec") {
            invalid.element = true
        }
    }

    private data class Bounds(val minX: Float, val minY: Float, val width: Float, val height: Float)
}
