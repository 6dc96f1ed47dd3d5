package cn.velvatec.blueprint.subgraph.transform

import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphNameRules
import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphStorageService
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.storage.state_tree.StateTreeStorageService
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.jvm.JvmStatic
import net.minecraft.resources.ResourceLocation
import java.util.Locale

object StateTreeMgmcSubGraphWrapper {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    private val blockedLocalTypes = setOf(
        "on_state_tree_script",
        "on_state_tree_condition",
        "on_state_tree_event",
        "on_state_tree_subgraph",
        "blueprint_exit",
        "state_tree_subgraph",
        "state_tree_subgraph_exit"
    )

    @JvmStatic
    fun wrapSelection(
        parentJson: String,
        selectedNodeIds: Collection<String>,
        treeIdText: String,
        ownerKindText: String,
        ownerIdText: String,
        ownerDisplayNameText: String
    ): WrapResult {
        // Ids are trimmed, blank ones dropped and duplicates collapsed; an empty result is
        // rejected before any JSON is parsed.
        val selectedIds = selectedNodeIds.map { it.trim() }.filter { it.isNotBlank() }.toSet()
        if (selectedIds.isEmpty()) {
            return WrapResult.error("\u8bf7\u5148\u6846\u9009\u8981\u521b\u5efa\u4e3a\u5b50\u56fe\u7684\u8282\u70b9")
        }

        val treeId = ResourceLocation.tryParse(treeIdText.trim())
            ?: return WrapResult.error("\u5f53\u524d\u72b6\u6001\u6811 ID \u65e0\u6548")
        // runCatching turns an unknown enum name into null instead of an exception, which the
        // elvis turns into an error result.
        val ownerKind = runCatching {
            // Locale.ROOT keeps the uppercase mapping independent of the default locale, so a kind
            // name containing "i" still matches under a Turkish locale.
            StateTreeEditorElementKind.valueOf(ownerKindText.trim().uppercase(Locale.ROOT))
        }.getOrNull()
            ?: return WrapResult.error("\u5f53\u524d\u84dd\u56fe\u5f52\u5c5e\u65e0\u6548")
        val ownerId = ownerIdText.trim()
        if (!BlueprintSubGraphNameRules.isSafeId(ownerId)) {
            return WrapResult.error("\u5f53\u524d\u72b6\u6001 ID \u65e0\u6548")
        }

        val root = parseRoot(parentJson) ?: return WrapResult.error("\u5f53\u524d\u84dd\u56fe\u5185\u5bb9\u65e0\u6548")
        val execution = root.jsonArray("execution") ?: return WrapResult.error("\u5f53\u524d\u84dd\u56fe\u7f3a\u5c11\u6267\u884c\u8282\u70b9")
        // Missing ui sections are added to the parsed root, so the child and parent builders can
        // rely on nodes and connections arrays existing.
        val ui = root.jsonObject("ui") ?: JsonObject().also { root.add("ui", it) }
        val uiNodes = ui.jsonArray("nodes") ?: JsonArray().also { ui.add("nodes", it) }
        val uiConnections = ui.jsonArray("connections") ?: JsonArray().also { ui.add("connections", it) }
        val executionById = execution.objectsById()
        // Selected ids that are not execution nodes are dropped only here; the data-line check and
        // the caller id still see the full selection.
        val selectedExecutionIds = selectedIds.filter { it in executionById }.toSet()
        if (selectedExecutionIds.isEmpty()) {
            return WrapResult.error("\u9009\u533a\u91cc\u6ca1\u6709\u53ef\u6253\u5305\u7684\u6267\u884c\u8282\u70b9")
        }
        // A selection containing any of the blocked types is rejected as a whole, not filtered.
        if (selectedExecutionIds.any { executionById[it]?.isBlockedNodeType("type") == true }) {
            return WrapResult.error("\u5165\u53e3\u3001\u51fa\u53e3\u548c\u5df2\u6709\u5b50\u56fe\u8282\u70b9\u4e0d\u80fd\u518d\u6253\u5305\u6210\u5b50\u56fe")
        }
        // This runs on every selected id, so a selected non-execution node wired to an outside
        // node also blocks the wrap.
        if (uiConnections.hasExternalNonExecConnection(selectedIds)) {
            return WrapResult.error("\u9009\u533a\u548c\u5916\u90e8\u8fd8\u6709\u6570\u636e\u7ebf\uff0c\u8bf7\u628a\u76f8\u5173\u8282\u70b9\u4e00\u8d77\u6846\u9009")
        }

        val edgePlan = buildExecutionPlan(executionById, selectedExecutionIds)
            ?: return WrapResult.error("\u9009\u533a\u5b58\u5728\u5916\u90e8\u6570\u636e\u7ebf\u6216\u591a\u51fa\u53e3\u6267\u884c\u7ebf\uff0c\u8bf7\u628a\u76f8\u5173\u8282\u70b9\u4e00\u8d77\u6846\u9009")
        // Exactly one entry is required; a plan with zero entries fails here too.
        if (edgePlan.entryTargets.size != 1) {
            return WrapResult.error("\u5f53\u524d\u53ea\u652f\u6301\u5355\u5165\u53e3\u5b50\u56fe\uff0c\u8bf7\u4e00\u6b21\u53ea\u6846\u9009\u4e00\u6761\u6267\u884c\u94fe\u8def")
        }
        if (edgePlan.exitSources.size != 1) {
            return WrapResult.error("\u5f53\u524d\u53ea\u652f\u6301\u5355\u51fa\u53e3\u5b50\u56fe\uff0c\u8bf7\u4e00\u6b21\u53ea\u6846\u9009\u4e00\u6761\u6267\u884c\u94fe\u8def")
        }

        val targetId = nextSubGraphId(root, ownerId)
        val displayName = nextSubGraphDisplayName(root, ownerDisplayNameText, ownerId)
        val targetRef = StateTreeStorageService.generatedSubGraphRef(
            treeId,
            ownerType(ownerKind),
            ownerId,
            targetId
        ).toString()

        // The seed is "state_tree_subgraph_" plus the new target id, made unique against both
        // execution ids and all selected ids.
        val callerNodeId = uniqueNodeId("state_tree_subgraph_$targetId", executionById.keys + selectedIds)
        val childJson = buildChildJson(
            root,
            selectedExecutionIds,
            executionById,
            uiNodes,
            uiConnections,
            edgePlan,
            targetRef,
            ownerKind,
            ownerId,
            targetId,
            displayName
        )
        val parentJson = buildParentJson(
            root,
            selectedExecutionIds,
            selectedIds.toSet(),
            executionById,
            uiNodes,
            uiConnections,
            edgePlan,
            callerNodeId,
            targetId,
            targetRef,
            displayName
        )

        return WrapResult(
            true,
            "\u5df2\u521b\u5efa\u5b50\u56fe\uff1a$displayName",
            gson.toJson(parentJson),
            gson.toJson(childJson),
            targetRef,
            targetId,
            displayName
        )
    }

