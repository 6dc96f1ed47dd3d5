package cn.velvatec.state_tree.authoring

import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.state_tree.pack.StateTreePackageManifest
import cn.velvatec.state_tree.pack.StateTreePackageManifestCodec
import cn.velvatec.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation

object StateTreeAuthoringService {
    fun renamePackage(
        rawPackageId: String,
        rawTargetPackageId: String,
        displayName: String
    ): StateTreePackageRenameResult {
        return StateTreeStorageService.withOfficialTransaction {
        val packageId = StateTreePackageManifest.cleanPackageId(rawPackageId)
        val targetPackageId = StateTreePackageManifest.cleanPackageId(rawTargetPackageId)
        requireActivePackageId(packageId)
        requireActivePackageId(targetPackageId)
        // A blank display name falls back to the target package's default name.
        val cleanDisplayName = displayName.trim().ifBlank { packageDisplayName(targetPackageId) }
        // Unparseable ids are dropped and the rest are sorted, so the marker tree is the same on
        // every call.
        val packageTrees = listStateTrees()
            .filter { it.packageId == packageId }
            .mapNotNull { ResourceLocation.tryParse(it.id) }
            .distinct()
            .sortedBy { it.toString() }
        check(packageTrees.isNotEmpty()) { "状态树包不存在：$packageId" }

        // Renaming a package onto its own id skips the collision check, since that id is always
        // already in use.
        if (targetPackageId != packageId) {
            val existingPackages = listStateTrees()
                .map { it.packageId }
                .filter(String::isNotBlank)
                .toSet()
            check(targetPackageId !in existingPackages) { "状态树包已存在：$targetPackageId" }
        }

        val markerTreeId = packageTrees.first()
        val manifest = readPackageManifest(markerTreeId)
            ?: StateTreePackageManifest.create(packageId, cleanDisplayName)
        val sourceEntryTree = manifest.entryTree.takeIf(String::isNotBlank) ?: "main"

        if (targetPackageId != packageId) {
            // These fields are captured from the source manifest before any tree moves, because
            // the target manifest may be freshly created and start without them.
            val sourceDescription = manifest.description
            val sourceVersion = manifest.version
            val sourceDefaultEnabled = manifest.defaultEnabled
            val sourceDefaultBindings = manifest.defaultBindings.toList()

            // Every tree keeps its local id and namespace but moves under the target package path.
            val renamePlan = packageTrees.map { sourceTreeId ->
                val localTreeId = StateTreeIdRules.treeLocalId(sourceTreeId)
                val targetTreeId = ResourceLocation.fromNamespaceAndPath(
                    sourceTreeId.namespace.ifBlank { "dbe_npc" },
                    "state_trees/$targetPackageId/$localTreeId"
                )
                sourceTreeId to targetTreeId
            }
            // All targets are checked before any tree is renamed, so a collision fails the
            // transaction before the first write.
            renamePlan.forEach { (_, targetTreeId) ->
                check(!StateTreeStorageService.exists(targetTreeId)) { "状态树已存在：$targetTreeId" }
            }

            // Every source document is opened before the first rename, so no open reads a tree
            // that was already moved.
            val renameDocuments = renamePlan.map { (sourceTreeId, targetTreeId) ->
                Triple(sourceTreeId, targetTreeId, open(sourceTreeId.toString()).document)
            }
            val renamedTreeResults = renameDocuments.map { (sourceTreeId, targetTreeId, sourceDocument) ->
                sourceDocument.treeId = targetTreeId.toString()
                val result = renameAndSave(
                    sourceTreeId.toString(),
                    targetTreeId.toString(),
                    StateTreeAuthoringCodec.encode(sourceDocument),
                    false
                ).openResult
                result.treeId to result.document.displayNameForMessage()
            }
            val renamedTreeIds = renamedTreeResults.map { it.first }
            val renamedLocalIds = renamedTreeIds.map { StateTreeIdRules.treeLocalId(it) }.toSet()
            // The old entry tree is kept if its local id survived the rename; otherwise the first
            // renamed tree in id order becomes the entry, and "main" only when nothing was
            // renamed.
            val targetEntryTree = sourceEntryTree.takeIf { it in renamedLocalIds }
                ?: renamedTreeIds.firstOrNull()?.let(StateTreeIdRules::treeLocalId)
                ?: "main"
            val entryTreeId = renamedTreeIds.firstOrNull { StateTreeIdRules.treeLocalId(it) == targetEntryTree }
                ?: renamedTreeIds.first()

            // The manifest is read from the renamed entry tree, so any manifest that moved with
            // the trees is reused, and every field is then overwritten from values captured before
            // the move.
            val targetManifest = readPackageManifest(entryTreeId)
                ?: StateTreePackageManifest.create(targetPackageId, cleanDisplayName)
            targetManifest.id = targetPackageId
            targetManifest.displayName = cleanDisplayName
            targetManifest.description = sourceDescription
            targetManifest.version = sourceVersion
            targetManifest.entryTree = targetEntryTree
            targetManifest.defaultEnabled = sourceDefaultEnabled
            targetManifest.defaultBindings.clear()
            // Bindings pointing at trees that did not move are dropped; if none remain, the
            // package binds its entry tree alone.
            val defaultBindings = sourceDefaultBindings
                .filter { it in renamedLocalIds }
                .ifEmpty { listOf(targetEntryTree) }
            targetManifest.defaultBindings.addAll(defaultBindings)
            renamedTreeResults.forEach { (treeId, treeDisplayName) ->
                targetManifest.upsertTree(StateTreeIdRules.treeLocalId(treeId), treeDisplayName)
            }
            StateTreeStorageService.writePackageManifest(
                entryTreeId,
                StateTreePackageManifestCodec.encode(targetManifest)
            )
            return@withOfficialTransaction StateTreePackageRenameResult(
                packageId,
                targetPackageId,
                cleanDisplayName,
                entryTreeId,
                renamedTreeIds,
                renamedTreeResults.toMap()
            )
        }

        manifest.id = targetPackageId
        manifest.displayName = cleanDisplayName
        // The tree list is filled only when empty, so display names already stored are kept.
        if (manifest.trees.isEmpty()) {
            packageTrees.forEach { treeId ->
                manifest.upsertTree(StateTreeIdRules.treeLocalId(treeId), stateTreeDisplayName(treeId.toString()))
            }
        }
        StateTreeStorageService.writePackageManifest(
            markerTreeId,
            StateTreePackageManifestCodec.encode(manifest)
        )
        StateTreePackageRenameResult(
            packageId,
            targetPackageId,
            cleanDisplayName,
            packageTrees.firstOrNull { StateTreeIdRules.treeLocalId(it) == manifest.entryTree } ?: markerTreeId,
            packageTrees,
            packageTrees.associateWith { stateTreeDisplayName(it.toString()) }
        )
        }
    }
}
