package cn.velvatec.blueprint.subgraph.transform

import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphNameRules
import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.storage.state_tree.StateTreeStorageService
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale
import kotlin.jvm.JvmStatic
import net.minecraft.resources.ResourceLocation

/**
 * Rewrites Mgmc sub-graph nodes in a parent blueprint JSON so each keeps a sub_state_id,
 * display_name and subgraph_ref that agree with the generated ref for the owning tree element.
 * Unparseable ids, unknown owner kinds or unsafe owner ids return the parent JSON unchanged.
 */
object StateTreeMgmcSubGraphWrapper {
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    private fun forkSubGraphNodes(
        parentJson: String,
        treeIdText: String,
        ownerKindText: String,
        ownerIdText: String,
        childJsonByRef: Map<String, String>,
        shouldFork: (JsonObject, ForkTarget) -> Boolean,
    ): ParentForkResult {
        // Any input that cannot be resolved ends the fork early and hands back the original parent
        // JSON, with no child writes and changed left at its default.
        val treeId = ResourceLocation.tryParse(treeIdText.trim()) ?: return ParentForkResult(parentJson)
        val ownerKind = runCatching { StateTreeEditorElementKind.valueOf(ownerKindText.trim().uppercase(Locale.ROOT)) }.getOrNull()
            ?: return ParentForkResult(parentJson)
        val ownerId = ownerIdText.trim()
        if (!BlueprintSubGraphNameRules.isSafeId(ownerId)) return ParentForkResult(parentJson)
        val root = parseRoot(parentJson) ?: return ParentForkResult(parentJson)
        // Falls back to "nodes" when the blueprint has no "execution" array; if neither exists
        // nothing is forked.
        val execution = jsonArray(root, "execution") ?: jsonArray(root, "nodes") ?: return ParentForkResult(parentJson)
        // Keys are trimmed so a ref with stray whitespace still matches, and blank keys are
        // dropped so a blank ref can never select a source.
        val sourceJsonByRef = childJsonByRef.mapKeys { it.key.trim() }.filterKeys { it.isNotBlank() }
        val targets = buildList {
            val missingSourceRefs = linkedSetOf<String>()
            forEachObject(execution) node@{ node ->
                if (!isMgmcSubGraphNode(node)) return@node
                val sourceSubGraphId = input(node, "sub_state_id")
                val displayName = input(node, "display_name")
                val selectedRef = input(node, "subgraph_ref")
                if (!BlueprintSubGraphNameRules.isSafeId(sourceSubGraphId) || !BlueprintSubGraphNameRules.isDisplayName(displayName)) return@node
                val expectedRef = StateTreeStorageService.generatedSubGraphRef(treeId, ownerType(ownerKind), ownerId, sourceSubGraphId).toString()
                val target = ForkTarget(
                    node = node,
                    nodeId = nodeId(node),
                    sourceSubGraphId = sourceSubGraphId,
                    sourceRef = selectedRef.ifBlank { expectedRef },
                    displayName = displayName,
                    expectedRef = expectedRef,
                )
                // A node counts as resolvable if either its selected ref or its generated ref has
                // source JSON. Unresolvable nodes are collected and not offered to shouldFork.
                if (sourceJsonByRef[target.sourceRef] == null && sourceJsonByRef[target.expectedRef] == null) {
                    missingSourceRefs += target.sourceRef.ifBlank { target.expectedRef }
                    return@node
                }
                if (shouldFork(node, target)) add(target)
            }
            // One missing source aborts the whole fork, which leaves parent and children
            // consistent: nothing is rewritten, and every missing ref is reported in encounter
            // order.
            if (missingSourceRefs.isNotEmpty()) {
                return ParentForkResult(parentJson = parentJson, missingSourceRefs = missingSourceRefs.toList())
            }
        }
        if (targets.isEmpty()) return ParentForkResult(parentJson)
        // Ids and names already present in the parent seed the used sets, so a copy never collides
        // with an existing sub-graph or with an earlier copy made in this same pass.
        val usedSubGraphIds = StateTreeBlueprintEventExtractor.extractSubGraphIds(gson.toJson(root)).toMutableSet()
        val usedDisplayNames = StateTreeBlueprintEventExtractor.extractSubGraphLinks(gson.toJson(root)).map { it.displayName.trim() }.filter { it.isNotBlank() }.toMutableSet()
        val childWrites = mutableListOf<SubGraphBlueprintWrite>()
        val nodeSubGraphIds = linkedMapOf<String, String>()
        val nodeDisplayNames = linkedMapOf<String, String>()
        targets.forEach { target ->
            val sourceJson = sourceJsonByRef[target.sourceRef] ?: sourceJsonByRef[target.expectedRef] ?: return@forEach
            // The suffix is "_copy"; for example source id "walk" becomes "walk_copy" unless that
            // id is taken, in which case nextUniqueSubGraphId picks another.
            val newSubGraphId = nextUniqueSubGraphId(target.sourceSubGraphId + "_copy", usedSubGraphIds)
            usedSubGraphIds += newSubGraphId
            val newDisplayName = nextUniqueDisplayName(target.displayName + "_copy", usedDisplayNames)
            usedDisplayNames += newDisplayName
            val newRef = StateTreeStorageService.generatedSubGraphRef(treeId, ownerType(ownerKind), ownerId, newSubGraphId).toString()
            setInput(target.node, "sub_state_id", newSubGraphId)
            setInput(target.node, "display_name", newDisplayName)
            setInput(target.node, "subgraph_ref", newRef)
            // Nodes without an id still get new inputs and a child write, but no UI node update
            // and no entry in the returned node maps.
            if (target.nodeId.isNotBlank()) {
                nodeSubGraphIds[target.nodeId] = newSubGraphId
                nodeDisplayNames[target.nodeId] = newDisplayName
                updateUiSubGraphNode(root, target.nodeId, newSubGraphId, newDisplayName, newRef)
            }
            childWrites += SubGraphBlueprintWrite(
                subGraphRef = newRef,
                blueprintJson = updateSubGraphMetadata(sourceJson, newRef, ownerKind.name, ownerId, newSubGraphId, newDisplayName),
            )
        }
        return ParentForkResult(
            parentJson = gson.toJson(root),
            childWrites = childWrites,
            nodeSubGraphIds = nodeSubGraphIds,
            nodeDisplayNames = nodeDisplayNames,
            changed = true,
        )
    }