    @JvmStatic
    fun updateSubGraphNode(
        parentJson: String,
        oldSubGraphId: String,
        oldSubGraphRef: String,
        newSubGraphId: String,
        newDisplayName: String,
        newSubGraphRef: String,
        targetNodeIdText: String = ""
    ): String = updateSubGraphNodeResult(
        parentJson,
        oldSubGraphId,
        oldSubGraphRef,
        newSubGraphId,
        newDisplayName,
        newSubGraphRef,
        targetNodeIdText
    ).parentJson

    private fun updateSubGraphNodeResult(
        parentJson: String,
        oldSubGraphId: String,
        oldSubGraphRef: String,
        newSubGraphId: String,
        newDisplayName: String,
        newSubGraphRef: String,
        targetNodeIdText: String = ""
    ): SubGraphNodeUpdateResult {
        val root = parseRoot(parentJson) ?: return SubGraphNodeUpdateResult(parentJson)
        val targetNodeId = targetNodeIdText.trim()
        var matched = false
        var changed = false

        root.blueprintNodeArrays().forEach { nodes ->
            nodes.forEachObject { node ->
                if (!node.matchesTargetNode(targetNodeId)) return@forEachObject
                // In execution arrays the sub graph fields live on the node itself.
                if (node.nodeTypeMatches(BlueprintSubGraphStorageService.NODE_TYPE, oldSubGraphRef, oldSubGraphId)) {
                    matched = true
                    // The setter call comes before "|| changed" so every setter still runs once
                    // changed is already true.
                    changed = node.setStringProperty("subGraphId", newSubGraphId) || changed
                    changed = node.setStringProperty("subGraphDisplayName", newDisplayName) || changed
                    changed = node.setOptionalStringProperty("subGraphRef", newSubGraphRef) || changed
                }
            }
        }

        root.jsonObject("ui")?.jsonArray("nodes")?.forEachObject { node ->
            if (!node.matchesTargetNode(targetNodeId)) return@forEachObject
            // Ui nodes keep id and display name under params, while subGraphRef stays on the node.
            if (!node.nodeTypeMatches(BlueprintSubGraphStorageService.NODE_TYPE, oldSubGraphRef, oldSubGraphId)) return@forEachObject
            matched = true
            // A matched ui node without params still counts as matched but changes nothing.
            val params = node.jsonObject("params") ?: return@forEachObject
            changed = params.setStringProperty("subGraphId", newSubGraphId) || changed
            changed = params.setStringProperty("subGraphDisplayName", newDisplayName) || changed
            changed = node.setOptionalStringProperty("subGraphRef", newSubGraphRef) || changed
        }

        // When nothing changed, the original text is returned as is, so an unrelated call never
        // reformats the caller's JSON.
        return SubGraphNodeUpdateResult(if (changed) gson.toJson(root) else parentJson, matched, changed)
    }

