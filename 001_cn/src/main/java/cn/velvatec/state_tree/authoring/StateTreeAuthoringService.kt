package cn.velvatec.state_tree.authoring

import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.storage.core.sync.LocalStorageAction
import cn.velvatec.storage.state_tree.StateTreeGeneratedBlueprintWrite
import cn.velvatec.storage.state_tree.StateTreeStorageService
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation

object StateTreeAuthoringService {

    private const val MESSAGE_SAVED = "screen.dbe_npc.state_tree_editor.message.saved"
    private const val MESSAGE_DRAFT_RUNTIME_UNAVAILABLE = "screen.dbe_npc.state_tree_editor.message.saved_draft_runtime_unavailable"
    private const val EMPTY_TREE_DISPLAY_NAME = "空"

    fun normalizeTreeId(raw: String): ResourceLocation {
        return StateTreeIdRules.normalizeTreeId(raw, "dbe_npc")
    }

    fun open(rawTreeId: String): OpenResult {
        val treeId = normalizeTreeId(rawTreeId)
        requireActiveTreeId(treeId)
        val content = StateTreeStorageService.read(treeId)
        // Source order: the sidecar wins, then imported SCXML, then a default document when the
        // tree has neither.
        val document = when {
            content.sidecar != null -> StateTreeAuthoringCodec.decode(content.sidecar, treeId.toString())
            content.scxml != null -> StateTreeScxmlAuthoringMapper.importScxml(treeId.toString(), content.scxml)
            else -> StateTreeAuthoringDocument.createDefault(treeId.toString())
        }
        // The tree id is forced to the normalized id, so a stored document carrying another id is
        // rebound to the one it was opened under.
        document.treeId = treeId.toString()
        document.ensureDocumentId()
        // Export failures come back as warnings, so a tree whose runtime graph is broken can still
        // be opened and edited.
        val runtime = exportRuntimeOrWarning(treeId, document)
        return OpenResult(
            treeId = treeId,
            document = document,
            sidecarJson = StateTreeAuthoringCodec.encode(document),
            scxml = runtime.scxml,
            warnings = runtime.warnings,
        )
    }

    fun save(
        rawTreeId: String,
        documentJson: String,
        reloadRunning: Boolean = true,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite> = emptyList(),
        deletedBlueprintRefs: List<String> = emptyList(),
    ): SaveResult {
        return save(
            sourceRawTreeId = rawTreeId,
            rawTreeId = rawTreeId,
            documentJson = documentJson,
            reloadRunning = reloadRunning,
            blueprintWrites = blueprintWrites,
            deletedBlueprintRefs = deletedBlueprintRefs,
        )
    }

    fun renameDisplayName(rawTreeId: String, rawDisplayName: String): RenameDisplayNameResult {
        val displayName = rawDisplayName.trim()
        require(displayName.isNotBlank()) { "状态树名称不能为空" }
        val treeId = normalizeTreeId(rawTreeId)
        requireActiveTreeId(treeId)
        val currentSidecar = StateTreeStorageService.readSidecar(treeId)
            ?: error("状态树不存在，无法修改名称")
        // A sidecar that fails to decode is reported as corrupted rather than silently rewritten.
        val document = runCatching { StateTreeAuthoringCodec.decode(currentSidecar, treeId.toString()) }
            .getOrElse { throw IllegalStateException("状态树文件已损坏，无法修改名称", it) }
        // The raw JSON is edited instead of re-encoding the document, so only displayName changes
        // and every other stored field is left as written.
        val root = JsonParser.parseString(currentSidecar).asJsonObject
        // Warnings come from node and transition bindings; duplicates are removed so each is
        // listed once in the message.
        val warnings = (document.nodes.asSequence().mapNotNull { renameDisplayNameFromNode(it) } +
            document.transitions.asSequence().mapNotNull { renameDisplayNameFromTransition(it) })
            .flatMap { renameDisplayNameFromBinding(it).asSequence() }
            .distinct()
            .toList()
        root.addProperty("displayName", displayName)
        StateTreeStorageService.writeSidecar(treeId, root.toString())
        return RenameDisplayNameResult(
            treeId = treeId,
            displayName = displayName,
            warnings = warnings,
            message = buildString {
                append("已修改状态树名称：")
                append(displayName)
                warnings.forEach { warning -> append('\n').append(warning) }
            },
        )
    }