    @JvmStatic
    fun normalizeSubGraphBindings(
        parentJson: String,
        treeIdText: String,
        ownerKindText: String,
        ownerIdText: String,
    ): BindingNormalizeResult {
        val treeId = ResourceLocation.tryParse(treeIdText.trim()) ?: return BindingNormalizeResult(parentJson)
        val ownerKind = runCatching { StateTreeEditorElementKind.valueOf(ownerKindText.trim().uppercase(Locale.ROOT)) }.getOrNull()
            ?: return BindingNormalizeResult(parentJson)
        val ownerId = ownerIdText.trim()
        if (!BlueprintSubGraphNameRules.isSafeId(ownerId)) return BindingNormalizeResult(parentJson)
        val root = parseRoot(parentJson) ?: return BindingNormalizeResult(parentJson)
        val refs = linkedSetOf<String>()
        var changed = false
        blueprintNodeArrays(root).forEach { nodes ->
            forEachObject(nodes) node@{ node ->
                if (!isMgmcSubGraphNode(node)) return@node
                val subGraphId = input(node, "sub_state_id")
                val displayName = input(node, "display_name")
                if (!BlueprintSubGraphNameRules.isSafeId(subGraphId) || !BlueprintSubGraphNameRules.isDisplayName(displayName)) return@node
                val generatedRef = StateTreeStorageService.generatedSubGraphRef(treeId, ownerType(ownerKind), ownerId, subGraphId).toString()
                val currentRef = input(node, "subgraph_ref")
                // changed tracks only ref drift; when nothing drifted the original string is
                // returned, so formatting is kept and callers can skip a write.
                if (currentRef != generatedRef) changed = true
                setInput(node, "subgraph_ref", generatedRef)
                refs += generatedRef
            }
        }
        // The refs list covers every valid Mgmc node, even unchanged ones, deduplicated in
        // first-seen order.
        return BindingNormalizeResult(
            if (changed) gson.toJson(root) else parentJson,
            emptyList(),
            changed,
            refs.toList(),
        )
    }

