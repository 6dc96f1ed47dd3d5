package cn.velvatec.blueprint.subgraph.transform

import cn.velvatec.blueprint.subgraph.validation.BlueprintSubGraphReferenceRules
import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.storage.state_tree.StateTreeStorageService
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.util.Locale
import kotlin.jvm.JvmStatic
import net.minecraft.resources.ResourceLocation

/**
 * State_Tree 对 MGMC 子图系统的单一入口。
 *
 * State_Tree 本体只能识别 MGMC 蓝图中的子图结构；子图引用、生成命名、
 * 绑定写入、成员收集和修复等 MGMC 子图能力统一由该 wrapper 提供。
 */
object StateTreeMgmcSubGraphWrapper {

    private val gson = GsonBuilder().setPrettyPrinting().create()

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
        val normalizedSubGraphId = newSubGraphIdText.trim()
        // A blank display name falls back to the trimmed subgraph ID, e.g. "  " with ID "idle"
        // gives title "idle".
        val normalizedDisplayName = newDisplayNameText.trim().ifBlank { normalizedSubGraphId }
        val newRef = generatedSubGraphRef(treeIdText, ownerKindText, ownerIdText, normalizedSubGraphId)
        // A blank ref means the tree ID, owner kind, owner ID or subgraph ID failed validation, so
        // nothing is written.
        if (newRef.isBlank()) {
            return RenameResult.error("子图 ID 只能使用小写字母、数字、下划线或横线")
        }
        if (childJson.isBlank()) {
            return RenameResult.error("当前子图内容为空")
        }
        if (hasSubGraphIdOrRefConflict(parentJson, oldSubGraphIdText, oldRefText, normalizedSubGraphId, newRef)) {
            return RenameResult.error("子图 ID 已被同一蓝图使用")
        }
        // Owner kind was already validated inside generatedSubGraphRef; parsing again here gives
        // the canonical enum name written into the child metadata, e.g. " state " becomes "STATE".
        val ownerKind = ownerKindText.trim().uppercase(Locale.ROOT).let {
            runCatching { StateTreeEditorElementKind.valueOf(it) }.getOrNull()
        } ?: return RenameResult.error("子图归属无效")

        val updated = updateSubGraphNodeResult(
            parentJson = parentJson,
            oldSubGraphId = oldSubGraphIdText,
            oldSubGraphRef = oldRefText,
            newSubGraphId = normalizedSubGraphId,
            newDisplayName = normalizedDisplayName,
            newSubGraphRef = newRef,
            targetNodeIdText = targetNodeIdText
        )
        // The parent is checked before the child is touched, so a failed match returns with
        // neither JSON changed.
        if (!updated.matched) {
            return RenameResult.error("无法同步父图中的子图节点")
        }

        val updatedChildJson = updateSubGraphMetadata(
            subGraphJson = childJson,
            ref = newRef,
            ownerKindText = ownerKind.name,
            ownerId = ownerIdText.trim(),
            subGraphId = normalizedSubGraphId,
            displayName = normalizedDisplayName
        )
        // The trimmed old ref is returned alongside the new one so the caller can move stored data
        // from one ref to the other.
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

    @JvmStatic
    fun updateSubGraphMetadata(
        subGraphJson: String,
        ref: String,
        ownerKindText: String,
        ownerId: String,
        subGraphId: String,
        displayName: String
    ): String {
        // Unparseable input is returned unchanged rather than replaced by an empty object.
        val root = parseRoot(subGraphJson) ?: return subGraphJson
        val ownerKind = ownerKindText.trim().uppercase(Locale.ROOT).let {
            runCatching { StateTreeEditorElementKind.valueOf(it) }.getOrNull()
        }
        // A missing metadata object is created and attached before the properties are written.
        val metadata = root.jsonObject("metadata") ?: JsonObject().also { root.add("metadata", it) }
        metadata.addProperty("title", displayName.ifBlank { subGraphId })
        metadata.addProperty("state_tree_ref", ref)
        // An unrecognised owner kind leaves any existing owner kind entry in place, while the
        // other fields are still overwritten.
        ownerKind?.let { metadata.addProperty("state_tree_subgraph_owner_kind", it.name) }
        metadata.addProperty("state_tree_subgraph_owner", ownerId)
        metadata.addProperty("state_tree_subgraph_id", subGraphId)
        return gson.toJson(root)
    }

    private fun subGraphMetadataMatches(
        subGraphJson: String,
        ref: String,
        ownerKind: StateTreeEditorElementKind,
        ownerId: String,
        subGraphId: String,
        displayName: String
    ): Boolean {
        val metadata = (parseRoot(subGraphJson) ?: return false).jsonObject("metadata") ?: return false
        // Absent metadata fields compare as empty strings, and the title check applies the same
        // blank-name fallback as updateSubGraphMetadata.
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
        // With both targets blank nothing can collide, so the parent graph is not parsed at all.
        if (newId.isBlank() && newRef.isBlank()) return false
        return StateTreeBlueprintEventExtractor.extractSubGraphLinks(parentJson).any { link ->
            val currentId = link.subGraphId.trim()
            val currentRef = link.ref.trim()
            // The old ref identifies the node being renamed when present; the old ID is used only
            // when the old ref is blank, so a node keeping its ID but gaining a new ref is not
            // flagged against itself.
            val isCurrentNode = oldRef.isNotBlank() && currentRef == oldRef ||
                    oldRef.isBlank() && oldId.isNotBlank() && currentId == oldId
            val isTargetUsed = newId.isNotBlank() && currentId == newId ||
                    newRef.isNotBlank() && currentRef == newRef
            // A match on the target ID or ref counts as a conflict only when it comes from a
            // different node, so renaming to the current values succeeds.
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
        // Any input that fails to parse yields an empty string instead of throwing; callers treat
        // blank as invalid.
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
                changed = true
            }
        }
        // False means no UI node carried the given id, including when "ui" or "nodes" is absent.
        return changed
    }

    private fun JsonObject.hasSubGraphBinding(): Boolean =
        stringInput("sub_state_id", "subgraph_id", "sub_graph_id").isNotBlank() ||
                stringInput("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref").isNotBlank()

    // endregion
}