    fun save(
        sourceRawTreeId: String,
        rawTreeId: String,
        documentJson: String,
        reloadRunning: Boolean = true,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite> = emptyList(),
        deletedBlueprintRefs: List<String> = emptyList(),
    ): SaveResult {
        val sourceTreeId = normalizeTreeId(sourceRawTreeId)
        val targetTreeId = normalizeTreeId(rawTreeId)
        requireActiveTreeId(targetTreeId)
        // Same id means an in-place save; a different id goes through rename with overwrite
        // disabled, so a plain save can never clobber another tree.
        return if (sourceTreeId == targetTreeId) {
            StateTreeStorageService.withOfficialTransaction {
                saveInternal(
                    sourceRawTreeId = sourceTreeId.toString(),
                    rawTreeId = targetTreeId.toString(),
                    documentJson = documentJson,
                    deleteSource = false,
                    reloadRunning = reloadRunning,
                    blueprintWrites = blueprintWrites,
                    deletedBlueprintRefs = deletedBlueprintRefs,
                )
            }
        } else {
            renameAndSave(
                sourceRawTreeId = sourceTreeId.toString(),
                rawTreeId = targetTreeId.toString(),
                documentJson = documentJson,
                reloadRunning = reloadRunning,
                blueprintWrites = blueprintWrites,
                deletedBlueprintRefs = deletedBlueprintRefs,
                overwriteExisting = false,
            )
        }
    }

    fun renameAndSave(
        sourceRawTreeId: String,
        rawTreeId: String,
        documentJson: String,
        reloadRunning: Boolean = true,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite> = emptyList(),
        deletedBlueprintRefs: List<String> = emptyList(),
        overwriteExisting: Boolean = false,
    ): SaveResult {
        val sourceTreeId = normalizeTreeId(sourceRawTreeId)
        val targetTreeId = normalizeTreeId(rawTreeId)
        requireActiveTreeId(targetTreeId)
        // Renaming onto an existing different tree is an overwrite; saving under the same id never
        // counts as one.
        val overwriteTarget = sourceTreeId != targetTreeId &&
            StateTreeStorageService.exists(targetTreeId)
        // Without explicit consent, an existing target is never replaced.
        if (!overwriteExisting && overwriteTarget) {
            throw StateTreeTargetAlreadyExistsException(targetTreeId)
        }

        // The input is checked before the transaction starts, so a bad document fails before an
        // existing target is touched.
        if (overwriteTarget) {
            precheckSaveInput(
                sourceTreeId = sourceTreeId,
                treeId = targetTreeId,
                documentJson = documentJson,
                blueprintWrites = blueprintWrites,
                deletedBlueprintRefs = deletedBlueprintRefs,
            )
        }

        return StateTreeStorageService.withOfficialTransaction {
            saveInternal(
                sourceRawTreeId = sourceRawTreeId,
                rawTreeId = rawTreeId,
                documentJson = documentJson,
                deleteSource = true,
                copyGeneratedBlueprints = overwriteTarget,
                replaceGeneratedBlueprints = overwriteTarget,
                reloadRunning = reloadRunning,
                blueprintWrites = blueprintWrites,
                deletedBlueprintRefs = deletedBlueprintRefs,
            )
        }
    }