    @JvmStatic
    fun synchronizeParentSubGraphNodes(
        parentJson: String,
        treeIdText: String,
        ownerKindText: String,
        ownerIdText: String,
        childJsonByRef: Map<String, String>,
    ): ParentForkResult {
        val treeId = ResourceLocation.tryParse(treeIdText.trim()) ?: return ParentForkResult(parentJson)
        val ownerKind = runCatching { StateTreeEditorElementKind.valueOf(ownerKindText.trim().uppercase(Locale.ROOT)) }.getOrNull()
            ?: return ParentForkResult(parentJson)
        val ownerId = ownerIdText.trim()
        if (!BlueprintSubGraphNameRules.isSafeId(ownerId)) return ParentForkResult(parentJson)
        val root = parseRoot(parentJson) ?: return ParentForkResult(parentJson)
        val sourceJsonByRef = childJsonByRef.mapKeys { it.key.trim() }.filterKeys { it.isNotBlank() }
        val childWrites = linkedMapOf<String, SubGraphBlueprintWrite>()
        val childRenames = linkedMapOf<String, String>()
        val missingSourceRefs = linkedSetOf<String>()
        var parentChanged = false
        blueprintNodeArrays(root).forEach { nodes ->
            forEachObject(nodes) node@{ node ->
                if (!isMgmcSubGraphNode(node)) return@node
                val sourceSubGraphId = input(node, "sub_state_id")
                val displayName = input(node, "display_name")
                val selectedRef = input(node, "subgraph_ref")
                if (!BlueprintSubGraphNameRules.isSafeId(sourceSubGraphId) || !BlueprintSubGraphNameRules.isDisplayName(displayName)) return@node
                val sourceRef = selectedRef.ifBlank {
                    StateTreeStorageService.generatedSubGraphRef(treeId, ownerType(ownerKind), ownerId, sourceSubGraphId).toString()
                }
                // Only the node's effective ref is looked up, never the generated ref as a second
                // choice, which is unlike the fork path.
                val sourceJson = sourceJsonByRef[sourceRef]
                if (sourceJson == null) {
                    missingSourceRefs += sourceRef
                    return@node
                }

                // The child blueprint is authoritative. Its stored id and name overwrite the
                // node's, and the node values are used only when the child leaves them blank.
                val childSubGraphId = StateTreeBlueprintEventExtractor.extractSubGraphId(sourceJson).ifBlank { sourceSubGraphId }
                val childDisplayName = StateTreeBlueprintEventExtractor.extractSubGraphDisplayName(sourceJson).ifBlank { displayName }
                val expectedRef = StateTreeStorageService.generatedSubGraphRef(treeId, ownerType(ownerKind), ownerId, childSubGraphId).toString()
                val nextShell = updateSubGraphMetadata(sourceJson, expectedRef, ownerKind.name, ownerId, childSubGraphId, childDisplayName)
                var shellChanged = input(node, "sub_state_id") != childSubGraphId ||
                        input(node, "display_name") != childDisplayName ||
                        input(node, "subgraph_ref") != expectedRef
                setInput(node, "sub_state_id", childSubGraphId)
                setInput(node, "display_name", childDisplayName)
                setInput(node, "subgraph_ref", expectedRef)
                updateUiSubGraphNode(root, nodeId(node), childSubGraphId, childDisplayName, expectedRef)
                // The first node that maps to a given sourceRef decides that child's write. A
                // later node sharing the ref that would produce different metadata only marks the
                // parent changed.
                val previous = childWrites.putIfAbsent(sourceRef, SubGraphBlueprintWrite(expectedRef, nextShell))
                if (previous?.blueprintJson != null && previous.blueprintJson != nextShell) {
                    shellChanged = true
                }
                if (childDisplayName != displayName) {
                    // Renames are keyed by sourceRef, so several nodes on one child give a single
                    // rename entry, with the last display name winning.
                    childRenames += sourceRef to childDisplayName
                }
                if (shellChanged) parentChanged = true
            }
        }
        // As with forking, a missing source discards all edits made in memory and returns the
        // untouched parent.
        if (missingSourceRefs.isNotEmpty()) {
            return ParentForkResult(parentJson = parentJson, missingSourceRefs = missingSourceRefs.toList())
        }
        return ParentForkResult(
            parentJson = if (parentChanged) gson.toJson(root) else parentJson,
            childWrites = childWrites.values.toList(),
            childRenames = childRenames.values.toList(),
            changed = parentChanged || childWrites.isNotEmpty() || childRenames.isNotEmpty(),
        )
    }

}
