package cn.velvatec.state_tree.authoring

import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.state_tree.pack.StateTreePackageManifest
import cn.velvatec.state_tree.pack.StateTreePackageManifestCodec
import cn.velvatec.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation

object StateTreeAuthoringService {
    fun deletePackage(rawPackageId: String): StateTreePackageDeleteResult =
        StateTreeStorageService.withOfficialTransaction {
            val packageId = StateTreePackageManifest.cleanPackageId(rawPackageId)
            val packageTrees = listStateTrees()
                .filter { it.packageId == packageId }
                .mapNotNull { ResourceLocation.tryParse(it.id) }
                .distinct()
            // The display name is read before any tree is deleted, because the package manifest
            // may be gone afterwards.
            val packageDisplayName = packageTrees.firstOrNull()?.let(::packageDisplayNameForTree)?.takeIf { it.isNotBlank() }
                ?: packageDisplayName(packageId)
            // Without any trees left, a default tree id still locates the package directory.
            val markerTreeId = packageTrees.firstOrNull()
                ?: ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/$packageId/main")
            packageTrees.forEach { treeId -> delete(treeId.toString()) }
            // Generated files and the directory are cleared after the per-tree deletes so only
            // leftovers remain; the directory is removed only once empty.
            StateTreeStorageService.deletePackageOrphanGenerated(markerTreeId)
            StateTreeStorageService.deletePackageDirectoryIfEmpty(markerTreeId)
            // With no trees found, the manifest is deleted by hand and the empty-directory check
            // runs again, since the manifest kept the directory non-empty.
            if (packageTrees.isEmpty()) {
                StateTreeStorageService.deletePackageManifest(markerTreeId)
                StateTreeStorageService.deletePackageDirectoryIfEmpty(markerTreeId)
            }
            StateTreePackageDeleteResult(packageId, packageDisplayName, packageTrees)
        }

    fun copyPackage(rawSourcePackageId: String, rawTargetPackageId: String): StateTreePackageCopyResult =
        StateTreeStorageService.withOfficialTransaction {
            val sourcePackageId = StateTreePackageManifest.cleanPackageId(rawSourcePackageId)
            val targetPackageId = StateTreePackageManifest.cleanPackageId(rawTargetPackageId)
            requireActivePackageId(sourcePackageId)
            requireActivePackageId(targetPackageId)
            check(sourcePackageId != targetPackageId) { "不能复制到同一个状态树包：$sourcePackageId" }
            // The target must not already exist as any tree's package id; blank package ids are
            // ignored in this check.
            check(listStateTrees().map { it.packageId }.filter { it.isNotBlank() }.toSet().contains(targetPackageId).not()) { "状态树包已存在：$targetPackageId" }
            val sourceTrees = listStateTrees()
                .filter { it.packageId == sourcePackageId }
                .mapNotNull { ResourceLocation.tryParse(it.id) }
                .distinct()
                .sortedBy { it.toString() }
            check(sourceTrees.isNotEmpty()) { "状态树包不存在：$sourcePackageId" }
            val sourceManifest = readPackageManifest(sourceTrees.first())
            val displayName = sourceManifest?.displayName?.takeIf { it.isNotBlank() } ?: packageDisplayName(sourcePackageId)
            val cleanDisplayName = copyDisplayName(displayName)
            val sourceEntryTree = sourceManifest?.entryTree?.takeIf { it.isNotBlank() } ?: "main"

            val copiedTreeResults = sourceTrees.map { sourceTreeId ->
                val localTreeId = StateTreeIdRules.treeLocalId(sourceTreeId)
                val targetTreeId = ResourceLocation.fromNamespaceAndPath(
                    sourceTreeId.namespace.ifBlank { "dbe_npc" },
                    "state_trees/$targetPackageId/$localTreeId",
                )
                val result = copy(sourceTreeId.toString(), targetTreeId.toString()).openResult
                result.treeId to displayNameForMessage(result.document)
            }
            val copiedTrees = copiedTreeResults.map { it.first }
            // If the source entry tree was not copied, the first copied tree in sorted order
            // becomes the entry.
            val entryTreeId = copiedTrees.firstOrNull { StateTreeIdRules.treeLocalId(it) == sourceEntryTree }
                ?: copiedTrees.first()
            val copiedLocalIds = copiedTrees.map { StateTreeIdRules.treeLocalId(it) }.toSet()
            val targetEntryTree = if (copiedLocalIds.contains(sourceEntryTree)) sourceEntryTree else StateTreeIdRules.treeLocalId(entryTreeId)

            // The manifest written to the target directory wins over a new one; every field is
            // then overwritten from the source.
            val targetManifest = readPackageManifest(entryTreeId)
                ?: StateTreePackageManifest.create(targetPackageId, cleanDisplayName)
            targetManifest.id = targetPackageId
            targetManifest.displayName = cleanDisplayName
            targetManifest.description = sourceManifest?.description.orEmpty()
            targetManifest.version = sourceManifest?.version?.takeIf { it.isNotBlank() } ?: targetManifest.version
            targetManifest.entryTree = targetEntryTree
            targetManifest.defaultEnabled = sourceManifest?.defaultEnabled ?: targetManifest.defaultEnabled
            targetManifest.defaultBindings.clear()
            targetManifest.defaultBindings.addAll(
                sourceManifest?.defaultBindings?.filter { it in copiedLocalIds }.orEmpty().ifEmpty { listOf(targetEntryTree) },
            )
            StateTreeStorageService.writePackageManifest(
                entryTreeId,
                StateTreePackageManifestCodec.encode(targetManifest),
            )
            // Default ids with no matching copied tree are dropped from the result.
            val defaultTreeIds = targetManifest.defaultTreeIds().mapNotNull { localTreeId ->
                copiedTrees.firstOrNull { StateTreeIdRules.treeLocalId(it) == localTreeId }
            }
            StateTreePackageCopyResult(
                targetPackageId,
                cleanDisplayName,
                entryTreeId,
                copiedTrees,
                copiedTreeResults.toMap(),
                defaultTreeIds,
            )
        }
}
