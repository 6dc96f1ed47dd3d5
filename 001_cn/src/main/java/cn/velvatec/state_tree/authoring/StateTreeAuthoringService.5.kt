package cn.velvatec.state_tree.authoring

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.state_tree.pack.StateTreePackageManifest
import cn.velvatec.state_tree.pack.StateTreePackageManifestCodec
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.storage.core.sync.LocalStorageAction
import cn.velvatec.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation

object StateTreeAuthoringService {
    fun setDefaultStateTree(rawTreeId: String, enabled: Boolean): StateTreeDefaultResult {
        val treeId = normalizeTreeId(rawTreeId)
        requireActiveTreeId(treeId)
        // The raw id is tried first, then the normalized id if it exists in storage; otherwise the
        // call fails.
        val resolvedTreeId = resolveExistingTree(rawTreeId) ?: treeId.takeIf(StateTreeStorageService::exists)
            ?: error("状态树不存在：$rawTreeId")
        val pathParts = StateTreeStorageService.pathParts(resolvedTreeId)
        // Defaults are stored in the package manifest, so a tree with no package cannot be marked
        // default.
        val packageId = pathParts.packageId ?: error("旧状态树不属于状态树包，不能设为默认：$resolvedTreeId")
        val allTrees = listStateTreeIds()
            .map { normalizeTreeId(it) }
            .filter { StateTreeStorageService.pathParts(it).packageId == packageId }
            .distinct()
            .sortedBy { it.toString() }
        // Sibling trees are keyed by local id, matching the ids used in the manifest's tree list
        // and default bindings.
        val knownTreeIdsByLocalId = allTrees.associateBy(StateTreeIdRules::treeLocalId)
        val manifest = (readPackageManifest(resolvedTreeId)
            ?: StateTreePackageManifest.create(packageId, packageDisplayName(packageId))).apply {
            id = packageId
            if (displayName.isBlank()) {
                displayName = packageDisplayName(packageId)
            }
            if (trees.isEmpty()) {
                // 树索引为空时补齐包内所有树；已有索引时只补当前树。
                allTrees.forEach { knownTree ->
                    upsertTree(StateTreeIdRules.treeLocalId(knownTree), stateTreeDisplayName(knownTree.toString()))
                }
            } else if (pathParts.treeLocalId !in trees.map { it.id }) {
                upsertTree(pathParts.treeLocalId, stateTreeDisplayName(resolvedTreeId.toString()))
            }
            setTreeDefault(pathParts.treeLocalId, enabled)
            // Bindings whose local id no longer matches a tree in the package are dropped, so the
            // enabled flag reflects only live trees.
            defaultBindings.removeIf { it !in knownTreeIdsByLocalId.keys }
            defaultEnabled = defaultBindings.isNotEmpty()
        }
        StateTreeStorageService.writePackageManifest(resolvedTreeId, StateTreePackageManifestCodec.encode(manifest))
        // Default local ids with no known tree are dropped from the result instead of failing.
        val defaultTreeIds = manifest.defaultTreeIds().mapNotNull(knownTreeIdsByLocalId::get)
        val displayName = manifest.displayName.trim().ifBlank { packageDisplayName(packageId) }
        return StateTreeDefaultResult(packageId, displayName, resolvedTreeId, enabled, defaultTreeIds)
    }

    fun defaultStateTreeIds(): List<ResourceLocation> =
        listStateTrees()
            .filter { it.isDefaultTree }
            .mapNotNull { summary -> ResourceLocation.tryParse(summary.id) }

    private fun copyDisplayName(displayName: String): String {
        val base = displayName.trim().ifBlank { "状态树" }
        return "$base 副本"
    }

