/*
 * Turns a selection of state tree blueprint execution nodes into a separate child subgraph
 * document plus a parent document in which the selection is replaced by one subgraph caller node,
 * and keeps the caller nodes of parent blueprints consistent afterwards. Each entry parses JSON
 * text with Gson, edits the JsonObject tree in place and serializes it again; several return the
 * input text untouched when nothing changed or the input is invalid. The state that ties a caller
 * to its child is its sub_state_id, display_name and subgraph_ref inputs. The ref is derived from
 * tree id, owner kind, owner id and subgraph id through StateTreeStorageService, and rename, fork,
 * normalize and synchronize all rewrite these inputs together, mirroring them into the ui node
 * with the same id. Child documents are not stored here: results carry their text and refs, and
 * the caller persists them.
 */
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
import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor
import com.google.gson.Gson
import cn.velvatec.blueprint.subgraph.validation.BlueprintSubGraphReferenceRules
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import com.google.gson.JsonParser
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import com.google.gson.JsonElement

/**
 * State_Tree 对 MGMC 子图系统的单一入口。
 *
 * State_Tree 本体只能识别 MGMC 蓝图中的子图结构；子图引用、生成命名、
 * 绑定写入、成员收集和修复等 MGMC 子图能力统一由该 wrapper 提供。
 */
/**
 * Rewrites Mgmc sub-graph nodes in a parent blueprint JSON so each keeps a sub_state_id,
 * display_name and subgraph_ref that agree with the generated ref for the owning tree element.
 * Unparseable ids, unknown owner kinds or unsafe owner ids return the parent JSON unchanged.
 */
// Builds the parent and child JSON documents when selected state tree nodes are wrapped into a subgraph.
object StateTreeMgmcSubGraphWrapper {
    /**
     * Shared pretty-printing serializer used for every rewritten document. A changed result is
     * therefore the whole document reformatted, not the original text with a patch.
     */
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * These are compared with a node type after localId has removed its namespace prefix, so
     * dbe_npc:blueprint_exit and blueprint_exit are both blocked. wrapSelection refuses any
     * selection that contains one of these entry, exit or existing subgraph types.
     */
    private val blockedLocalTypes = setOf(
        "on_state_tree_script",
        "on_state_tree_condition",
        "on_state_tree_event",
        "on_state_tree_subgraph",
        "blueprint_exit",
        "state_tree_subgraph",
        "state_tree_subgraph_exit"
    )