    fun copy(sourceRawTreeId: String, targetRawTreeId: String): SaveResult {
        val sourceTreeId = normalizeTreeId(sourceRawTreeId)
        // The target uses the new-id rule; the source uses the ordinary rule because it must
        // already exist.
        val targetTreeId = StateTreeIdRules.normalizeNewTreeId(targetRawTreeId, "dbe_npc")
        requireActiveTreeId(sourceTreeId)
        requireActiveTreeId(targetTreeId)
        // Copy never overwrites; an existing target fails before anything is written.
        check(!StateTreeStorageService.exists(targetTreeId)) { "状态树已存在：$targetTreeId" }
        val opened = open(sourceTreeId.toString()).document.apply {
            // A fresh document id keeps the copy from sharing identity with its source.
            assignNewDocumentId()
            treeId = targetTreeId.toString()
            displayName = copyDisplayName(displayName)
        }
        return StateTreeStorageService.withOfficialTransaction {
            saveInternal(
                sourceRawTreeId = sourceTreeId.toString(),
                rawTreeId = targetTreeId.toString(),
                documentJson = StateTreeAuthoringCodec.encode(opened),
                deleteSource = false,
                copyGeneratedBlueprints = true,
                reloadRunning = false,
            )
        }
    }

    private fun saveInternal(
        sourceRawTreeId: String,
        rawTreeId: String,
        documentJson: String,
        deleteSource: Boolean,
        copyGeneratedBlueprints: Boolean = false,
        replaceGeneratedBlueprints: Boolean = false,
        reloadRunning: Boolean = true,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite> = emptyList(),
        deletedBlueprintRefs: List<String> = emptyList(),
    ): SaveResult {
        val sourceTreeId = normalizeTreeId(sourceRawTreeId)
        val treeId = normalizeTreeId(rawTreeId)
        requireActiveTreeId(treeId)
        // The decoded document is rebound to the normalized target id whatever id its JSON
        // carries.
        val document = StateTreeAuthoringCodec.decode(documentJson, treeId.toString())
        document.treeId = treeId.toString()
        document.ensureDocumentId()
        // Blueprint changes are validated before any migration or write, so rejected input leaves
        // storage unchanged.
        validateGeneratedBlueprintChanges(sourceTreeId, treeId, blueprintWrites, deletedBlueprintRefs)
        val generatedBlueprintMigration = migrateGeneratedBlueprintBindings(
            sourceTreeId = sourceTreeId,
            resolvedTargetTreeId = treeId,
            document = document,
            copyGeneratedBlueprints = copyGeneratedBlueprints,
            replaceGeneratedBlueprints = replaceGeneratedBlueprints,
        )
        val subGraphRefRewrites = reconcileSubGraphRefRewrites(
            resolvedTargetTreeId = treeId,
            document = document,
            blueprintWrites = blueprintWrites,
            existingRefRewrites = generatedBlueprintMigration.refRewrites,
        )
        val allRefRewrites = generatedBlueprintMigration.refRewrites + subGraphRefRewrites
        val templateBlueprintWrites = generatedBlueprintTemplateWritesForSave(
            resolvedTargetTreeId = treeId,
            document = document,
            existingWrites = blueprintWrites,
            refRewrites = allRefRewrites,
        )
        // Template writes come first so caller-supplied writes for the same ref follow them in the
        // list and can take precedence when later steps read it.
        val writesWithTemplates = templateBlueprintWrites + blueprintWrites
        val blueprintWritesWithSubGraphParents = canonicalSubGraphParentWrites(
            resolvedTargetTreeId = treeId,
            document = document,
            existingWrites = writesWithTemplates,
            refRewrites = allRefRewrites,
        )
        val allBlueprintWritesBeforeSubGraphMetadata =
            writesWithTemplates + blueprintWritesWithSubGraphParents
        val referencedGeneratedRefs = collectReferencedGeneratedRefs(
            resolvedTargetTreeId = treeId,
            document = document,
            migratedReferences = generatedBlueprintMigration.referencedRefs,
            blueprintWrites = allBlueprintWritesBeforeSubGraphMetadata,
            refRewrites = allRefRewrites,
        )
        // Must run after the referenced set is known: a requested delete is checked against refs
        // the saved document still uses.
        applyGeneratedBlueprintDeletes(deletedBlueprintRefs, referencedGeneratedRefs)
        // Subgraph metadata is derived from the full write list built so far, so it has to come
        // after parent and template writes are merged.
        val subGraphMetadataWrites = synchronizedSubGraphMetadataWrites(
            resolvedTargetTreeId = treeId,
            document = document,
            existingWrites = allBlueprintWritesBeforeSubGraphMetadata,
            refRewrites = allRefRewrites,
        )
        // Deletes run before this point, so the referenced set used here already reflects which
        // generated blueprints survive; normalization rewrites refs and keeps only those the
        // document still reaches.
        val allBlueprintWrites = normalizeGeneratedBlueprintWrites(
            writes = allBlueprintWritesBeforeSubGraphMetadata + subGraphMetadataWrites,
            refRewrites = allRefRewrites,
            referencedRefs = referencedGeneratedRefs,
        )
        // Generated blueprints are written before the sidecar, so the sidecar never points at refs
        // that have not been written in this transaction.
        StateTreeStorageService.writeGenerated(allBlueprintWrites)
        StateTreeStorageService.writeSidecar(
            treeId = treeId,
            json = StateTreeAuthoringCodec.encode(document),
        )
        // An invalid runtime export does not abort the save: the sidecar is kept as a draft and
        // the stale runtime SCXML is removed, so no outdated graph stays loadable.
        val runtime = exportRuntimeOrWarning(treeId, document)
        if (runtime.valid) {
            StateTreeStorageService.writeRuntimeScxml(treeId, runtime.scxml)
        } else {
            StateTreeStorageService.deleteRuntimeScxml(treeId)
        }
        updatePackageManifest(treeId, document)
        cleanupPackageGeneratedBlueprints(treeId, referencedGeneratedRefs)
        validateStorageSync(treeId, runtime.valid, allBlueprintWrites)

        // The source is removed only after the target is fully written and synced, and only when
        // the ids differ; a same-id save never deletes what it just wrote.
        if (deleteSource && sourceTreeId != treeId) {
            // The default-tree assignment moves to the new id before the source is deleted, so the
            // deletion does not clear it.
            transferDefaultStateTree(sourceTreeId, treeId)
            delete(sourceTreeId.toString())
        }

        val message = if (runtime.valid) {
            "已保存状态树：${displayNameForMessage(document)}"
        } else {
            "已保存编辑草稿：${displayNameForMessage(document)}（运行图暂不可用）"
        }
        val messageKey = if (runtime.valid) {
            MESSAGE_SAVED
        } else {
            MESSAGE_DRAFT_RUNTIME_UNAVAILABLE
        }
        // In-memory definitions, running instances and board listeners change only after commit,
        // so a rolled-back transaction leaves them untouched.
        StateTreeStorageService.afterOfficialCommit {
            if (runtime.valid) {
                StateTreeDefinitionRepository.put(
                    requireNotNull(runtime.definition),
                )
                if (reloadRunning) {
                    reloadRunningInstances(treeId)
                }
            } else {
                // Dropping the definition keeps runtime state in line with the deleted runtime
                // SCXML.
                StateTreeDefinitionRepository.remove(treeId)
            }
            LocalStorageRefreshCenter.notifyBoardChange(
                LocalStorageBoard.STATE_TREE,
                treeId.toString(),
                LocalStorageAction.COMMIT_DRAFT,
                "state_tree_save",
            )
        }
        return SaveResult(
            success = true,
            message = message,
            open = OpenResult(
                treeId = treeId,
                document = document,
                sidecarJson = StateTreeAuthoringCodec.encode(document),
                scxml = runtime.scxml,
                warnings = runtime.warnings,
            ),
            messageKey = messageKey,
            messageArgs = listOf(displayNameForMessage(document)),
        )
    }
}