    // 删除在官方事务中执行；定义仓库、manager 与刷新通知在提交后处理。
    fun delete(rawTreeId: String): Boolean = StateTreeStorageService.withOfficialTransaction {
        val treeId = normalizeTreeId(rawTreeId)
        // Generated blueprints are deleted first and a failure only logs a warning, so a broken
        // cleanup never blocks deleting the tree files.
        var existed = deleteGeneratedBlueprints(treeId)
        // The tree counts as existing if files, a loaded definition or generated blueprints were
        // found, and only then is the delete broadcast.
        existed = StateTreeStorageService.exists(treeId) || StateTreeDefinitionRepository.contains(treeId) || existed
        StateTreeStorageService.deleteTreeFiles(treeId)
        removeTreeFromPackageManifest(treeId)
        // Repository removal, manager detach and the refresh notice run only after commit, so a
        // rolled-back delete leaves loaded state untouched.
        StateTreeStorageService.afterOfficialCommit {
            StateTreeDefinitionRepository.remove(treeId)
            StateTreeManagerRegistry.forEach { _, manager ->
                if (manager.attachedTreeId == treeId) {
                    manager.detach()
                }
            }
            if (existed) {
                LocalStorageRefreshCenter.notifyBoardChange(
                    LocalStorageBoard.STATE_TREE,
                    treeId.toString(),
                    LocalStorageAction.DELETE,
                    "state_tree_delete"
                )
            }
        }
        existed
    }

    private fun deleteGeneratedBlueprints(treeId: ResourceLocation): Boolean =
        runCatching { StateTreeStorageService.deleteGenerated(treeId) }
            .onFailure { error ->
                DbeNpc.LOGGER.warn("StateTreeAuthoringService: failed to delete generated blueprints for {}", treeId, error)
            }
            .getOrDefault(false)

    fun displayNameForMessage(rawTreeId: String): String {
        // 读取已有文档失败时降级为默认名称。
        val treeId = normalizeTreeId(rawTreeId)
        val document = runCatching {
            val content = StateTreeStorageService.read(treeId)
            val sidecar = content.sidecar
            val scxml = content.scxml
            when {
                sidecar != null -> StateTreeAuthoringCodec.decode(sidecar, treeId.toString())
                scxml != null -> StateTreeScxmlAuthoringMapper.importScxml(treeId.toString(), scxml)
                else -> null
            }
        }.getOrNull()
        // A document that cannot be read or decoded, or has neither sidecar nor SCXML, falls back
        // to the generic name.
        return document?.let(::displayNameForMessage) ?: "状态树"
    }

    private fun displayNameForMessage(document: StateTreeAuthoringDocument): String {
        // A document with no nodes is named as empty, whatever its stored display name.
        if (document.nodes.isEmpty()) {
            return "空"
        }
        return document.displayName.trim().ifBlank { "状态树" }
    }

    private fun cleanupPackageGeneratedBlueprints(treeId: ResourceLocation, currentTreeRefs: Set<String>) {
        // 生成蓝图复用属于同一状态树包时会共同保护；扫描失败保守保留，不能误删其他树依赖。
        val packageId = StateTreeStorageService.pathParts(treeId).packageId
        // A tree outside any package has no siblings to share generated blueprints with, so only
        // its own unreferenced ones are pruned.
        if (packageId == null) {
            StateTreeStorageService.deleteUnreferencedGenerated(treeId, currentTreeRefs)
            return
        }
        val packageTreeIds = listStateTreeIds()
            .map { normalizeTreeId(it) }
            .filter { StateTreeStorageService.pathParts(it).packageId == packageId }
            .distinct()
        for (candidateTreeId in packageTreeIds) {
            // The tree being saved uses the refs passed in rather than what is on disk, which may
            // not yet reflect the new document.
            val referencedRefs = if (candidateTreeId == treeId) {
                currentTreeRefs
            } else {
                // A tree whose sidecar is missing or fails to decode is skipped, not treated as
                // referencing nothing, so its generated blueprints are kept rather than deleted.
                readReferencedGeneratedRefs(candidateTreeId) ?: continue
            }
            StateTreeStorageService.deleteUnreferencedGenerated(candidateTreeId, referencedRefs)
        }
        // Package-level orphans are removed only after every readable tree has pruned against its
        // own references.
        StateTreeStorageService.deletePackageOrphanGenerated(treeId)
    }

    private fun readReferencedGeneratedRefs(treeId: ResourceLocation): Set<String>? {
        val sidecar = StateTreeStorageService.readSidecar(treeId) ?: return null
        val document = runCatching {
            StateTreeAuthoringCodec.decode(sidecar, treeId.toString())
        }.getOrNull() ?: return null
        return collectReferencedGeneratedRefs(treeId, document, generatedBlueprintRefs(document))
    }

}