    /**
     * Validates the selection and the owner, works out the single entry and exit of the selected
     * execution chain, then builds the child and the parent document from the same parsed root.
     * The first failed check returns an error result that carries only a message. On success both
     * documents are serialized, and the generated ref, id and display name come back so the caller
     * can store the child. The checks run in a fixed order, so a selection that breaks several
     * rules reports only the first one.
     */
    @JvmStatic
    fun wrapSelection(
        parentJson: String,
        selectedNodeIds: Collection<String>,
        treeIdText: String,
        ownerKindText: String,
        ownerIdText: String,
        ownerDisplayNameText: String
    ): WrapResult {
        // Ids are trimmed, blanks are dropped and duplicates collapse. The set also keeps UI-only
        // ids, which matter for the connection check and for removing UI nodes from the parent.
        val selectedIds = selectedNodeIds.map { it.trim() }.filter { it.isNotBlank() }.toSet()
        if (selectedIds.isEmpty()) {
            return WrapResult.error("\u8bf7\u5148\u6846\u9009\u8981\u521b\u5efa\u4e3a\u5b50\u56fe\u7684\u8282\u70b9")
        }

        // The tree id must parse as a ResourceLocation. The owner kind is matched against the enum
        // name case-insensitively, so "state" becomes STATE, and an unknown name gives an error
        // result instead of an exception.
        val treeId = ResourceLocation.tryParse(treeIdText.trim())
            ?: return WrapResult.error("\u5f53\u524d\u72b6\u6001\u6811 ID \u65e0\u6548")
        val ownerKind = runCatching {
            StateTreeEditorElementKind.valueOf(ownerKindText.trim().uppercase(Locale.ROOT))
        }.getOrNull()
            ?: return WrapResult.error("\u5f53\u524d\u84dd\u56fe\u5f52\u5c5e\u65e0\u6548")
        // The owner id must pass the name rules because it becomes part of the generated subgraph
        // id and ref.
        val ownerId = ownerIdText.trim()
        if (!BlueprintSubGraphNameRules.isSafeId(ownerId)) {
            return WrapResult.error("\u5f53\u524d\u72b6\u6001 ID \u65e0\u6548")
        }

        // Parse failure, a top level that is not an object, or a missing execution array all give
        // an error. Missing ui containers are instead created on the parsed root so that later
        // steps can iterate them.
        val root = parseRoot(parentJson) ?: return WrapResult.error("\u5f53\u524d\u84dd\u56fe\u5185\u5bb9\u65e0\u6548")
        val execution = root.jsonArray("execution") ?: return WrapResult.error("\u5f53\u524d\u84dd\u56fe\u7f3a\u5c11\u6267\u884c\u8282\u70b9")
        val ui = root.jsonObject("ui") ?: JsonObject().also { root.add("ui", it) }
        val uiNodes = ui.jsonArray("nodes") ?: JsonArray().also { ui.add("nodes", it) }
        val uiConnections = ui.jsonArray("connections") ?: JsonArray().also { ui.add("connections", it) }
        // Maps each execution node id to its node. Nodes without a string id are left out, so they
        // can never count as selected.
        val executionById = execution.objectsById()
        // Only selected ids that name execution nodes are packed. If none do, the selection holds
        // only UI-side nodes and there is nothing to wrap.
        val selectedExecutionIds = selectedIds.filter { it in executionById }.toSet()
        if (selectedExecutionIds.isEmpty()) {
            return WrapResult.error("\u9009\u533a\u91cc\u6ca1\u6709\u53ef\u6253\u5305\u7684\u6267\u884c\u8282\u70b9")
        }
        // Entry, exit and existing subgraph nodes cannot be nested into a new subgraph.
        if (selectedExecutionIds.any { executionById[it]?.isBlockedNodeType("type") == true }) {
            return WrapResult.error("\u5165\u53e3\u3001\u51fa\u53e3\u548c\u5df2\u6709\u5b50\u56fe\u8282\u70b9\u4e0d\u80fd\u518d\u6253\u5305\u6210\u5b50\u56fe")
        }
        // A non-execution UI connection with exactly one end inside the selection is a data link
        // the child could not keep, so the whole wrap is refused.
        if (uiConnections.hasExternalNonExecConnection(selectedIds)) {
            return WrapResult.error("\u9009\u533a\u548c\u5916\u90e8\u8fd8\u6709\u6570\u636e\u7ebf\uff0c\u8bf7\u628a\u76f8\u5173\u8282\u70b9\u4e00\u8d77\u6846\u9009")
        }

        // A null plan means that an execution edge crossing the selection boundary is not
        // exec-to-exec. The two checks that follow allow only one entry node and one exit node, so
        // the child gets a single linear entry and exit.
        val edgePlan = buildExecutionPlan(executionById, selectedExecutionIds)
            ?: return WrapResult.error("\u9009\u533a\u5b58\u5728\u5916\u90e8\u6570\u636e\u7ebf\u6216\u591a\u51fa\u53e3\u6267\u884c\u7ebf\uff0c\u8bf7\u628a\u76f8\u5173\u8282\u70b9\u4e00\u8d77\u6846\u9009")
        if (edgePlan.entryTargets.size != 1) {
            return WrapResult.error("\u5f53\u524d\u53ea\u652f\u6301\u5355\u5165\u53e3\u5b50\u56fe\uff0c\u8bf7\u4e00\u6b21\u53ea\u6846\u9009\u4e00\u6761\u6267\u884c\u94fe\u8def")
        }
        if (edgePlan.exitSources.size != 1) {
            return WrapResult.error("\u5f53\u524d\u53ea\u652f\u6301\u5355\u51fa\u53e3\u5b50\u56fe\uff0c\u8bf7\u4e00\u6b21\u53ea\u6846\u9009\u4e00\u6761\u6267\u884c\u94fe\u8def")
        }

        // The id, display name and ref are derived before either document is built, so both
        // documents carry the same values. The id and name generators scan the current root, so
        // they skip values already bound by callers in this blueprint.
        val targetId = nextSubGraphId(root, ownerId)
        val displayName = nextSubGraphDisplayName(root, ownerDisplayNameText, ownerId)
        val targetRef = StateTreeStorageService.generatedSubGraphRef(
            treeId,
            ownerType(ownerKind),
            ownerId,
            targetId
        ).toString()

        // The caller node id is made unique against all execution ids and all selected ids. If the
        // cleaned base is already taken, _2, _3 and so on are appended.
        val callerNodeId = uniqueNodeId("state_tree_subgraph_$targetId", executionById.keys + selectedIds)
        // The child is built first, from the unchanged root. buildParentJson works on a deep copy
        // and the child builder copies every node it takes, so neither build sees the other's
        // edits.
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

        // The success result carries both serialized documents: the parent text replaces the
        // caller's blueprint, and the child text belongs under targetRef.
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

    /**
     * Java-callable form that returns only the parent text. On no match or unparseable JSON it
     * returns the input string, and the matched flag is dropped; renameSubGraph uses the private
     * variant so it can see that flag.
     */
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

    /**
     * Walks both the execution and the nodes arrays with updateSubGraphNode, then the ui nodes
     * with updateSubGraphDefNode, sharing the matched and changed holders across both passes. A
     * non-blank target node id selects nodes by id alone. Otherwise every caller whose old ref or
     * old id matches is rewritten, so several callers of one subgraph are renamed together.
     */
    private fun updateSubGraphNodeResult(
        parentJson: String,
        oldSubGraphId: String,
        oldSubGraphRef: String,
        newSubGraphId: String,
        newDisplayName: String,
        newSubGraphRef: String,
        targetNodeIdText: String = ""
    ): SubGraphNodeUpdateResult {
        // Unparseable text gives a result with matched false and the original text.
        val root = parseRoot(parentJson) ?: return SubGraphNodeUpdateResult(parentJson)
        val targetNodeId = targetNodeIdText.trim()
        // Mutable boolean holders let the per-node helpers report back from inside the lambdas.
        val matched = Ref.BooleanRef()
        val changed = Ref.BooleanRef()

        root.blueprintNodeArrays().forEach { nodes ->
            nodes.forEachObject { node ->
                updateSubGraphNode(targetNodeId, oldSubGraphRef, oldSubGraphId, matched, newSubGraphId, newDisplayName, newSubGraphRef, changed, node)
            }
        }

        root.jsonObject("ui")?.jsonArray("nodes")?.forEachObject { node ->
            updateSubGraphDefNode(targetNodeId, oldSubGraphRef, oldSubGraphId, matched, newSubGraphId, newDisplayName, newSubGraphRef, changed, node)
        }

        // changed is set exactly when matched is, so any match serializes the whole root again. No
        // match returns the original text.
        return SubGraphNodeUpdateResult(if (changed.element) gson.toJson(root) else parentJson, matched.element, changed.element)
    }

    /**
     * Maps old refs to new refs in every caller of the execution, nodes and ui arrays. The lookup
     * is an exact string match: the node's ref is read trimmed from subgraph_ref, sub_graph_ref or
     * state_tree_subgraph_ref, while the map keys are used as given. The new ref is always written
     * under subgraph_ref.
     */
    @JvmStatic
    fun rewriteSubGraphRefs(blueprintJson: String, refRewrites: Map<String, String>): String {
        // An empty map or unparseable JSON returns the input text untouched.
        if (refRewrites.isEmpty()) return blueprintJson
        val root = parseRoot(blueprintJson) ?: return blueprintJson
        val changed = Ref.BooleanRef()
        // Both node arrays use the execution-style reader, which works on inputs value objects.
        // The ui nodes below use the defId reader, which writes inputValues.
        root.blueprintNodeArrays().forEach { nodes ->
            nodes.forEachObject { node -> rewriteSubGraphRef(refRewrites, changed, node) }
        }
        root.jsonObject("ui")?.jsonArray("nodes")?.forEachObject { node -> rewriteSubGraphDefRef(refRewrites, changed, node) }
        return if (changed.element) gson.toJson(root) else blueprintJson
    }

    /**
     * Gives each subgraph caller that appeared through a paste its own copy of the child graph.
     * existingNodeIds are the ids present before the paste; a caller whose trimmed id is blank or
     * already in that set keeps its current binding.
     */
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
            nodeId.isNotEmpty() && nodeId !in existing
        }
    }

    /**
     * Keeps the first caller of each subgraph and forks the rest, in array order. For example,
     * three callers all bound to ref r produce two forks: the first caller keeps r and the next
     * two get new ids and refs.
     */
    @JvmStatic
    fun forkDuplicateSubGraphNodes(
        parentJson: String,
        treeIdText: String,
        ownerKindText: String,
        ownerIdText: String,
        childJsonByRef: Map<String, String>
    ): ParentForkResult {
        // The seen set persists across predicate calls, so the result depends on visit order.
        // forkSubGraphNodes asks the predicate only about callers whose source JSON was found.
        val seen = linkedSetOf<String>()
        // Every node after the first one pointing at the same sub graph gets forked.
        return forkSubGraphNodes(parentJson, treeIdText, ownerKindText, ownerIdText, childJsonByRef) { _, candidate ->
            val key = candidate.sourceRef.ifBlank { candidate.sourceSubGraphId }
            // A blank key cannot be matched against anything, so that caller is forked.
            if (key.isBlank()) {
                true
            } else {
                val duplicate = !seen.add(key)
                duplicate
            }
        }
    }

    /**
     * Shared fork engine. It validates tree and owner, collects subgraph callers, asks shouldFork
     * about each one, then gives each chosen caller a fresh id, display name and ref, plus a child
     * document rewritten from the original child's JSON. An invalid tree, owner or JSON returns
     * the input unchanged with changed false.
     */
    private fun forkSubGraphNodes(
        parentJson: String,
        treeIdText: String,
        ownerKindText: String,
        ownerIdText: String,
        childJsonByRef: Map<String, String>,
        shouldFork: (JsonObject, ForkTarget) -> Boolean,
    ): ParentForkResult {
        val treeId = ResourceLocation.tryParse(treeIdText.trim()) ?: return ParentForkResult(parentJson)
        val ownerKind = runCatching { StateTreeEditorElementKind.valueOf(ownerKindText.trim().uppercase(Locale.ROOT)) }.getOrNull()
            ?: return ParentForkResult(parentJson)
        val ownerId = ownerIdText.trim()
        if (!BlueprintSubGraphNameRules.isSafeId(ownerId)) return ParentForkResult(parentJson)
        val root = parseRoot(parentJson) ?: return ParentForkResult(parentJson)
        // Only one array is scanned here: nodes is used only when there is no execution array,
        // whereas the other entries read both arrays.
        val execution = jsonArray(root, "execution") ?: jsonArray(root, "nodes") ?: return ParentForkResult(parentJson)
        // Keys are trimmed and blank keys are dropped, so the lookups below compare trimmed refs.
        val sourceJsonByRef = childJsonByRef.mapKeys { it.key.trim() }.filterKeys { it.isNotBlank() }
        val targets = buildList {
            val missingSourceRefs = linkedSetOf<String>()
            forEachObject(execution) node@{ node ->
                if (!isMgmcSubGraphNode(node)) return@node
                val sourceSubGraphId = input(node, "sub_state_id")
                val displayName = input(node, "display_name")
                val selectedRef = input(node, "subgraph_ref")
                // Callers with an unsafe id or an invalid display name are skipped quietly, not
                // reported as missing.
                if (!BlueprintSubGraphNameRules.isSafeId(sourceSubGraphId) || !BlueprintSubGraphNameRules.isDisplayName(displayName)) return@node
                // expectedRef is the ref this owner would generate for the caller's current id.
                // sourceRef prefers the ref stored in the node and falls back to expectedRef when
                // that is blank.
                val expectedRef = StateTreeStorageService.generatedSubGraphRef(treeId, ownerType(ownerKind), ownerId, sourceSubGraphId).toString()
                val target = ForkTarget(
                    node = node,
                    nodeId = nodeId(node),
                    sourceSubGraphId = sourceSubGraphId,
                    sourceRef = selectedRef.ifBlank { expectedRef },
                    displayName = displayName,
                    expectedRef = expectedRef,
                    sourceKey = selectedRef.ifBlank { sourceSubGraphId },
                )
                // A caller whose child JSON is found under neither ref is recorded as missing
                // before shouldFork is asked. Any such caller therefore aborts the whole fork,
                // even one that would not have been forked.
                if (sourceJsonByRef[target.sourceRef] == null && sourceJsonByRef[target.expectedRef] == null) {
                    missingSourceRefs += target.sourceRef.ifBlank { target.expectedRef }
                    return@node
                }
                if (shouldFork(node, target)) add(target)
            }
            // This return leaves the whole function from inside buildList. The original text goes
            // back with the list of missing refs and no writes.
            if (missingSourceRefs.isNotEmpty()) {
                return ParentForkResult(parentJson = parentJson, missingSourceRefs = missingSourceRefs.toList())
            }
        }
        // If no caller was chosen, there is no rewrite and changed stays false.
        if (targets.isEmpty()) return ParentForkResult(parentJson)
        // The used ids and display names start from what the extractor finds in the blueprint
        // before any fork, and grow with each new value. So two forks of a caller named Patrol get
        // Patrol_copy and then Patrol_copy_2.
        val usedSubGraphIds = StateTreeBlueprintEventExtractor.extractSubGraphIds(gson.toJson(root)).toMutableSet()
        val usedDisplayNames = StateTreeBlueprintEventExtractor.extractSubGraphLinks(gson.toJson(root)).map { it.displayName.trim() }.filter { it.isNotBlank() }.toMutableSet()
        val childWrites = mutableListOf<SubGraphBlueprintWrite>()
        val nodeSubGraphIds = linkedMapOf<String, String>()
        val nodeDisplayNames = linkedMapOf<String, String>()
        targets.forEach { target ->
            val sourceJson = sourceJsonByRef[target.sourceRef] ?: sourceJsonByRef[target.expectedRef] ?: return@forEach
            val newSubGraphId = nextUniqueSubGraphId(target.sourceSubGraphId + "_copy", usedSubGraphIds)
            usedSubGraphIds += newSubGraphId
            val newDisplayName = nextUniqueDisplayName(target.displayName + "_copy", usedDisplayNames)
            usedDisplayNames += newDisplayName
            val newRef = StateTreeStorageService.generatedSubGraphRef(treeId, ownerType(ownerKind), ownerId, newSubGraphId).toString()
            // Caller inputs are rewritten in place on the parsed root, which is serialized at the
            // end.
            setInput(target.node, "sub_state_id", newSubGraphId)
            setInput(target.node, "display_name", newDisplayName)
            setInput(target.node, "subgraph_ref", newRef)
            // A caller without an id still has its inputs rewritten, but it gets no ui node update
            // and no entry in the per-node maps.
            if (target.nodeId.isNotBlank()) {
                nodeSubGraphIds[target.nodeId] = newSubGraphId
                nodeDisplayNames[target.nodeId] = newDisplayName
                updateUiSubGraphNode(root, target.nodeId, newSubGraphId, newDisplayName, newRef)
            }
            // The child copy keeps the source graph's content; only its metadata is pointed at the
            // new ref, owner and id.
            childWrites += SubGraphBlueprintWrite(
                ref = newRef,
                json = updateSubGraphMetadata(sourceJson, newRef, ownerKind.name, ownerId, newSubGraphId, newDisplayName),
            )
        }
        // changed is true whenever at least one target was chosen.
        return ParentForkResult(
            parentJson = gson.toJson(root),
            childWrites = childWrites,
            nodeSubGraphIds = nodeSubGraphIds,
            nodeDisplayNames = nodeDisplayNames,
            changed = true,
        )
    }

    /**
     * Sets every valid caller's subgraph_ref to the ref generated from tree, owner and the
     * caller's own sub_state_id, and lists those refs in first-seen order. Only subgraph_ref is
     * written: sub_state_id and display_name are read but not changed, and ui nodes are not
     * touched. clearedNodeIds is left empty.
     */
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
        // The linked set keeps refs unique and in document order, so two callers with the same id
        // contribute one ref.
        val refs = linkedSetOf<String>()
        var changed = false
        blueprintNodeArrays(root).forEach { nodes ->
            forEachObject(nodes) node@{ node ->
                if (!isMgmcSubGraphNode(node)) return@node
                val subGraphId = input(node, "sub_state_id")
                val displayName = input(node, "display_name")
                // Callers that fail the id or display-name rules keep whatever ref they had and
                // add nothing to refs.
                if (!BlueprintSubGraphNameRules.isSafeId(subGraphId) || !BlueprintSubGraphNameRules.isDisplayName(displayName)) return@node
                val generatedRef = StateTreeStorageService.generatedSubGraphRef(treeId, ownerType(ownerKind), ownerId, subGraphId).toString()
                val currentRef = input(node, "subgraph_ref")
                // A caller whose stored ref differs from the generated one marks the result
                // changed. A caller that already holds it is rewritten with the same value, which
                // does not count as a change.
                if (currentRef != generatedRef) changed = true
                setInput(node, "subgraph_ref", generatedRef)
                refs += generatedRef
            }
        }
        return BindingNormalizeResult(
            if (changed) gson.toJson(root) else parentJson,
            emptyList(),
            changed,
            refs.toList(),
        )
    }

    /**
     * Reconciles each caller with its child document. The id and display name stored in the
     * child's metadata win over the caller's inputs, the ref is generated again from that id, and
     * a child text with refreshed metadata is prepared for each distinct source ref. If any
     * caller's child text is absent, nothing is applied and only the missing refs are returned.
     */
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
        val childRenames = linkedMapOf<String, SubGraphBlueprintRename>()
        val missingSourceRefs = linkedSetOf<String>()
        var parentChanged = false
        blueprintNodeArrays(root).forEach { nodes ->
            forEachObject(nodes) node@{ node ->
                if (!isMgmcSubGraphNode(node)) return@node
                val sourceSubGraphId = input(node, "sub_state_id")
                val displayName = input(node, "display_name")
                val selectedRef = input(node, "subgraph_ref")
                if (!BlueprintSubGraphNameRules.isSafeId(sourceSubGraphId) || !BlueprintSubGraphNameRules.isDisplayName(displayName)) return@node
                // A caller without a stored ref is looked up under the ref generated from its own
                // id.
                val sourceRef = selectedRef.ifBlank {
                    StateTreeStorageService.generatedSubGraphRef(treeId, ownerType(ownerKind), ownerId, sourceSubGraphId).toString()
                }
                val sourceJson = sourceJsonByRef[sourceRef]
                if (sourceJson == null) {
                    missingSourceRefs += sourceRef
                    return@node
                }

                // Blank values read from the child fall back to the caller's own. Example: a
                // caller with id guard_1 whose child metadata says guard_2 is rebound to guard_2,
                // with the ref generated for guard_2.
                val childSubGraphId = StateTreeBlueprintEventExtractor.extractSubGraphId(sourceJson).ifBlank { sourceSubGraphId }
                val childDisplayName = StateTreeBlueprintEventExtractor.extractSubGraphDisplayName(sourceJson).ifBlank { displayName }
                val expectedRef = StateTreeStorageService.generatedSubGraphRef(treeId, ownerType(ownerKind), ownerId, childSubGraphId).toString()
                // nextShell is the child text with its metadata set to the values the caller is
                // about to carry.
                val nextShell = updateSubGraphMetadata(sourceJson, expectedRef, ownerKind.name, ownerId, childSubGraphId, childDisplayName)
                // This compares against the inputs before they are overwritten below. The
                // assignments run either way; only shellChanged decides whether the parent is
                // serialized again.
                var shellChanged = input(node, "sub_state_id") != childSubGraphId ||
                        input(node, "display_name") != childDisplayName ||
                        input(node, "subgraph_ref") != expectedRef
                setInput(node, "sub_state_id", childSubGraphId)
                setInput(node, "display_name", childDisplayName)
                setInput(node, "subgraph_ref", expectedRef)
                // The same values, plus the title and subgraph fields, are mirrored into the ui
                // node that has this node's id.
                updateUiSubGraphNode(root, nodeId(node), childSubGraphId, childDisplayName, expectedRef)
                // putIfAbsent keeps the first write for a source ref. A later caller of the same
                // source that produces a different child text marks the parent changed but does
                // not replace that write.
                val previous = childWrites.putIfAbsent(sourceRef, SubGraphBlueprintWrite(expectedRef, nextShell))
                if (previous?.json != null && previous.json != nextShell) {
                    shellChanged = true
                }
                // If the display name taken from the child differs from the caller's old one, a
                // rename is recorded under the source ref; the last caller for that ref wins.
                if (childDisplayName != displayName) {
                    childRenames[sourceRef] = SubGraphBlueprintRename(sourceRef, expectedRef, nextShell)
                }
                if (shellChanged) parentChanged = true
            }
        }
        // Missing sources return the original text, discarding the edits already made to the
        // parsed root.
        if (missingSourceRefs.isNotEmpty()) {
            return ParentForkResult(parentJson = parentJson, missingSourceRefs = missingSourceRefs.toList())
        }
        // Every found source adds a write, so changed is true whenever at least one valid caller
        // with a source exists, even if no value differed.
        return ParentForkResult(
            parentJson = if (parentChanged) gson.toJson(root) else parentJson,
            childWrites = childWrites.values.toList(),
            childRenames = childRenames.values.toList(),
            changed = parentChanged || childWrites.isNotEmpty() || childRenames.isNotEmpty(),
        )
    }

    // region Rename

    /**
     * 重命名时同时更新：
     * 1. 父图中指向当前子图的引用节点；
     * 2. 子图文本中的标题、稳定 ID 和 ref。
     */
    @JvmStatic
    fun renameSubGraph(
        parentJson: String,
        childJson: String,
        treeIdText: String,
        ownerKindText: String,
        ownerIdText: String,
        oldSubGraphIdText: String,
        oldRefText: String,
        newSubGraphIdText: String,
        newDisplayNameText: String,
        targetNodeIdText: String = ""
    ): RenameResult {
        // The new id is trimmed, and a blank display name falls back to it. generatedSubGraphRef
        // returns a blank string for an invalid tree, owner kind, owner id or new id, and that
        // becomes the first error.
        val normalizedSubGraphId = newSubGraphIdText.trim()
        val normalizedDisplayName = newDisplayNameText.trim().ifBlank { normalizedSubGraphId }
        val newRef = generatedSubGraphRef(treeIdText, ownerKindText, ownerIdText, normalizedSubGraphId)
        if (newRef.isBlank()) {
            return RenameResult.error("子图 ID 只能使用小写字母、数字、下划线或横线")
        }
        // A blank child document cannot be renamed. A non-blank but unparseable one comes back
        // unchanged from updateSubGraphMetadata further down.
        if (childJson.isBlank()) {
            return RenameResult.error("当前子图内容为空")
        }
        // Refused when another caller in the same parent already uses the new id or the new ref.
        // The caller being renamed is recognised by its old ref, or by its old id when the old ref
        // is blank.
        if (hasSubGraphIdOrRefConflict(parentJson, oldSubGraphIdText, oldRefText, normalizedSubGraphId, newRef)) {
            return RenameResult.error("子图 ID 已被同一蓝图使用")
        }
        // The owner kind is parsed again because the enum value is needed for the metadata; an
        // invalid kind would already have made newRef blank.
        val ownerKind = ownerKindText.trim().uppercase(Locale.ROOT).let {
            runCatching { StateTreeEditorElementKind.valueOf(it) }.getOrNull()
        } ?: return RenameResult.error("子图归属无效")

        // The parent is updated first. If no caller matches the target node id or the old ref or
        // id, an error is returned before the child is touched, so the result never carries a
        // renamed child next to an unrenamed parent.
        val updated = updateSubGraphNodeResult(
            parentJson = parentJson,
            oldSubGraphId = oldSubGraphIdText,
            oldSubGraphRef = oldRefText,
            newSubGraphId = normalizedSubGraphId,
            newDisplayName = normalizedDisplayName,
            newSubGraphRef = newRef,
            targetNodeIdText = targetNodeIdText
        )
        if (!updated.matched) {
            return RenameResult.error("无法同步父图中的子图节点")
        }

        // The child metadata gets title, ref, owner kind, owner and id; the graph content is kept.
        val updatedChildJson = updateSubGraphMetadata(
            subGraphJson = childJson,
            ref = newRef,
            ownerKindText = ownerKind.name,
            ownerId = ownerIdText.trim(),
            subGraphId = normalizedSubGraphId,
            displayName = normalizedDisplayName
        )
        // oldRef is returned trimmed, so the caller can move the stored child from oldRef to
        // newRef.
        return RenameResult(
            true,
            "已更新子图：${normalizedDisplayName}",
            updated.parentJson,
            updatedChildJson,
            oldRefText.trim(),
            newRef,
            normalizedSubGraphId,
            normalizedDisplayName
        )
    }

    /**
     * Overwrites the five metadata fields of a child document, creating the metadata object if it
     * is absent, and returns the serialized text. Unparseable input is returned as it is. An
     * unknown owner kind leaves any existing owner-kind field in place while the other fields are
     * still written.
     */
    @JvmStatic
    fun updateSubGraphMetadata(
        subGraphJson: String,
        ref: String,
        ownerKindText: String,
        ownerId: String,
        subGraphId: String,
        displayName: String
    ): String {
        val root = parseRoot(subGraphJson) ?: return subGraphJson
        val ownerKind = ownerKindText.trim().uppercase(Locale.ROOT).let {
            runCatching { StateTreeEditorElementKind.valueOf(it) }.getOrNull()
        }
        val metadata = root.jsonObject("metadata") ?: JsonObject().also { root.add("metadata", it) }
        // The title falls back to the id when the display name is blank, the same rule used by
        // subGraphMetadataMatches and buildChildJson.
        metadata.addProperty("title", displayName.ifBlank { subGraphId })
        metadata.addProperty("state_tree_ref", ref)
        ownerKind?.let { metadata.addProperty("state_tree_subgraph_owner_kind", it.name) }
        metadata.addProperty("state_tree_subgraph_owner", ownerId)
        metadata.addProperty("state_tree_subgraph_id", subGraphId)
        return gson.toJson(root)
    }

    /**
     * Checks whether a child document's metadata already holds exactly the values
     * updateSubGraphMetadata would write. A missing field reads as an empty string; unparseable
     * text or missing metadata counts as no match.
     */
    private fun subGraphMetadataMatches(
        subGraphJson: String,
        ref: String,
        ownerKind: StateTreeEditorElementKind,
        ownerId: String,
        subGraphId: String,
        displayName: String
    ): Boolean {
        val metadata = (parseRoot(subGraphJson) ?: return false).jsonObject("metadata") ?: return false
        return (metadata.stringMember("title") ?: "") == displayName.ifBlank { subGraphId } &&
            (metadata.stringMember("state_tree_ref") ?: "") == ref &&
            (metadata.stringMember("state_tree_subgraph_owner_kind") ?: "") == ownerKind.name &&
            (metadata.stringMember("state_tree_subgraph_owner") ?: "") == ownerId &&
            (metadata.stringMember("state_tree_subgraph_id") ?: "") == subGraphId
    }

    // endregion

    /**
     * 判断重命名目标 ID 或目标 ref 是否已被同一父图内其他子图节点占用；
     * 旧引用命中自身不算冲突，空白目标值不构成冲突。只读取父图文本。
     */
    @JvmStatic
    fun hasSubGraphIdOrRefConflict(
        parentJson: String,
        oldSubGraphIdText: String,
        oldRefText: String,
        newSubGraphIdText: String,
        newRefText: String
    ): Boolean {
        val oldId = oldSubGraphIdText.trim()
        val oldRef = oldRefText.trim()
        val newId = newSubGraphIdText.trim()
        val newRef = newRefText.trim()
        if (newId.isBlank() && newRef.isBlank()) return false
        // Example: given links A (id a, ref r1) and B (id b, ref r2), renaming A with old ref r1
        // to id b conflicts through B, while renaming it to id a matches only A itself and is
        // allowed. All comparisons are exact on trimmed strings.
        return StateTreeBlueprintEventExtractor.extractSubGraphLinks(parentJson).any { link ->
            val currentId = link.subGraphId.trim()
            val currentRef = link.ref.trim()
            // With an old ref, the current node is identified by ref alone; the old id is used
            // only when the old ref is blank.
            val isCurrentNode = oldRef.isNotBlank() && currentRef == oldRef ||
                    oldRef.isBlank() && oldId.isNotBlank() && currentId == oldId
            val isTargetUsed = newId.isNotBlank() && currentId == newId ||
                    newRef.isNotBlank() && currentRef == newRef
            isTargetUsed && !isCurrentNode
        }
    }

    // region Internals

    /**
     * 由树 ID、归属类型、归属 ID 和子图 ID 生成子图 ref；任一输入无效时返回空串。
     */
    @JvmStatic
    fun generatedSubGraphRef(
        treeIdText: String,
        ownerKindText: String,
        ownerIdText: String,
        subGraphIdText: String
    ): String {
        // Owner id and subgraph id are checked together by BlueprintSubGraphReferenceRules before
        // the storage service is asked for the ref.
        val treeId = ResourceLocation.tryParse(treeIdText.trim()) ?: return ""
        val ownerKind = ownerKindText.trim().uppercase(Locale.ROOT).let {
            runCatching { StateTreeEditorElementKind.valueOf(it) }.getOrNull()
        } ?: return ""
        val safeOwnerId = ownerIdText.trim()
        val safeSubGraphId = subGraphIdText.trim()
        if (!BlueprintSubGraphReferenceRules.hasSafeOwnerAndId(safeOwnerId, safeSubGraphId)) return ""
        return StateTreeStorageService.generatedSubGraphRef(
            treeId,
            ownerType(ownerKind),
            safeOwnerId,
            safeSubGraphId
        ).toString()
    }

    /**
     * Writes title, subgraph_id and subgraph_ref as plain fields, and the three inputs under
     * inputValues, on every ui node whose id equals nodeId. It returns whether any node matched.
     * The values are always written, so true means a match, not necessarily a difference.
     */
    private fun updateUiSubGraphNode(
        root: JsonObject,
        nodeId: String,
        subGraphId: String,
        displayName: String,
        subGraphRef: String
    ): Boolean {
        var changed = false
        root.jsonObject("ui")?.let { ui ->
            ui.jsonArray("nodes")?.forEachObject { node ->
                if (node.stringMember("id") != nodeId) return@forEachObject
                node.addProperty("title", displayName)
                node.addProperty("subgraph_id", subGraphId)
                node.addProperty("subgraph_ref", subGraphRef)
                node.setInputValue("sub_state_id", subGraphId)
                node.setInputValue("display_name", displayName)
                node.setInputValue("subgraph_ref", subGraphRef)
                changed = true
            }
        }
        return changed
    }

    /**
     * True when any of the accepted id or ref input names holds a non-blank value.
     */
    private fun JsonObject.hasSubGraphBinding(): Boolean =
        stringInput("sub_state_id", "subgraph_id", "sub_graph_id").isNotBlank() ||
                stringInput("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref").isNotBlank()

    // endregion

    private const val SUBGRAPH_ENTRY_ID = "subgraph_entry"

    /**
     * These are the fixed ids of the entry and exit nodes in a generated child. entryExecutionNode
     * and exitExecutionNode write the same literal strings, so the constants and the literals must
     * change together.
     */
    private const val SUBGRAPH_EXIT_ID = "subgraph_exit"

    /**
     * Type ids for the child's entry and exit ui cards; they equal the execution types declared
     * further down.
     */
    private const val SUBGRAPH_ENTRY_TYPE = "dbe_npc:on_state_tree_subgraph"

    private const val SUBGRAPH_EXIT_TYPE = "dbe_npc:state_tree_subgraph_exit"

    /**
     * Classifies every output edge of every execution node by which ends are selected. Both ends
     * selected is internal, only the target selected is external incoming, and only the source
     * selected is external outgoing; edges with neither end selected are ignored. Entry targets
     * are selected nodes with no selected predecessor, and exit sources are selected nodes with no
     * selected successor. Example: for X→A→B→C→Y with A, B and C selected, the entry is {A}, the
     * exit is {C}, incoming is X→A and outgoing is C→Y.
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
                        // A target without a socket is treated as pointing at the exec socket.
                        val toSocket = (target.stringMember("socket") ?: "").ifBlank { "exec" }
                        val edge = Edge(fromId, fromPort, toId, toSocket)
                        val fromSelected = fromId in selectedIds
                        val toSelected = toId in selectedIds
                        // Internal edges also go into incoming and outgoing so that the entry and
                        // exit searches below can see them.
                        if (fromSelected && toSelected) {
                            internal.add(edge)
                            incoming.add(edge)
                            outgoing.add(edge)
                        } else if (!fromSelected && toSelected) {
                            // Only exec edges may cross the subgraph boundary
                            if (!edge.isExec()) return null
                            externalIncoming.add(edge)
                            incoming.add(edge)
                        } else if (fromSelected && !toSelected) {
                            if (!edge.isExec()) return null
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
            // Two unconnected selected nodes are each both an entry and an exit, which gives two
            // entries and is rejected by wrapSelection. The fallback to boundary edges applies
            // only when every selected node has a selected successor, as in a cycle.
            val exitSources = selectedIds.filter { id ->
                outgoing.none { it.fromNode == id && it.toNode in selectedIds }
            }.ifEmpty { externalOutgoing.map { it.fromNode }.distinct() }.toSet()
            return EdgePlan(internal, externalIncoming, externalOutgoing, entryTargets, exitSources)
        }

    /**
     * Builds the parent from a deep copy of the root. Unselected execution nodes are copied, with
     * their edges into the selection redirected to the caller node, and the caller node is
     * appended with exec outputs to the former external targets. In ui, the selected nodes and
     * every connection touching them are removed, the caller's card is placed over the vacated
     * area, and exec connections are recreated from the edge plan.
     */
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
            val parent = root.deepCopy()
            val execution = JsonArray()
            for (node in executionById.values) {
                if (node.stringMember("id") !in selectedExecutionIds) {
                    // Every output target that points into the selection is rewritten, whatever
                    // port it used, because the caller has a single exec input.
                    execution.add(rewriteExternalIncoming(node, selectedExecutionIds, subGraphNodeId))
                }
            }
            execution.add(subGraphExecutionNode(subGraphNodeId, subGraphId, subGraphRef, displayName, edgePlan.externalOutgoing))
            parent.add("execution", execution)

            val ui = parent.jsonObject("ui") ?: JsonObject().also { parent.add("ui", it) }
            // The bounds are taken from the original ui nodes before the selected ones are
            // filtered out.
            val bounds = uiNodes.boundsFor(selectedUiIds)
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
                // Connections with either end selected are dropped here, and only exec edges are
                // added back below. This is why data links crossing the selection were refused
                // earlier.
                if (!fromSelected && !toSelected) {
                    connections.add(connection.deepCopy())
                }
            }
            // Boundary UI connections are rebuilt from the execution edges, so the ui and
            // execution views agree after the wrap. Each external incoming edge keeps its source
            // port.
            edgePlan.externalIncoming.forEach { edge ->
                connections.add(uiConnection(edge.fromNode, edge.fromPort, subGraphNodeId, "exec"))
            }
            edgePlan.externalOutgoing.forEach { edge ->
                connections.add(uiConnection(subGraphNodeId, "exec", edge.toNode, edge.toSocket))
            }
            ui.add("connections", connections)
            return parent
        }

    /**
     * Builds the child from scratch. format_version is copied from the parent, or 5 when it is
     * absent or not a number; _version is 0. It then adds the owner metadata and an entry node
     * wired to the entry targets. Next come deep copies of the selected execution nodes with their
     * outside outputs removed. Last is an exit node that each exit source's exec output now
     * reaches. In the UI, the entry sits on the left, the selection is shifted to start at (80,
     * 80), and the exit sits to the right.
     */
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
            execution.add(entryExecutionNode(edgePlan.entryTargets))
            selectedExecutionIds.forEach { id ->
                val node = executionById[id]?.deepCopy() ?: return@forEach
                // Outputs to nodes outside the selection are dropped because those targets do not
                // exist in the child; the parent's caller node carries them instead.
                keepOnlyInternalOutputs(node, selectedExecutionIds)
                // Exit sources gain an exec link to the exit node, appended to any internal exec
                // targets they already had.
                if (id in edgePlan.exitSources) {
                    node.ensureOutputArray("exec").add(JsonObject().apply {
                        addProperty("nodeId", SUBGRAPH_EXIT_ID)
                        addProperty("socket", "exec")
                    })
                }
                execution.add(node)
            }
            execution.add(exitExecutionNode())
            child.add("execution", execution)

            val ui = JsonObject()
            // The bounds use execution ids only, so UI-only selected nodes do not affect the
            // layout.
            val bounds = uiNodes.boundsFor(selectedExecutionIds)
            val nodes = JsonArray()
            // The entry sits at x 40, vertically at the middle of the selection. The height is
            // truncated to an integer, clamped to at least 80 and halved with integer division; a
            // height of 180 gives y = 80 + 90 = 170.
            val entryY = 80 + bounds.height.toInt().coerceAtLeast(80) / 2
            nodes.add(uiNode(SUBGRAPH_ENTRY_ID, SUBGRAPH_ENTRY_TYPE, 40, entryY))
            uiNodes.forEachObject { node ->
                val id = node.stringMember("id") ?: return@forEachObject
                if (id !in selectedExecutionIds) return@forEachObject
                val copy = node.deepCopy()
                // Nodes are shifted so the selection's top-left lands at (80, 80). For example,
                // with bounds.minX = 300, x = 350 becomes 130. Coordinates are truncated to
                // integers.
                copy.addProperty("x", (80f + copy.floatMember("x") - bounds.minX).toInt())
                copy.addProperty("y", (80f + copy.floatMember("y") - bounds.minY).toInt())
                nodes.add(copy)
            }
            // The exit sits right of the shifted selection at the same height as the entry; a
            // width of 360 places it at x 840.
            nodes.add(uiNode(SUBGRAPH_EXIT_ID, SUBGRAPH_EXIT_TYPE, (bounds.width + 480).toInt(), entryY))
            ui.add("nodes", nodes)

            val connections = JsonArray()
            // Only ui connections between two selected execution nodes are kept. UI-only selected
            // nodes are not copied into the child, so their connections are left out too.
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
     * Returns a deep copy, so the root's node objects stay untouched for the other builder. Output
     * entries that are not arrays, and targets without a string nodeId, are kept as they are.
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
     * Mutates the node it is given, which callers pass as a deep copy. Each array output is
     * replaced by a new array holding only the targets inside the selection, leaving an empty
     * array when none remain. The entries are copied to a list first because outputs.add replaces
     * entries during the loop.
     */
    private fun keepOnlyInternalOutputs(node: JsonObject, selectedIds: Set<String>) {
            val outputs = node.jsonObject("outputs") ?: return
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

    /**
     * Type and socket names written into generated caller, entry and exit nodes. The entry and
     * exit types hold the same strings as the SUBGRAPH type constants above.
     */
    private const val state_tree_subgraph_type: String = "dbe_npc:state_tree_subgraph"

    private const val state_tree_subgraph_entry_type: String = "dbe_npc:on_state_tree_subgraph"

    private const val state_tree_subgraph_exit_type: String = "dbe_npc:state_tree_subgraph_exit"

    /**
     * Input socket names for the three binding values; the update and fork paths read them back
     * under the same names through stringInput.
     */
    private const val state_tree_subgraph_id_socket: String = "sub_state_id"

    private const val state_tree_subgraph_name_socket: String = "display_name"

    private const val state_tree_subgraph_ref_socket: String = "subgraph_ref"

    private const val state_tree_subgraph_exec_socket: String = "exec"

    /**
     * Builds the execution caller node. The three binding inputs use the value-object form with
     * type and value, and one exec output lists every external outgoing target with its original
     * socket. With no outgoing edge, the exec array is empty.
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
     * Builds the child entry node, with an exec output to each entry target; wrapSelection reaches
     * here only with exactly one target.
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
     * Builds the child exit node; its exec output is an empty array.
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

    private fun subGraphUiNode(
        nodeId: String,
        subGraphId: String,
        subGraphRef: String,
        displayName: String,
        bounds: Bounds,
    ): JsonObject {
        // Centre the node card on the middle of the replaced region.
        val x: Int = (bounds.minX + bounds.width / 2f - 80f).toInt()
        // Example: bounds (300, 100, 360, 180) give x = 300 + 180 − 80 = 400 and y = 100 + 90 − 28
        // = 162. Both values are truncated to integers.
        val y: Int = (bounds.minY + bounds.height / 2f - 28f).toInt()
        // UI cards keep the bindings as plain strings under inputValues, unlike the value objects
        // used in the execution node.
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

    /**
     * Minimal ui card shared by the caller, entry and exit nodes; inputValues is an empty object
     * when no inputs are given.
     */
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

    /**
     * Written with fromNode, fromSocket, toNode and toSocket. When reading, connectionFromNode and
     * connectionToNode also accept from and to.
     */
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
     * Always appends a suffix, starting at _1, to the owner id as cleaned by safeSegment. If that
     * base is b and b_1 and b_2 are already bound, the result is b_3. Only ids found in this
     * blueprint are considered.
     */
    private fun nextSubGraphId(root: JsonObject, ownerId: String): String {
        val base: String = BlueprintSubGraphNameRules.safeSegment(ownerId, "subgraph")
        val used: Set<String> = StateTreeBlueprintEventExtractor.extractSubGraphIds(gson.toJson(root)).toSet()
        var index: Int = 1
        while ("${base}_$index" in used) {
            index += 1
        }
        return "${base}_$index"
    }

    /**
     * The base is the owner's display name unless it is blank or equals the fixed default name in
     * the check below. Otherwise it is the trimmed owner id, or else a fixed fallback. It then
     * appends _1, _2 and so on past display names already used by callers here; an owner named
     * Patrol with Patrol_1 taken gives Patrol_2.
     */
    private fun nextSubGraphDisplayName(root: JsonObject, ownerDisplayName: String, ownerId: String): String {
        val fallback: String = ownerId.trim().ifBlank { "子图" }
        val trimmedDisplayName: String = ownerDisplayName.trim()
        val base: String = if (trimmedDisplayName.isNotBlank() && trimmedDisplayName != "蓝图") {
            trimmedDisplayName
        } else {
            fallback
        }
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
     * Unlike nextSubGraphId, the cleaned base is used as it is when free, and suffixes start at
     * _2. A base n with n and n_2 taken gives n_3.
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
     * Same numbering as uniqueNodeId, applied to subgraph ids. The fork loop adds each result to
     * used, so later picks in the same pass skip it.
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

    /**
     * Display names are only trimmed, not cleaned, and a blank base falls back to a fixed name.
     * Patrol_copy already taken gives Patrol_copy_2.
     */
    private fun nextUniqueDisplayName(base: String, used: Set<String>): String {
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

    /**
     * The when is exhaustive over the editor kinds, so adding a kind to StateTreeEditorElementKind
     * stops this from compiling until the new kind is mapped.
     */
    private fun ownerType(kind: StateTreeEditorElementKind): BlueprintSubGraphOwnerType {
        return when (kind) {
            StateTreeEditorElementKind.STATE -> BlueprintSubGraphOwnerType.STATE
            StateTreeEditorElementKind.TRANSITION -> BlueprintSubGraphOwnerType.TRANSITION
        }
    }

    /**
     * Any parse error, or a top level that is not an object, becomes null; callers turn that into
     * an error or an unchanged return.
     */
    private fun parseRoot(raw: String): JsonObject? {
        return runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
    }

    private fun JsonObject.isBlockedNodeType(key: String = "type"): Boolean {
        return localId(stringMember(key).orEmpty()) in blockedLocalTypes
    }

    /**
     * Execution callers are recognised by their type field. Ui cards go through
     * isStateTreeSubGraphNode with defId instead.
     */
    private fun isMgmcSubGraphNode(node: JsonObject): Boolean = node.isStateTreeSubGraphNode()

    private fun input(node: JsonObject, name: String): String = node.stringInput(name)

    private fun nodeId(node: JsonObject): String = node.stringMember("id")?.trim().orEmpty()

    /**
     * The explicit JVM name keeps this wrapper apart from the JsonObject extension that has the
     * same name and parameters; the wrappers below use the same approach.
     */
    @JvmName("setInputOf")
    private fun setInput(node: JsonObject, name: String, value: String) = node.setInput(name, value)

    @JvmName("jsonArrayOf")
    private fun jsonArray(root: JsonObject, name: String): JsonArray? = root.jsonArray(name)

    @JvmName("blueprintNodeArraysOf")
    private fun blueprintNodeArrays(root: JsonObject): List<JsonArray> = root.blueprintNodeArrays()

    @JvmName("forEachObjectOf")
    private fun forEachObject(array: JsonArray, action: (JsonObject) -> Unit) = array.forEachObject(action)

    /**
     * Matches the local part only, so any namespace prefix is accepted. key selects type for
     * execution nodes and defId for ui cards.
     */
    private fun JsonObject.isStateTreeSubGraphNode(key: String = "type"): Boolean {
        return localId(stringMember(key).orEmpty()) == "state_tree_subgraph"
    }

    /**
     * Returns the text after the first colon, or the whole string when there is none.
     * dbe_npc:state_tree_subgraph gives state_tree_subgraph, and a:b:c gives b:c.
     */
    private fun localId(raw: String): String {
        return raw.substringAfter(':', raw).trim()
    }

    /**
     * Tries each name in order and returns the first non-blank value, trimmed. For each name it
     * checks the value object under inputs before inputValues. If nothing is found, the result is
     * an empty string.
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
        // Blank values count as absent, so the next form or name is tried.
        return value.stringMember("value")?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * inputValues entries may be plain primitives or objects with a value field; numbers and
     * booleans are read through asString.
     */
    private fun JsonObject.inputValue(name: String): String? {
        val inputValues: JsonObject = jsonObject("inputValues") ?: return null
        val value: com.google.gson.JsonElement? = inputValues[name]
        return when {
            value == null -> null
            value.isJsonPrimitive -> value.asString.trim().takeIf { it.isNotBlank() }
            value.isJsonObject -> value.asJsonObject.stringMember("value")?.trim()?.takeIf { it.isNotBlank() }
            else -> null
        }
    }

    /**
     * Replaces the input with a fresh value object, dropping any other fields the old one had.
     */
    private fun JsonObject.setInput(name: String, value: String) {
        val inputs: JsonObject = jsonObject("inputs") ?: JsonObject().also { fresh: JsonObject -> add("inputs", fresh) }
        inputs.addValueInput(name, value)
    }

    private fun JsonObject.setInputValue(name: String, value: String) {
        val inputValues: JsonObject = jsonObject("inputValues") ?: JsonObject().also { fresh: JsonObject -> add("inputValues", fresh) }
        inputValues.addProperty(name, value)
    }

    /**
     * Writes only when the trimmed current value differs, and reports whether it wrote. A current
     * value in another shape reads as empty and gets replaced.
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

    /**
     * Same as ensureInput but for inputValues entries. A current value that is not a string,
     * including a value object, reads as empty and is overwritten.
     */
    private fun JsonObject.ensureInputValue(name: String, value: String): Boolean {
        val inputValues: JsonObject = jsonObject("inputValues") ?: JsonObject().also { fresh: JsonObject -> add("inputValues", fresh) }
        val current: String = inputValues.stringMember(name)?.trim().orEmpty()
        if (current == value) {
            return false
        }
        inputValues.addProperty(name, value)
        return true
    }

    /**
     * Returns the live output array, so appended targets land in the node. A missing outputs
     * object is created, and a non-array entry under name is replaced by an empty array.
     */
    private fun JsonObject.ensureOutputArray(name: String): JsonArray {
        val outputs = jsonObject("outputs") ?: JsonObject().also { add("outputs", it) }
        val element = outputs.get(name)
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

    /**
     * Only JSON string primitives count; numbers, booleans, JSON null and objects all give null.
     */
    private fun JsonObject.stringMember(name: String): String? {
        val element = get(name) ?: return null
        return element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
    }

    /**
     * asInt truncates fractional numbers, so 5.9 reads as 5.
     */
    private fun JsonObject.intMember(name: String): Int? {
        val element = get(name) ?: return null
        return element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
    }

    /**
     * Missing or non-numeric coordinates read as 0, which pulls such nodes toward the origin in
     * bounds and layout.
     */
    private fun JsonObject.floatMember(name: String): Float {
        val element = get(name) ?: return 0.0f
        return element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat ?: 0.0f
    }

    private fun JsonObject.jsonObject(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.jsonArray(name: String): JsonArray? = get(name)?.takeIf { it.isJsonArray }?.asJsonArray

    /**
     * Returns the execution and nodes arrays, whichever exist, in that order; when both exist,
     * callers scan both.
     */
    private fun JsonObject.blueprintNodeArrays(): List<JsonArray> = listOfNotNull(jsonArray("execution"), jsonArray("nodes"))

    /**
     * Non-objects and objects without a string id are skipped. With duplicate ids, the later node
     * replaces the earlier one in the map but keeps the first one's position.
     */
    private fun JsonArray.objectsById(): Map<String, JsonObject> = asSequence()
        .mapNotNull { it.takeIf { item -> item.isJsonObject }?.asJsonObject }
        .mapNotNull { item -> item.stringMember("id")?.let { it to item } }
        .toMap(linkedMapOf())

    /**
     * Elements that are not objects are skipped without notice.
     */
    private fun JsonArray.forEachObject(action: (JsonObject) -> Unit) {
        forEach { element -> if (element.isJsonObject) action(element.asJsonObject) }
    }

    /**
     * Accepts fromNode or from; the empty string means neither is present.
     */
    private fun JsonObject.connectionFromNode(): String = stringMember("fromNode") ?: stringMember("from").orEmpty()

    private fun JsonObject.connectionToNode(): String = stringMember("toNode") ?: stringMember("to").orEmpty()

    /**
     * Each node counts as a 160 by 80 box at its x and y, and the width and height are clamped to
     * at least one box. Example: nodes at (300, 100) and (500, 200) give a minimum of (300, 100),
     * a width of 660 − 300 = 360 and a height of 280 − 100 = 180. With no matching node, a fixed
     * default box is returned instead of infinities.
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
            Bounds(minX, minY, (maxX - minX).coerceAtLeast(160.0f), (maxY - minY).coerceAtLeast(80.0f))
        } else {
            Bounds(260.0f, 180.0f, 160.0f, 80.0f)
        }
    }

    /**
     * Connections whose category is execution are exempt. Any other connection with exactly one
     * end in the selection makes this true, including one that has no category at all. After the
     * first hit, later connections are skipped.
     */
    private fun JsonArray.hasExternalNonExecConnection(selectedIds: Set<String>): Boolean {
        var invalid = false
        forEachObject { connection ->
            if (invalid) return@forEachObject
            if (connection.stringMember("category") == "execution") return@forEachObject
            val fromNode = connection.connectionFromNode()
            val toNode = connection.connectionToNode()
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
        // Applies to execution nodes only, recognised by their type field. The current id is read
        // from sub_state_id, and the ref from any of the three accepted names.
        if (!node.isStateTreeSubGraphNode()) return
        val currentId = node.stringInput("sub_state_id")
        val currentRef = node.stringInput("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref")
        // A blank old ref or old id never matches, so a call with every selector blank changes
        // nothing.
        val matches = if (targetNodeId.isNotBlank()) {
            node.stringMember("id") == targetNodeId
        } else {
            (oldSubGraphRef.isNotBlank() && currentRef == oldSubGraphRef) ||
                (oldSubGraphId.isNotBlank() && currentId == oldSubGraphId)
        }
        if (matches) {
            matched.element = true
            // Writes the value-object form; a blank new display name falls back to the new id.
            node.setInput("sub_state_id", newSubGraphId)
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
        // Ui cards are recognised by defId and written as plain strings under inputValues.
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

    /**
     * The new ref is written under subgraph_ref. If the old ref was read from one of the alternate
     * names, that entry stays where it was.
     */
    private fun rewriteSubGraphRef(refRewrites: Map<String, String>, changed: Ref.BooleanRef, node: JsonObject) {
        if (!node.isStateTreeSubGraphNode()) return
        val currentRef = node.stringInput("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref")
        val newRef = refRewrites[currentRef] ?: return
        node.setInput("subgraph_ref", newRef)
        changed.element = true
    }

    /**
     * Ui counterpart of rewriteSubGraphRef, writing into inputValues.
     */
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
        // Requires a non-blank id outside the pre-existing set and at least one binding input; the
        // target argument is not consulted.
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
        // Reads the id and the ref from any of the accepted input names. When the id input is
        // blank, the id is taken from the ref, if the storage service resolves it as a generated
        // ref for this tree.
        if (!node.isStateTreeSubGraphNode()) return
        val currentRef = node.stringInput("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref").trim()
        val currentId = node.stringInput("sub_state_id", "subgraph_id", "sub_graph_id").trim()
        val refIdentity = ResourceLocation.tryParse(currentRef)?.let {
            StateTreeStorageService.generatedSubGraphReferenceFromRef(it, treeId)
        }
        val sourceSubGraphId = currentId.ifBlank { refIdentity?.subGraphId ?: "" }
        if (!BlueprintSubGraphNameRules.isSafeId(sourceSubGraphId)) return
        val expectedRef = StateTreeStorageService.generatedSubGraphRef(
            treeId, ownerType(ownerKind), ownerId, sourceSubGraphId
        ).toString()
        val sourceRef = currentRef.ifBlank { expectedRef }
        // The display name falls back to a title input and then to the id.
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
        // Here the predicate runs before the missing-source check, so only callers it selects can
        // be reported missing.
        if (!shouldFork(node, target)) return
        // isNullOrBlank also treats an empty child text as missing.
        if (sourceJsonByRef[sourceRef].isNullOrBlank() && sourceJsonByRef[expectedRef].isNullOrBlank()) {
            missingSourceRefs.add(sourceRef.ifBlank { expectedRef })
            return
        }
        targets.add(target)
    }

    /**
     * Result of normalizeSubGraphBindings. parentJson is the input text when nothing changed, and
     * subGraphRefs lists the generated ref of every valid caller.
     */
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
        /**
         * Also accepts alternate id and title inputs, rewrites the id and display name along with
         * the ref, and mirrors all three into the ui card.
         */
        if (!node.isStateTreeSubGraphNode()) return
        val subGraphId = node.stringInput("sub_state_id", "subgraph_id", "sub_graph_id")
        if (!BlueprintSubGraphNameRules.isSafeId(subGraphId)) return
        /**
         * A blank display name falls back to the id.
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
         * ensureInput is evaluated first, so it runs even when changed is already true; putting
         * changed.element first would short-circuit and skip the write. The same ordering is used
         * in every such line below.
         */
        changed.element = node.ensureInput("sub_state_id", subGraphId) || changed.element
        changed.element = node.ensureInput("display_name", displayName) || changed.element
        changed.element = node.ensureInput("subgraph_ref", subGraphRef) || changed.element
        node.stringMember("id")?.let { nodeId ->
            changed.element = updateUiSubGraphNode(
                root = root,
                nodeId = nodeId,
                subGraphId = subGraphId,
                displayName = displayName,
                subGraphRef = subGraphRef,
            ) || changed.element
        }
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
        // Per-node synchronization in which the caller's own id and display name win, and the
        // child metadata is brought in line with them.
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
        val sourceJson = sourceJsonByRef[sourceRef] ?: sourceJsonByRef[expectedRef]
        // The child needs work when the caller's ref differs from the generated one, or when its
        // metadata does not already match. With no source text and a matching ref, nothing is
        // needed.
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
            // If work is needed but no child text was found, the ref is reported missing and the
            // caller is left unchanged.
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
            // A stored ref that differs from the generated one means the child must move, so it is
            // recorded as a rename from the old ref; otherwise it is an in-place write. Both maps
            // are keyed by the new ref.
            if (currentRef.isNotBlank() && currentRef != expectedRef) {
                childRenames[expectedRef] = SubGraphBlueprintRename(currentRef, expectedRef, updatedJson)
            } else {
                childWrites[expectedRef] = SubGraphBlueprintWrite(expectedRef, updatedJson)
            }
        }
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
        // The id must match and the node must be a subgraph ui card. Each value is written only if
        // it differs, and changed accumulates across calls.
        if (node.stringMember("id") != nodeId) return
        if (!node.isStateTreeSubGraphNode("defId")) return
        changed.element = node.ensureInputValue("sub_state_id", subGraphId) || changed.element
        changed.element = node.ensureInputValue("display_name", displayName) || changed.element
        changed.element = node.ensureInputValue("subgraph_ref", subGraphRef) || changed.element
    }

    /**
     * Deep-copies an unselected node into nodes; selected nodes are skipped.
     */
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
        // Drops any connection that touches the selection, accepting either way of naming the
        // endpoints.
        val fromSelected = connection.connectionFromNode() in selectedUiIds
        val toSelected = connection.connectionToNode() in selectedUiIds
        if (fromSelected || toSelected) return
        connections.add(connection.deepCopy())
    }

    private fun copySelectedNodeShifted(
        selectedExecIds: Set<String>,
        selectedBounds: Bounds,
        nodes: JsonArray,
        node: JsonObject,
    ) {
        // Example: with minX 300, a node at x 350 moves to 350 − 300 + 220 = 270, and y is shifted
        // so the top edge sits at 80.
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
        // Keeps only connections whose two ends are both selected.
        val fromSelected = connection.connectionFromNode() in selectedExecIds
        val toSelected = connection.connectionToNode() in selectedExecIds
        if (fromSelected && toSelected) {
            connections.add(connection.deepCopy())
        }
    }

    private fun rewriteExternalIncomingTarget(
        selectedIds: Set<String>,
        subGraphNodeId: String,
        target: JsonObject,
    ) {
        // Retargets an output target that points into the selection to the caller's exec socket;
        // other targets are left unchanged.
        if (target.stringMember("nodeId") !in selectedIds) return
        target.addProperty("nodeId", subGraphNodeId)
        target.addProperty("socket", "exec")
    }

    private fun keepInternalOutputTarget(
        selectedIds: Set<String>,
        kept: JsonArray,
        target: JsonObject,
    ) {
        // Copies targets inside the selection into kept. The deep copy means the kept objects are
        // not shared with the original array.
        if (target.stringMember("nodeId") !in selectedIds) return
        kept.add(target.deepCopy())
    }

    /**
     * Reads a value-object input, then an inputValues entry, then a plain string member of the
     * same name, skipping blank values.
     */
    private fun stringInputCandidate(thisStringInput: JsonObject, name: String): String? {
        return thisStringInput.valueObjectInput(name)
            ?: thisStringInput.inputValue(name)
            ?: thisStringInput.stringMember(name)?.trim()?.ifBlank { null }
    }

    private fun JsonElement.asObjectOrNull(): JsonObject? {
        return if (isJsonObject) this.asJsonObject else null
    }

    /**
     * Pairs a node with its string id, or returns null when it has none.
     */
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
        // Only nodes whose id is in ids widen the shared box held in the Ref holders.
        if (node.stringMember("id") !in ids) return
        val x = node.floatMember("x")
        val y = node.floatMember("y")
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
        // Unlike hasExternalNonExecConnection, this decides by socket names. A boundary connection
        // passes only when both ends use exec, reading fromSocket or fromPort and toSocket or
        // toPort.
        val fromSelected = connection.connectionFromNode() in selectedIds
        val toSelected = connection.connectionToNode() in selectedIds
        if (fromSelected == toSelected) return
        val fromSocket = connection.stringMember("fromSocket") ?: connection.stringMember("fromPort").orEmpty()
        val toSocket = connection.stringMember("toSocket") ?: connection.stringMember("toPort").orEmpty()
        if (fromSocket != "exec" || toSocket != "exec") {
            invalid.element = true
        }
    }

    /**
     * Top-left corner plus size in canvas units, as produced by boundsFor.
     */
    private data class Bounds(val minX: Float, val minY: Float, val width: Float, val height: Float)

    /**
     * One execution link. Data-class equality lets the linked sets in buildExecutionPlan drop
     * repeats of the same port-to-socket link.
     */
    private data class Edge(
        val fromNode: String,
        val fromPort: String,
        val toNode: String,
        val toSocket: String,
    ) {
        /**
         * Both ends must be exec, so an exec output wired into a data socket counts as non-exec.
         */
        fun isExec(): Boolean = fromPort == "exec" && toSocket == "exec"
    }

    /**
     * Edge sets and the entry and exit candidates computed by buildExecutionPlan.
     */
    private data class EdgePlan(
        val internal: Set<Edge>,
        val externalIncoming: Set<Edge>,
        val externalOutgoing: Set<Edge>,
        val entryTargets: Set<String>,
        val exitSources: Set<String>,
    )

    /**
     * sourceRef is the caller's stored ref, or expectedRef when that is blank. sourceKey is the
     * stored ref, or the id when the ref is blank. node is the live object that gets rewritten.
     */
    private data class ForkTarget(
        val node: JsonObject,
        val nodeId: String,
        val sourceSubGraphId: String,
        val displayName: String,
        val sourceRef: String,
        val expectedRef: String,
        val sourceKey: String,
    )

    /**
     * Result shared by the fork and synchronize entries. When missingSourceRefs is non-empty,
     * parentJson is the input text and no writes are listed. nodeSubGraphIds and nodeDisplayNames
     * map caller node ids to their new id and display name.
     */
    data class ParentForkResult(
        val parentJson: String,
        val childWrites: List<SubGraphBlueprintWrite> = emptyList(),
        val childRenames: List<SubGraphBlueprintRename> = emptyList(),
        val nodeSubGraphIds: Map<String, String> = emptyMap(),
        val nodeDisplayNames: Map<String, String> = emptyMap(),
        val missingSourceRefs: List<String> = emptyList(),
        val changed: Boolean = false,
    )

    /**
     * On failure only message is set and every other field is an empty string.
     */
    data class WrapResult(
        val ok: Boolean,
        val message: String,
        val parentJson: String = "",
        val subGraphJson: String = "",
        val subGraphRef: String = "",
        val subGraphId: String = "",
        val displayName: String = ""
    ) {
        companion object {
            /**
             * Failure form, with every payload field left at its empty default.
             */
            fun error(message: String): WrapResult =
                WrapResult(
                    ok = false,
                    message = message
                )
        }
    }

    /**
     * Result of renameSubGraph. On success parentJson and childJson are both updated, and oldRef
     * and newRef tell the caller where the child moves from and to.
     */
    data class RenameResult(
        val ok: Boolean,
        val message: String,
        val parentJson: String = "",
        val childJson: String = "",
        val oldRef: String = "",
        val newRef: String = "",
        val subGraphId: String = "",
        val displayName: String = ""
    ) {
        companion object {
            fun error(message: String): RenameResult =
                RenameResult(
                    ok = false,
                    message = message
                )
        }
    }

    /**
     * matched says some caller was found. changed follows it, and parentJson is serialized again
     * only then.
     */
    private data class SubGraphNodeUpdateResult(
        val parentJson: String,
        val matched: Boolean = false,
        val changed: Boolean = false
    )

    /**
     * A child document to be stored under ref.
     */
    data class SubGraphBlueprintWrite(
        val ref: String,
        val json: String
    )

    /**
     * A child document to be stored under newRef in place of the one at oldRef.
     */
    data class SubGraphBlueprintRename(
        val oldRef: String,
        val newRef: String,
        val json: String
    )
}