    @JvmStatic
    fun rewriteSubGraphRefs(blueprintJson: String, refRewrites: Map<String, String>): String {
        // An empty map returns before parsing.
        if (refRewrites.isEmpty()) return blueprintJson
        val root = parseRoot(blueprintJson) ?: return blueprintJson
        var changed = false
        root.blueprintNodeArrays().forEach { nodes ->
            nodes.forEachObject { node ->
                changed = node.rewriteSubGraphRef(refRewrites) || changed
            }
        }
        root.jsonObject("ui")?.jsonArray("nodes")?.forEachObject { node ->
            changed = node.rewriteSubGraphRef(refRewrites) || changed
        }
        // Unchanged input comes back byte for byte, keeping its original formatting.
        return if (changed) gson.toJson(root) else blueprintJson
    }

    @JvmStatic
    fun forkCopiedSubGraphNodes(
        parentJson: String,
        existingNodeIds: Collection<String>,
        treeIdText: String,
        ownerKindText: String,
        ownerIdText: String,
        childJsonByRef: Map<String, String>
    ): ParentForkResult {
        val existing = existingNodeIds.map { it.trim() }.filter { it.isNotBlank() }.toSet()
        // Only nodes that were not present before the paste get their own sub graph copy.
        return forkSubGraphNodes(parentJson, treeIdText, ownerKindText, ownerIdText, childJsonByRef) { node, _ ->
            val nodeId = node.get("id")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
            // A node without an id is never forked.
            nodeId.isNotEmpty() && nodeId !in existing
        }
    }

    @JvmStatic
    fun forkDuplicateSubGraphNodes(
        parentJson: String,
        treeIdText: String,
        ownerKindText: String,
        ownerIdText: String,
        childJsonByRef: Map<String, String>
    ): ParentForkResult {
        val seen = linkedSetOf<String>()
        // Every node after the first one pointing at the same sub graph gets forked.
        return forkSubGraphNodes(parentJson, treeIdText, ownerKindText, ownerIdText, childJsonByRef) { _, candidate ->
            val key = candidate.nodeId.ifBlank { candidate.subGraphRef.ifBlank { candidate.subGraphId } }
            if (key.isBlank()) {
                // A candidate with no usable key is always forked.
                true
            } else {
                // add returns false when the key is already in the set, so the first holder of a
                // key keeps the original and every later one is forked.
                val duplicate = !seen.add(key)
                duplicate
            }
        }
    }
}
