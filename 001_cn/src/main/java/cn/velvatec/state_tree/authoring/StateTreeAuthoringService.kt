/*
 * Opens, saves, copies, renames and deletes state trees and their packages for the editor. It also
 * opens the blueprints and sub-graphs bound to tree elements. Every save goes through
 * saveInternal. That method decodes the editor JSON and moves generated blueprint bindings onto
 * refs derived from the target tree and element ids. It then completes the blueprint writes,
 * stores blueprints, sidecar, runtime SCXML and manifest, prunes unreferenced blueprints and reads
 * everything back. Writes run inside StateTreeStorageService.withOfficialTransaction, while
 * repository, running-manager and refresh work waits for afterOfficialCommit. Package operations
 * list trees by package id, delegate to the per-tree paths and then rebuild the package manifest.
 */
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
import cn.velvatec.state_tree.pack.StateTreePackageManifest
import cn.velvatec.state_tree.pack.StateTreePackageManifestCodec
import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.blueprint.subgraph.transform.StateTreeMgmcSubGraphWrapper
import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphNameRules
import cn.velvatec.state_tree.event.StateTreeEventMemberCatalog
import cn.velvatec.state_tree.pack.StateTreePackModule
import java.util.Locale
import cn.velvatec.state_tree.event.StateTreeEventExpression
import cn.velvatec.state_tree.parser.StateTreeParser
import cn.velvatec.state_tree.core.StateTreeEntityManager
import java.util.UUID
import cn.velvatec.state_tree.model.SCXML

/** 状态树编辑器打开和保存的入口。 */
object StateTreeAuthoringService {

    /**
     * Translation key returned when the document exported to a valid runtime definition; the key
     * below is chosen when export or parsing failed and only the editor draft was stored.
     */
    private const val MESSAGE_SAVED = "screen.dbe_npc.state_tree_editor.message.saved"
    private const val MESSAGE_DRAFT_RUNTIME_UNAVAILABLE = "screen.dbe_npc.state_tree_editor.message.saved_draft_runtime_unavailable"
    private const val EMPTY_TREE_DISPLAY_NAME = "空"

    /**
     * Public entry points pass raw ids through here first, so later comparisons such as
     * sourceTreeId == targetTreeId compare ResourceLocation values under the same "dbe_npc"
     * default namespace rather than raw strings.
     */
    fun normalizeTreeId(raw: String): ResourceLocation {
        return StateTreeIdRules.normalizeTreeId(raw, "dbe_npc")
    }

    /**
     * Loads a tree for the editor. A stored sidecar wins over the runtime SCXML, which is imported
     * only when no sidecar exists, and a default document is built when neither is stored. The
     * returned SCXML is freshly exported from the resulting document rather than read from
     * storage.
     */
    fun open(rawTreeId: String): OpenResult {
        val treeId = normalizeTreeId(rawTreeId)
        requireActiveTreeId(treeId)
        val content = StateTreeStorageService.read(treeId)
        val document = when {
            content.sidecar != null -> StateTreeAuthoringCodec.decode(content.sidecar, treeId.toString())
            content.scxml != null -> StateTreeScxmlAuthoringMapper.importScxml(treeId.toString(), content.scxml)
            else -> StateTreeAuthoringDocument.createDefault(treeId.toString())
        }
        // The document always carries the normalized id it was opened under, whatever id the
        // stored content holds, so a later save writes back to the same place.
        document.treeId = treeId.toString()
        document.ensureDocumentId()
        // exportRuntimeOrWarning catches every failure, so a document that cannot be exported
        // still opens, with an empty scxmlXml and the error text as its only warning.
        val runtime = exportRuntimeOrWarning(treeId, document)
        return OpenResult(
            treeId = treeId,
            document = document,
            documentJson = StateTreeAuthoringCodec.encode(document),
            scxmlXml = runtime.scxml,
            warnings = runtime.warnings,
        )
    }

    /**
     * Saves in place: source and target are the same id, so the forwarded call takes the same-id
     * branch and never renames or deletes anything.
     */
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

    /**
     * Changes only the stored displayName. The sidecar is decoded to prove it is readable and to
     * collect warnings, but the write patches the "displayName" property on the raw parsed JSON,
     * so every other field is written back as stored instead of being re-encoded. The name is
     * trimmed and must not be blank, and a missing sidecar fails through error().
     */
    fun renameDisplayName(rawTreeId: String, rawDisplayName: String): RenameDisplayNameResult {
        val displayName = rawDisplayName.trim()
        require(displayName.isNotBlank()) { "状态树名称不能为空" }
        val treeId = normalizeTreeId(rawTreeId)
        requireActiveTreeId(treeId)
        val currentSidecar = StateTreeStorageService.readSidecar(treeId)
            ?: error("状态树不存在，无法修改名称")
        // A sidecar that fails to decode is reported as an IllegalStateException carrying the
        // decode failure as its cause, before anything is written.
        val document = runCatching { StateTreeAuthoringCodec.decode(currentSidecar, treeId.toString()) }
            .getOrElse { throw IllegalStateException("状态树文件已损坏，无法修改名称", it) }
        val root = JsonParser.parseString(currentSidecar).asJsonObject
        // Gathers the blueprint binding of every node and transition, asks storage for the
        // warnings of each bound blueprint and keeps each distinct warning once; elements without
        // a binding contribute nothing.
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

    /**
     * Chooses the path by comparing normalized ids. Equal ids save in place in one official
     * transaction. Differing ids go through renameAndSave with overwriteExisting false, so saving
     * onto an existing different tree throws StateTreeTargetAlreadyExistsException. Only the
     * target id is checked against the legacy default rule here.
     */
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

    /**
     * Moves a tree to a new id, saves the given document there and deletes the source afterwards.
     * overwriteTarget is true only when the ids differ and the target already exists, and that
     * case is refused unless overwriteExisting is set. With equal ids deleteSource has no effect,
     * because saveInternal deletes only when source and target differ.
     */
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
        val overwriteTarget = sourceTreeId != targetTreeId &&
            StateTreeStorageService.exists(targetTreeId)
        if (!overwriteExisting && overwriteTarget) {
            throw StateTreeTargetAlreadyExistsException(targetTreeId)
        }

        // When an existing target is about to be replaced, the document and blueprint changes are
        // checked before the transaction opens, so malformed JSON or a foreign blueprint ref fails
        // before any write.
        if (overwriteTarget) {
            precheckSaveInput(
                sourceTreeId = sourceTreeId,
                treeId = targetTreeId,
                documentJson = documentJson,
                blueprintWrites = blueprintWrites,
                deletedBlueprintRefs = deletedBlueprintRefs,
            )
        }

        // The copy and replace flags for generated blueprints follow overwriteTarget, so storage
        // copies and replaces the target's generated files only when an existing tree is
        // overwritten; otherwise moveGenerated runs with both flags false.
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

    /**
     * Copies a tree to a new id that goes through normalizeNewTreeId and must not exist yet. The
     * source is opened from its sidecar, SCXML or default, then given a new document id, the
     * target id and a copied name, so "巡逻" becomes "巡逻 副本". The save keeps the source, copies
     * generated blueprints under the new refs and reloads no running instances.
     */
    fun copy(sourceRawTreeId: String, targetRawTreeId: String): SaveResult {
        val sourceTreeId = normalizeTreeId(sourceRawTreeId)
        val targetTreeId = StateTreeIdRules.normalizeNewTreeId(targetRawTreeId, "dbe_npc")
        requireActiveTreeId(sourceTreeId)
        requireActiveTreeId(targetTreeId)
        check(!StateTreeStorageService.exists(targetTreeId)) { "状态树已存在：$targetTreeId" }
        val opened = open(sourceTreeId.toString()).document.apply {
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

    /**
     * The shared save pipeline, whose order matters because each stage consumes the refs and
     * writes produced by the stage before it. All generated-blueprint refs are first moved to
     * their canonical form for the target tree. The write list is then completed and filtered, and
     * only after that is anything written. It runs inside the caller's official transaction and
     * defers repository and reload work until after commit.
     */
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
        // The document id is kept if present and created otherwise, and treeId is forced to the
        // target even when the JSON was produced for the source tree.
        val document = StateTreeAuthoringCodec.decode(documentJson, treeId.toString())
        document.treeId = treeId.toString()
        document.ensureDocumentId()
        // Ownership is checked against both source and target before any migration, because during
        // a rename the editor may still send writes or deletes under the source tree's refs.
        validateGeneratedBlueprintChanges(sourceTreeId, treeId, blueprintWrites, deletedBlueprintRefs)
        // Rewrites every element binding to the ref generated from the target tree and element id,
        // moving or copying stored blueprints and sub-graphs, and returns old-to-new refs plus the
        // post-migration refs the document binds.
        val generatedBlueprintMigration = migrateGeneratedBlueprintBindings(
            sourceTreeId = sourceTreeId,
            treeId = treeId,
            document = document,
            copyGeneratedBlueprints = copyGeneratedBlueprints,
            replaceGeneratedBlueprints = replaceGeneratedBlueprints,
        )
        // Parent blueprints may still link sub-graphs under a ref that is no longer canonical for
        // their owner; this adds old-to-canonical rewrites for those links.
        val subGraphRefRewrites = reconcileSubGraphRefRewrites(
            treeId = treeId,
            document = document,
            blueprintWrites = blueprintWrites,
            refRewrites = generatedBlueprintMigration.refRewrites,
        )
        // With Kotlin map plus, a sub-graph rewrite replaces an element rewrite for the same old
        // ref.
        val allRefRewrites = generatedBlueprintMigration.refRewrites + subGraphRefRewrites
        // Creates a template blueprint for each bound element whose ref has neither an incoming
        // write nor a stored blueprint. This calls bindState and bindTransition, which attach a
        // new binding to every blueprint-capable node and every transition that had none, so the
        // saved document gains those bindings.
        val templateBlueprintWrites = generatedBlueprintTemplateWritesForSave(
            treeId = treeId,
            document = document,
            blueprintWrites = blueprintWrites,
            refRewrites = allRefRewrites,
        )
        // Templates come first, so when normalizeGeneratedBlueprintWrites keeps the last write per
        // ref, a caller's write wins over a template for the same ref.
        val writesWithTemplates = templateBlueprintWrites + blueprintWrites
        // Parent blueprints whose sub-graph bindings change under normalization are emitted again;
        // being appended after the other writes, they replace the earlier write for the same
        // parent ref.
        val blueprintWritesWithSubGraphParents = canonicalSubGraphParentWrites(
            treeId = treeId,
            document = document,
            blueprintWrites = writesWithTemplates,
            refRewrites = allRefRewrites,
        )
        val allBlueprintWritesBeforeSubGraphMetadata =
            writesWithTemplates + blueprintWritesWithSubGraphParents
        // The referenced set is the keep-list for everything below. It holds the direct bindings,
        // their rewritten refs and every sub-graph reachable from the parent JSON, taken first
        // from pending writes and then from stored blueprints.
        val referencedGeneratedRefs = collectReferencedGeneratedRefs(
            treeId = treeId,
            document = document,
            directRefs = generatedBlueprintMigration.referencedRefs,
            blueprintWrites = allBlueprintWritesBeforeSubGraphMetadata,
            refRewrites = allRefRewrites,
        )
        // Requested deletes of refs still in the keep-list are ignored, so a blueprint the
        // document binds cannot be removed by the same save.
        applyGeneratedBlueprintDeletes(deletedBlueprintRefs, referencedGeneratedRefs)
        // Metadata is synchronized after the deletes and against the full write list, so sub-graph
        // owner metadata reflects the canonical parent writes.
        val subGraphMetadataWrites = synchronizedSubGraphMetadataWrites(
            treeId = treeId,
            document = document,
            blueprintWrites = allBlueprintWritesBeforeSubGraphMetadata,
            refRewrites = allRefRewrites,
        )
        // Builds the final write list. Refs and embedded sub-graph refs are rewritten, writes to
        // refs the document no longer reaches are dropped, and one write per ref remains.
        val allBlueprintWrites = normalizeGeneratedBlueprintWrites(
            writes = allBlueprintWritesBeforeSubGraphMetadata + subGraphMetadataWrites,
            refRewrites = allRefRewrites,
            referencedRefs = referencedGeneratedRefs,
        )
        // Blueprints are written before the sidecar and runtime file, and cleanup and read-back
        // verification come only after all writes.
        StateTreeStorageService.writeGenerated(allBlueprintWrites)
        StateTreeStorageService.writeSidecar(
            treeId = treeId,
            content = StateTreeAuthoringCodec.encode(document),
        )
        val runtime = exportRuntimeOrWarning(treeId, document)
        // When export fails, the stored runtime SCXML is removed so no earlier runtime file stays
        // beside a draft whose runtime can no longer be built; the sidecar is still kept.
        if (runtime.valid) {
            StateTreeStorageService.writeRuntimeScxml(treeId, runtime.scxml)
        } else {
            StateTreeStorageService.deleteRuntimeScxml(treeId)
        }
        // Records the tree's display name in its package manifest; trees outside a package skip
        // this.
        updatePackageManifest(treeId, document)
        cleanupPackageGeneratedBlueprints(treeId, referencedGeneratedRefs)
        // Reads back the sidecar, the runtime file when the export was valid, and every written
        // blueprint, and throws IllegalStateException out of the save if any is missing.
        validateStorageSync(treeId, runtime.valid, allBlueprintWrites)

        // On a rename the default flag moves to the target before the source is deleted. Deleting
        // removes the source from its package manifest, after which its default flag could no
        // longer be read.
        if (deleteSource && sourceTreeId != treeId) {
            transferDefaultStateTree(sourceTreeId, treeId)
            delete(sourceTreeId.toString())
        }

        // The user message applies the naming rule of displayNameForMessage, so a tree with no
        // nodes is reported as "空".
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
        // Runs only after the official transaction commits. A valid definition replaces the
        // repository entry and optionally hot-reloads running managers, while an invalid draft
        // removes the tree from the repository. In both cases the state tree board is notified.
        StateTreeStorageService.afterOfficialCommit {
            if (runtime.valid) {
                StateTreeDefinitionRepository.put(
                    requireNotNull(runtime.definition),
                )
                if (reloadRunning) {
                    reloadRunningInstances(treeId)
                }
            } else {
                StateTreeDefinitionRepository.remove(treeId)
            }
            LocalStorageRefreshCenter.notifyBoardChange(
                LocalStorageBoard.STATE_TREE,
                treeId.toString(),
                LocalStorageAction.COMMIT_DRAFT,
                "state_tree_save",
            )
        }
        // The returned document is the post-migration one, so the editor receives the rewritten
        // refs and any bindings added while creating templates.
        return SaveResult(
            ok = true,
            message = message,
            openResult = OpenResult(
                treeId = treeId,
                document = document,
                documentJson = StateTreeAuthoringCodec.encode(document),
                scxmlXml = runtime.scxml,
                warnings = runtime.warnings,
            ),
            messageKey = messageKey,
            messageArgs = listOf(displayNameForMessage(document)),
        )
    }

    /**
     * Namespace used by create and createPackage for new tree ids; other methods write the same
     * "dbe_npc" value inline.
     */
    private const val DEFAULT_STATE_TREE_NAMESPACE = "dbe_npc"

    // Decodes the document and checks the blueprint changes before anything is written.
    private fun precheckSaveInput(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        documentJson: String,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite>,
        deletedBlueprintRefs: List<String>,
    ) {
        // The decoded document is discarded; the call only has to throw on input that saveInternal
        // would reject.
        StateTreeAuthoringCodec.decode(documentJson, treeId.toString())
        validateGeneratedBlueprintChanges(sourceTreeId, treeId, blueprintWrites, deletedBlueprintRefs)
    }

    // Every written or deleted blueprint must belong to the source or the target tree,
    // and every written blueprint must be a JSON object.
    private fun validateGeneratedBlueprintChanges(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite>,
        deletedBlueprintRefs: List<String>,
    ) {
        // Both ids are allowed so a rename can carry refs from the source tree; a write with a
        // blank ref fails requireOwned.
        val allowedTreeIds = setOf(sourceTreeId, treeId)
        blueprintWrites.forEach { write ->
            val ref = write.ref.trim()
            requireOwned(allowedTreeIds, ref)
            // Unparsable JSON becomes null and then fails the require, so a syntax error and a
            // JSON array both give IllegalArgumentException.
            val root = runCatching { JsonParser.parseString(write.json) }.getOrNull()
            require(root?.isJsonObject == true) { "\u72b6\u6001\u6811\u84dd\u56fe JSON \u65e0\u6548\uff1a$ref" }
        }
        // Blank delete refs are skipped instead of rejected, unlike blank write refs.
        deletedBlueprintRefs
            .map(String::trim)
            .filter { it.isNotBlank() }
            .forEach { requireOwned(allowedTreeIds, it) }
    }

    /**
     * Creates an empty default tree under a new id, using the rules for new ids and the default
     * namespace.
     */
    fun create(rawTreeId: String): SaveResult {
        val treeId = StateTreeIdRules.normalizeNewTreeId(rawTreeId, DEFAULT_STATE_TREE_NAMESPACE)
        requireActiveTreeId(treeId)
        // Refused here because the save below never overwrites.
        if (StateTreeStorageService.exists(treeId)) throw StateTreeTargetAlreadyExistsException(treeId)
        val document = StateTreeAuthoringDocument.createDefault(treeId.toString())
        // Goes through the single-id save, so the new tree runs the full save pipeline, including
        // template blueprints for bindable elements.
        return save(treeId.toString(), StateTreeAuthoringCodec.encode(document))
    }

    /**
     * Creates a package holding one default tree at dbe_npc:state_trees/<packageId>/main; a
     * cleaned package id guard gives dbe_npc:state_trees/guard/main. A blank display name falls
     * back to packageDisplayName, so town_guard becomes "town guard". An existing main tree for
     * that package id is refused with IllegalStateException.
     */
    fun createPackage(rawPackageId: String, displayName: String): StateTreePackageCreateResult =
        StateTreeStorageService.withOfficialTransaction {
            val packageId = StateTreePackageManifest.cleanPackageId(rawPackageId)
            requireActivePackageId(packageId)
            val cleanDisplayName = displayName.trim().ifBlank { packageDisplayName(packageId) }
            val treeId = ResourceLocation.fromNamespaceAndPath(DEFAULT_STATE_TREE_NAMESPACE, "state_trees/$packageId/main")
            if (StateTreeStorageService.exists(treeId)) throw IllegalStateException("\u72b6\u6001\u6811\u5305\u5df2\u5b58\u5728\uff1a$packageId")

            // The manifest is written before the tree is saved, so updatePackageManifest inside
            // the save finds it, keeps entry tree "main" and only upserts the tree's display name.
            StateTreeStorageService.writePackageManifest(
                treeId,
                StateTreePackageManifestCodec.encode(
                    StateTreePackageManifest.create(packageId, cleanDisplayName).apply {
                        entryTree = "main"
                    },
                ),
            )
            val document = StateTreeAuthoringDocument.createDefault(treeId.toString())
            // The nested save opens its own official transaction inside this one.
            val result = save(treeId.toString(), StateTreeAuthoringCodec.encode(document))
            StateTreePackageCreateResult(
                packageId,
                cleanDisplayName,
                result.openResult.treeId,
                result,
            )
        }

    /**
     * Renames a package's display name and, when the id changes, moves every tree of the package
     * under the new package path. The package must contain at least one listed tree, and a new id
     * must not already be used by any listed tree. Everything runs in one official transaction,
     * with each tree rename nesting its own.
     */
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
        val cleanDisplayName = displayName.trim().ifBlank { packageDisplayName(targetPackageId) }
        // Trees are sorted by id, so the first one, used below as the manifest marker, is the same
        // on every call.
        val packageTrees = listStateTrees()
            .filter { it.packageId == packageId }
            .mapNotNull { ResourceLocation.tryParse(it.id) }
            .distinct()
            .sortedBy { it.toString() }
        check(packageTrees.isNotEmpty()) { "状态树包不存在：$packageId" }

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
        // A blank entry tree is treated as "main".
        val sourceEntryTree = manifest.entryTree.takeIf(String::isNotBlank) ?: "main"

        if (targetPackageId != packageId) {
            // These values are captured before any tree moves, because renaming deletes each
            // source tree and removing the last tree from a package deletes the source manifest.
            val sourceDescription = manifest.description
            val sourceVersion = manifest.version
            val sourceDefaultEnabled = manifest.defaultEnabled
            val sourceDefaultBindings = manifest.defaultBindings.toList()

            // Every tree keeps its local id and namespace but moves under the target package path.
            val renamePlan = packageTrees.map { sourceTreeId ->
                val localTreeId = StateTreeIdRules.treeLocalId(sourceTreeId)
                // A blank namespace becomes "dbe_npc"; with local id patrol, a tree moves from
                // state_trees/old/patrol to state_trees/new/patrol.
                val targetTreeId = ResourceLocation.fromNamespaceAndPath(
                    sourceTreeId.namespace.ifBlank { "dbe_npc" },
                    "state_trees/$targetPackageId/$localTreeId"
                )
                sourceTreeId to targetTreeId
            }
            // Every target is checked before the first move, so a collision stops the rename with
            // no tree moved.
            renamePlan.forEach { (_, targetTreeId) ->
                check(!StateTreeStorageService.exists(targetTreeId)) { "状态树已存在：$targetTreeId" }
            }

            // All documents are opened before the first rename, so a tree that fails to open stops
            // the operation before any tree is moved.
            val renameDocuments = renamePlan.map { (sourceTreeId, targetTreeId) ->
                Triple(sourceTreeId, targetTreeId, open(sourceTreeId.toString()).document)
            }
            // The fourth positional argument is reloadRunning, set to false; overwriteExisting
            // keeps its false default, and the checks above already ensured no target exists.
            val renamedTreeResults = renameDocuments.map { (sourceTreeId, targetTreeId, sourceDocument) ->
                sourceDocument.treeId = targetTreeId.toString()
                val result = renameAndSave(
                    sourceTreeId.toString(),
                    targetTreeId.toString(),
                    StateTreeAuthoringCodec.encode(sourceDocument),
                    false
                ).openResult
                result.treeId to displayNameForMessage(result.document)
            }
            val renamedTreeIds = renamedTreeResults.map { it.first }
            val renamedLocalIds = renamedTreeIds.map { StateTreeIdRules.treeLocalId(it) }.toSet()
            // The source entry tree is kept when it was renamed; otherwise the first renamed
            // tree's local id is used, and "main" only when nothing was renamed.
            val targetEntryTree = sourceEntryTree.takeIf { it in renamedLocalIds }
                ?: renamedTreeIds.firstOrNull()?.let(StateTreeIdRules::treeLocalId)
                ?: "main"
            val entryTreeId = renamedTreeIds.firstOrNull { StateTreeIdRules.treeLocalId(it) == targetEntryTree }
                ?: renamedTreeIds.first()

            // The saves above already wrote a manifest at the target location through
            // updatePackageManifest, so it is read back and its package-level fields are
            // overwritten from the captured source values.
            val targetManifest = readPackageManifest(entryTreeId)
                ?: StateTreePackageManifest.create(targetPackageId, cleanDisplayName)
            targetManifest.id = targetPackageId
            targetManifest.displayName = cleanDisplayName
            targetManifest.description = sourceDescription
            targetManifest.version = sourceVersion
            targetManifest.entryTree = targetEntryTree
            targetManifest.defaultEnabled = sourceDefaultEnabled
            targetManifest.defaultBindings.clear()
            // Default bindings keep only renamed local ids. Source bindings [patrol, gone] with
            // renamed {main, patrol} give [patrol], and [gone] alone gives just the entry tree.
            val defaultBindings = sourceDefaultBindings
                .filter { it in renamedLocalIds }
                .ifEmpty { listOf(targetEntryTree) }
            targetManifest.defaultBindings.addAll(defaultBindings)
            // Each renamed tree is upserted with the display name its save reported.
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

        // With the same id, only the manifest's id and display name change, and an empty tree
        // index is filled from the trees found on storage.
        manifest.id = targetPackageId
        manifest.displayName = cleanDisplayName
        if (manifest.trees.isEmpty()) {
            packageTrees.forEach { treeId ->
                manifest.upsertTree(StateTreeIdRules.treeLocalId(treeId), stateTreeDisplayName(treeId.toString()))
            }
        }
        StateTreeStorageService.writePackageManifest(
            markerTreeId,
            StateTreePackageManifestCodec.encode(manifest)
        )
        // The entry tree id is the tree whose local id matches the manifest entry tree, or the
        // marker tree when none matches.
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

    /**
     * Deletes every listed tree of a package, then the package's orphaned generated blueprints
     * and, if empty, its directory. The display name is read first, since deleting the last tree
     * also removes the manifest.
     */
    fun deletePackage(rawPackageId: String): StateTreePackageDeleteResult =
        StateTreeStorageService.withOfficialTransaction {
            val packageId = StateTreePackageManifest.cleanPackageId(rawPackageId)
            val packageTrees = listStateTrees()
                .filter { it.packageId == packageId }
                .mapNotNull { ResourceLocation.tryParse(it.id) }
                .distinct()
            // Prefers the manifest display name of the first tree; a blank one falls back to the
            // name derived from the package id.
            val packageDisplayName = packageTrees.firstOrNull()?.let(::packageDisplayNameForTree)?.takeIf { it.isNotBlank() }
                ?: packageDisplayName(packageId)
            // Without any trees left, a default tree id still locates the package directory.
            val markerTreeId = packageTrees.firstOrNull()
                ?: ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/$packageId/main")
            // Each delete opens its own nested official transaction and removes its tree from the
            // package manifest.
            packageTrees.forEach { treeId -> delete(treeId.toString()) }
            StateTreeStorageService.deletePackageOrphanGenerated(markerTreeId)
            StateTreeStorageService.deletePackageDirectoryIfEmpty(markerTreeId)
            // With no trees found, no per-tree delete removed the manifest, so it is deleted here
            // directly before the directory removal is tried again.
            if (packageTrees.isEmpty()) {
                StateTreeStorageService.deletePackageManifest(markerTreeId)
                StateTreeStorageService.deletePackageDirectoryIfEmpty(markerTreeId)
            }
            StateTreePackageDeleteResult(packageId, packageDisplayName, packageTrees)
        }

    /**
     * Copies every tree of a package into a new package under the same local ids, then writes a
     * manifest for the copy. Source and target ids must differ, the target id must not be used by
     * any listed tree, and the source must contain at least one tree. Each tree goes through copy,
     * so tree display names also get the " 副本" suffix.
     */
    fun copyPackage(rawSourcePackageId: String, rawTargetPackageId: String): StateTreePackageCopyResult =
        StateTreeStorageService.withOfficialTransaction {
            val sourcePackageId = StateTreePackageManifest.cleanPackageId(rawSourcePackageId)
            val targetPackageId = StateTreePackageManifest.cleanPackageId(rawTargetPackageId)
            requireActivePackageId(sourcePackageId)
            requireActivePackageId(targetPackageId)
            check(sourcePackageId != targetPackageId) { "不能复制到同一个状态树包：$sourcePackageId" }
            check(listStateTrees().map { it.packageId }.filter { it.isNotBlank() }.toSet().contains(targetPackageId).not()) { "状态树包已存在：$targetPackageId" }
            val sourceTrees = listStateTrees()
                .filter { it.packageId == sourcePackageId }
                .mapNotNull { ResourceLocation.tryParse(it.id) }
                .distinct()
                .sortedBy { it.toString() }
            check(sourceTrees.isNotEmpty()) { "状态树包不存在：$sourcePackageId" }
            val sourceManifest = readPackageManifest(sourceTrees.first())
            // The package display name falls back to the name derived from the source id and then
            // gets the copy suffix.
            val displayName = sourceManifest?.displayName?.takeIf { it.isNotBlank() } ?: packageDisplayName(sourcePackageId)
            val cleanDisplayName = copyDisplayName(displayName)
            val sourceEntryTree = sourceManifest?.entryTree?.takeIf { it.isNotBlank() } ?: "main"

            val copiedTreeResults = sourceTrees.map { sourceTreeId ->
                val localTreeId = StateTreeIdRules.treeLocalId(sourceTreeId)
                val targetTreeId = ResourceLocation.fromNamespaceAndPath(
                    sourceTreeId.namespace.ifBlank { "dbe_npc" },
                    "state_trees/$targetPackageId/$localTreeId",
                )
                // copy normalizes the target with the new-id rules and fails if it already exists,
                // which stops the whole package copy.
                val result = copy(sourceTreeId.toString(), targetTreeId.toString()).openResult
                result.treeId to displayNameForMessage(result.document)
            }
            val copiedTrees = copiedTreeResults.map { it.first }
            // The copied tree matching the source entry tree becomes the entry; the first copied
            // tree is used when none matches.
            val entryTreeId = copiedTrees.firstOrNull { StateTreeIdRules.treeLocalId(it) == sourceEntryTree }
                ?: copiedTrees.first()
            val copiedLocalIds = copiedTrees.map { StateTreeIdRules.treeLocalId(it) }.toSet()
            val targetEntryTree = if (copiedLocalIds.contains(sourceEntryTree)) sourceEntryTree else StateTreeIdRules.treeLocalId(entryTreeId)

            // Each copy's save already created a manifest at the target through
            // updatePackageManifest, so it is read and then overwritten with the source package
            // fields.
            val targetManifest = readPackageManifest(entryTreeId)
                ?: StateTreePackageManifest.create(targetPackageId, cleanDisplayName)
            targetManifest.id = targetPackageId
            targetManifest.displayName = cleanDisplayName
            targetManifest.description = sourceManifest?.description.orEmpty()
            // A blank or missing source version keeps the target manifest's version; a missing
            // source manifest also keeps the target's defaultEnabled.
            targetManifest.version = sourceManifest?.version?.takeIf { it.isNotBlank() } ?: targetManifest.version
            targetManifest.entryTree = targetEntryTree
            targetManifest.defaultEnabled = sourceManifest?.defaultEnabled ?: targetManifest.defaultEnabled
            targetManifest.defaultBindings.clear()
            // As in renamePackage, bindings to trees that were not copied are dropped, and an
            // empty result falls back to the entry tree.
            targetManifest.defaultBindings.addAll(
                sourceManifest?.defaultBindings?.filter { it in copiedLocalIds }.orEmpty().ifEmpty { listOf(targetEntryTree) },
            )
            StateTreeStorageService.writePackageManifest(
                entryTreeId,
                StateTreePackageManifestCodec.encode(targetManifest),
            )
            // Local default ids are mapped back to copied tree ids; ids that match no copied tree
            // are dropped.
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

    /**
     * Sets or clears the default flag of one tree in its package manifest. The tree must exist in
     * the repository or storage and must lie inside a package. The manifest is created when
     * missing and its tree index is completed. Bindings to local ids that no longer exist are
     * removed before the manifest is written.
     */
    fun setDefaultStateTree(rawTreeId: String, enabled: Boolean): StateTreeDefaultResult {
        val treeId = normalizeTreeId(rawTreeId)
        requireActiveTreeId(treeId)
        // resolveExistingTree opens the tree when it is on storage, so a tree that fails to open
        // throws here.
        val resolvedTreeId = resolveExistingTree(rawTreeId) ?: treeId.takeIf(StateTreeStorageService::exists)
            ?: error("状态树不存在：$rawTreeId")
        val pathParts = StateTreeStorageService.pathParts(resolvedTreeId)
        val packageId = pathParts.packageId ?: error("旧状态树不属于状态树包，不能设为默认：$resolvedTreeId")
        val allTrees = listStateTreeIds()
            .map { normalizeTreeId(it) }
            .filter { StateTreeStorageService.pathParts(it).packageId == packageId }
            .distinct()
            .sortedBy { it.toString() }
        // Keys are local ids, so a tree at state_trees/guard/patrol is stored under patrol.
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
            // Bindings [main, old] with only main present leave [main], and defaultEnabled stays
            // true; removing the last binding makes it false.
            defaultBindings.removeIf { it !in knownTreeIdsByLocalId.keys }
            defaultEnabled = defaultBindings.isNotEmpty()
        }
        StateTreeStorageService.writePackageManifest(resolvedTreeId, StateTreePackageManifestCodec.encode(manifest))
        val defaultTreeIds = manifest.defaultTreeIds().mapNotNull(knownTreeIdsByLocalId::get)
        val displayName = manifest.displayName.trim().ifBlank { packageDisplayName(packageId) }
        return StateTreeDefaultResult(packageId, displayName, resolvedTreeId, enabled, defaultTreeIds)
    }

    /**
     * Ids that do not parse as ResourceLocation are skipped.
     */
    fun defaultStateTreeIds(): List<ResourceLocation> =
        listStateTrees()
            .filter { it.isDefaultTree }
            .mapNotNull { summary -> ResourceLocation.tryParse(summary.id) }

    /**
     * A blank name becomes "状态树 副本"; otherwise the trimmed name gets " 副本" appended.
     */
    private fun copyDisplayName(displayName: String): String {
        val base = displayName.trim().ifBlank { "状态树" }
        return "$base 副本"
    }

    // 删除在官方事务中执行；定义仓库、manager 与刷新通知在提交后处理。
    fun delete(rawTreeId: String): Boolean = StateTreeStorageService.withOfficialTransaction {
        val treeId = normalizeTreeId(rawTreeId)
        // Generated blueprints are deleted first and unconditionally; their result only feeds
        // existed, which is also true when tree files exist or the repository holds the
        // definition.
        var existed = deleteGeneratedBlueprints(treeId)
        existed = StateTreeStorageService.exists(treeId) || StateTreeDefinitionRepository.contains(treeId) || existed
        // Tree files go before the manifest entry, and removeTreeFromPackageManifest also deletes
        // the manifest and an empty package directory when this was the last tree.
        StateTreeStorageService.deleteTreeFiles(treeId)
        removeTreeFromPackageManifest(treeId)
        // Repository removal, stopping running instances and the refresh notice run only after commit, so a
        // rolled-back delete leaves loaded state untouched.
        StateTreeStorageService.afterOfficialCommit {
            StateTreeDefinitionRepository.remove(treeId)
            StateTreeManagerRegistry.forEach { uuid, manager -> stopDeletedTree(treeId, uuid, manager) }
            if (existed) {
                LocalStorageRefreshCenter.notifyBoardChange(
                    LocalStorageBoard.STATE_TREE,
                    treeId.toString(),
                    LocalStorageAction.DELETE,
                    "state_tree_delete"
                )
            }
        }
        // Reports whether anything was found to delete; the refresh notice above is sent only in
        // that case.
        existed
    }

    /**
     * A failure while deleting generated blueprints is logged and counts as nothing deleted, so
     * the tree deletion carries on.
     */
    private fun deleteGeneratedBlueprints(treeId: ResourceLocation): Boolean =
        runCatching { StateTreeStorageService.deleteGenerated(treeId) }
            .onFailure { error ->
                DbeNpc.LOGGER.warn("StateTreeAuthoringService: failed to delete generated blueprints for {}", treeId, error)
            }
            .getOrDefault(false)

    fun displayNameForMessage(rawTreeId: String): String {
        // 读取已有文档失败时降级为默认名称。
        val treeId = normalizeTreeId(rawTreeId)
        // Follows the same order as open: sidecar first, then imported SCXML, and null when
        // neither is stored.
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
        return document?.let(::displayNameForMessage) ?: "状态树"
    }

    /**
     * A document with no nodes is always "空", even with a display name; otherwise the trimmed
     * display name is used, or "状态树" when it is blank.
     */
    private fun displayNameForMessage(document: StateTreeAuthoringDocument): String {
        if (document.nodes.isEmpty()) {
            return "空"
        }
        return document.displayName.trim().ifBlank { "状态树" }
    }

    private fun cleanupPackageGeneratedBlueprints(treeId: ResourceLocation, currentTreeRefs: Set<String>) {
        // 生成蓝图复用属于同一状态树包时会共同保护；扫描失败保守保留，不能误删其他树依赖。
        val packageId = StateTreeStorageService.pathParts(treeId).packageId
        // A tree outside any package prunes only its own generated blueprints against the refs
        // just computed.
        if (packageId == null) {
            StateTreeStorageService.deleteUnreferencedGenerated(treeId, currentTreeRefs)
            return
        }
        val packageTreeIds = listStateTreeIds()
            .map { normalizeTreeId(it) }
            .filter { StateTreeStorageService.pathParts(it).packageId == packageId }
            .distinct()
        // Each tree of the package prunes its own generated blueprints. The saved tree uses the
        // freshly computed refs rather than re-reading its sidecar, so the keep-list includes this
        // save's rewrites and sub-graph writes.
        for (candidateTreeId in packageTreeIds) {
            val referencedRefs = if (candidateTreeId == treeId) {
                currentTreeRefs
            } else {
                readReferencedGeneratedRefs(candidateTreeId) ?: continue
            }
            StateTreeStorageService.deleteUnreferencedGenerated(candidateTreeId, referencedRefs)
        }
        // Package-level orphans are pruned only after every tree has been processed.
        StateTreeStorageService.deletePackageOrphanGenerated(treeId)
    }

    /**
     * Computes the keep-list of another stored tree from its sidecar; null when the sidecar is
     * missing or fails to decode.
     */
    private fun readReferencedGeneratedRefs(treeId: ResourceLocation): Set<String>? {
        val sidecar = StateTreeStorageService.readSidecar(treeId) ?: return null
        val document = runCatching {
            StateTreeAuthoringCodec.decode(sidecar, treeId.toString())
        }.getOrNull() ?: return null
        return collectReferencedGeneratedRefs(treeId, document, generatedBlueprintRefs(document))
    }

    /**
     * Trimmed, non-blank refs bound by nodes and transitions, exactly as stored in the document
     * without any rewrite.
     */
    private fun generatedBlueprintRefs(document: StateTreeAuthoringDocument): Set<String> {
        return (document.nodes.mapNotNull { node ->
            node.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() }
        } + document.transitions.mapNotNull { transition ->
            transition.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() }
        }).toSet()
    }

    /**
     * Builds the keep-list of generated refs from the direct refs, each element ref after
     * rewriting, and every sub-graph ref reachable from that element's blueprint. Each element
     * starts a fresh visited set, so a sub-graph shared by two owners is walked for each, while
     * cycles within one owner stop. A node bound to A with rewrite A to B adds B and the
     * sub-graphs found in B's JSON.
     */
    private fun collectReferencedGeneratedRefs(
        treeId: ResourceLocation,
        document: StateTreeAuthoringDocument,
        directRefs: Set<String>,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite> = emptyList(),
        refRewrites: Map<String, String> = emptyMap()
    ): Set<String> {
        val refs = linkedSetOf<String>()
        refs.addAll(directRefs)
        val writeJsonByRef = blueprintWriteJsonByRef(blueprintWrites, refRewrites)
        document.nodes.forEach { node ->
            node.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() }?.let { ref ->
                refs.add(refRewrites[ref] ?: ref)
                refs.addAll(
                    referencedSubGraphRefsForOwner(
                        treeId,
                        BlueprintSubGraphOwnerType.STATE,
                        node.id,
                        ref,
                        writeJsonByRef,
                        refRewrites,
                        linkedSetOf()
                    )
                )
            }
        }
        document.transitions.forEach { transition ->
            transition.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() }?.let { ref ->
                refs.add(refRewrites[ref] ?: ref)
                refs.addAll(
                    referencedSubGraphRefsForOwner(
                        treeId,
                        BlueprintSubGraphOwnerType.TRANSITION,
                        transition.id,
                        ref,
                        writeJsonByRef,
                        refRewrites,
                        linkedSetOf()
                    )
                )
            }
        }
        return refs
    }

    /**
     * Collects template writes for element blueprints that do not exist yet. Only nodes accepted
     * by nodeSupportsBlueprint are bound, and the initial state gets the empty-state template
     * flag; every transition is bound.
     */
    private fun generatedBlueprintTemplateWritesForSave(
        treeId: ResourceLocation,
        document: StateTreeAuthoringDocument,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite>,
        refRewrites: Map<String, String>
    ): List<StateTreeGeneratedBlueprintWrite> {
        // The keys include both raw and rewritten refs, so a caller write under either ref
        // suppresses the template.
        val incomingRefs = blueprintWriteJsonByRef(blueprintWrites, refRewrites).keys
        val writes = linkedMapOf<String, StateTreeGeneratedBlueprintWrite>()
        document.nodes
            .filter { StateTreeElementRules.nodeSupportsBlueprint(it) }
            .forEach { node ->
                addGeneratedBlueprintTemplateWrite(
                    writes,
                    incomingRefs,
                    bindState(document, treeId, node.id).binding,
                    StateTreeEditorElementKind.STATE,
                    node.id,
                    document.initialStateId == node.id
                )
            }
        document.transitions.forEach { transition ->
            addGeneratedBlueprintTemplateWrite(
                writes,
                incomingRefs,
                bindTransition(document, treeId, transition.id).binding,
                StateTreeEditorElementKind.TRANSITION,
                transition.id
            )
        }
        return writes.values.toList()
    }

    private fun addGeneratedBlueprintTemplateWrite(
        writes: MutableMap<String, StateTreeGeneratedBlueprintWrite>,
        incomingRefs: Set<String>,
        binding: StateTreeBlueprintBinding,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        emptyStateTemplate: Boolean = false
    ) {
        val ref = binding.ref.trim()
        // No template is produced for a blank ref, a ref the caller writes, or a ref already
        // stored; keying by ref collapses duplicates.
        if (ref.isBlank() || ref in incomingRefs || StateTreeStorageService.readGenerated(ref) != null) {
            return
        }
        writes[ref] = StateTreeGeneratedBlueprintWrite(
            ref = ref,
            json = StateTreeBlueprintTemplateFactory.create(binding, elementKind, elementId, emptyStateTemplate)
        )
    }

    /**
     * Maps each written ref, and its rewritten ref when there is one, to the write's JSON, with a
     * later write for the same ref replacing an earlier one. A write to a with rewrite a to b
     * yields {a: json, b: json}.
     */
    private fun blueprintWriteJsonByRef(
        writes: List<StateTreeGeneratedBlueprintWrite>,
        refRewrites: Map<String, String>
    ): Map<String, String> {
        if (writes.isEmpty()) {
            return emptyMap()
        }
        val map = mutableMapOf<String, String>()
        writes.forEach { write ->
            val ref = write.ref.trim().takeIf { it.isNotBlank() } ?: return@forEach
            map[ref] = write.json
            refRewrites[ref]?.trim()?.takeIf { it.isNotBlank() }?.let { map[it] = write.json }
        }
        return map
    }

    // Refreshes the owner metadata of every sub-graph blueprint linked from a parent blueprint.
    private fun synchronizedSubGraphMetadataWrites(
        treeId: ResourceLocation,
        document: StateTreeAuthoringDocument,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite>,
        refRewrites: Map<String, String>
    ): List<StateTreeGeneratedBlueprintWrite> {
        val writesByRef = blueprintWriteJsonByRef(blueprintWrites, refRewrites)
        val metadataWrites = linkedMapOf<String, StateTreeGeneratedBlueprintWrite>()
        parentBlueprintsForDocument(document, refRewrites).forEach { parent ->
            val parentJson = writesByRef[parent.ref] ?: StateTreeStorageService.readGenerated(parent.ref) ?: return@forEach
            StateTreeBlueprintEventExtractor.extractSubGraphLinks(parentJson).forEach { link ->
                val subGraphId = link.subGraphId.trim()
                // The canonical ref for this owner and sub-graph id; unsafe ids give null and the
                // link is skipped.
                val expectedRef = generatedSubGraphRef(treeId, parent.ownerType, parent.ownerId, subGraphId) ?: return@forEach
                val rawLinkRef = link.ref.trim()
                val rewrittenRef = refRewrites[rawLinkRef].orEmpty()
                // Sub-graph content is looked up under the canonical ref and under the rewrite of
                // the link's ref, first among pending writes and then on storage; a link with
                // content in neither place produces no write.
                val writeRefs = listOf(expectedRef, rewrittenRef)
                    .filter { it.isNotBlank() }
                    .distinct()
                val diskRefs = listOf(expectedRef, rewrittenRef)
                    .filter { it.isNotBlank() }
                    .distinct()
                val sourceJson = writeRefs.firstNotNullOfOrNull { writesByRef[it] }
                    ?: diskRefs.firstNotNullOfOrNull { StateTreeStorageService.readGenerated(it) }
                    ?: return@forEach
                // A blank link display name falls back to the sub-graph id.
                val graphName = link.displayName.takeIf { it.isNotBlank() } ?: subGraphId
                val ownerKind = if (parent.ownerType == BlueprintSubGraphOwnerType.TRANSITION) {
                    StateTreeEditorElementKind.TRANSITION
                } else {
                    StateTreeEditorElementKind.STATE
                }
                val updatedJson = cn.velvatec.blueprint.subgraph.transform.StateTreeMgmcSubGraphWrapper.updateSubGraphMetadata(
                    sourceJson,
                    expectedRef,
                    ownerKindName(parent.ownerType),
                    parent.ownerId,
                    subGraphId,
                    graphName
                )
                // The updated content is always written under the canonical ref, whatever ref it
                // was read from.
                metadataWrites[expectedRef] = StateTreeGeneratedBlueprintWrite(expectedRef, updatedJson)
            }
        }
        return metadataWrites.values.toList()
    }

    /**
     * Normalizes each parent blueprint's sub-graph bindings to this tree and owner, emitting a
     * write only for parents whose JSON changed; parents are read from pending writes first, then
     * storage.
     */
    private fun canonicalSubGraphParentWrites(
        treeId: ResourceLocation,
        document: StateTreeAuthoringDocument,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite>,
        refRewrites: Map<String, String>
    ): List<StateTreeGeneratedBlueprintWrite> {
        val writesByRef = blueprintWriteJsonByRef(blueprintWrites, refRewrites)
        val normalizedWrites = linkedMapOf<String, StateTreeGeneratedBlueprintWrite>()
        parentBlueprintsForDocument(document, refRewrites).forEach { parent ->
            val parentJson = writesByRef[parent.ref] ?: StateTreeStorageService.readGenerated(parent.ref) ?: return@forEach
            val result = StateTreeMgmcSubGraphWrapper.normalizeSubGraphBindings(
                parentJson,
                treeId.toString(),
                ownerKindName(parent.ownerType),
                parent.ownerId
            )
            if (result.changed) {
                normalizedWrites[parent.ref] = StateTreeGeneratedBlueprintWrite(parent.ref, result.parentJson)
            }
        }
        return normalizedWrites.values.toList()
    }

    /**
     * Lists each element's bound blueprint as a sub-graph parent, using the rewritten ref when one
     * exists, with the element as owner.
     */
    private fun parentBlueprintsForDocument(
        document: StateTreeAuthoringDocument,
        refRewrites: Map<String, String>
    ): List<SubGraphParentBlueprint> {
        val parents = mutableListOf<SubGraphParentBlueprint>()
        document.nodes.forEach { node ->
            val rawRef = node.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() } ?: return@forEach
            parents += SubGraphParentBlueprint(
                ref = refRewrites[rawRef] ?: rawRef,
                ownerType = BlueprintSubGraphOwnerType.STATE,
                ownerId = node.id
            )
        }
        document.transitions.forEach { transition ->
            val rawRef = transition.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() } ?: return@forEach
            parents += SubGraphParentBlueprint(
                ref = refRewrites[rawRef] ?: rawRef,
                ownerType = BlueprintSubGraphOwnerType.TRANSITION,
                ownerId = transition.id
            )
        }
        return parents
    }

    /**
     * Other owner types fall back to the upper-cased owner type id.
     */
    private fun ownerKindName(ownerType: BlueprintSubGraphOwnerType): String {
        return when (ownerType) {
            BlueprintSubGraphOwnerType.STATE -> "STATE"
            BlueprintSubGraphOwnerType.TRANSITION -> "TRANSITION"
            else -> ownerType.id.uppercase()
        }
    }

    /**
     * Finds sub-graph links whose ref is not canonical for their owner and returns
     * old-to-canonical rewrites. Parents come from element bindings and from any written ref that
     * parses as a generated sub-graph or element ref of this tree. That covers sub-graphs which
     * link further sub-graphs. Links that resolve to a different owner stay unchanged.
     */
    private fun reconcileSubGraphRefRewrites(
        treeId: ResourceLocation,
        document: StateTreeAuthoringDocument,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite>,
        refRewrites: Map<String, String>,
    ): Map<String, String> {
        val writeJsonByRef = blueprintWriteJsonByRef(blueprintWrites, refRewrites)
        val parentBlueprints = linkedMapOf<String, SubGraphParentBlueprint>()
        document.nodes.forEach { node ->
            node.blueprint?.ref?.trim()?.takeIf(String::isNotBlank)?.let { ref ->
                parentBlueprints[refRewrites[ref] ?: ref] = SubGraphParentBlueprint(
                    ref = refRewrites[ref] ?: ref,
                    ownerType = BlueprintSubGraphOwnerType.STATE,
                    ownerId = node.id,
                )
            }
        }
        document.transitions.forEach { transition ->
            transition.blueprint?.ref?.trim()?.takeIf(String::isNotBlank)?.let { ref ->
                parentBlueprints[refRewrites[ref] ?: ref] = SubGraphParentBlueprint(
                    ref = refRewrites[ref] ?: ref,
                    ownerType = BlueprintSubGraphOwnerType.TRANSITION,
                    ownerId = transition.id,
                )
            }
        }
        // Later entries replace earlier ones with the same ref, so a written blueprint's own owner
        // overrides the element that binds it.
        blueprintWrites.forEach { write ->
            val ref = refRewrites[write.ref.trim()] ?: write.ref.trim()
            subGraphParentBlueprintFromRef(treeId, ref)?.let { parentBlueprint ->
                parentBlueprints[ref] = parentBlueprint
            }
        }

        val rewrites = linkedMapOf<String, String>()
        parentBlueprints.values.forEach { parentBlueprint ->
            val json = writeJsonByRef[parentBlueprint.ref]
                ?: StateTreeStorageService.readGenerated(parentBlueprint.ref)
                ?: return@forEach
            StateTreeBlueprintEventExtractor.extractSubGraphLinks(json).forEach { subGraph ->
                val oldRef = subGraph.ref.trim().takeIf(String::isNotBlank) ?: return@forEach
                // Links whose ref does not parse, or is not a generated sub-graph ref of this
                // tree, are left alone.
                val oldId = ResourceLocation.tryParse(oldRef) ?: return@forEach
                val oldReference = StateTreeStorageService.generatedSubGraphReferenceFromRef(oldId, treeId)
                    ?: return@forEach
                if (
                    oldReference.owner.ownerType != parentBlueprint.ownerType ||
                    oldReference.owner.ownerId != parentBlueprint.ownerId
                ) {
                    return@forEach
                }
                val newRef = generatedSubGraphRef(
                    treeId = treeId,
                    ownerType = parentBlueprint.ownerType,
                    ownerId = parentBlueprint.ownerId,
                    subGraphId = subGraph.subGraphId,
                ) ?: return@forEach
                // Only links whose canonical ref differs produce a rewrite; a link that is already
                // canonical adds nothing.
                if (oldRef != newRef) {
                    rewrites[oldRef] = newRef
                }
            }
        }
        return rewrites
    }

    /**
     * Works out which owner a ref belongs to by trying, in order, a generated sub-graph ref, a
     * generated state ref and a generated transition ref of this tree; null when none matches or
     * the element id is blank.
     */
    private fun subGraphParentBlueprintFromRef(treeId: ResourceLocation, ref: String): SubGraphParentBlueprint? {
        val id = ResourceLocation.tryParse(ref.trim()) ?: return null
        StateTreeStorageService.generatedSubGraphReferenceFromRef(id, treeId)?.let { reference ->
            return SubGraphParentBlueprint(
                ref = ref,
                ownerType = reference.owner.ownerType,
                ownerId = reference.owner.ownerId,
            )
        }
        StateTreeStorageService.generatedElementIdFromRef(id, treeId, StateTreeEditorElementKind.STATE)
            ?.takeIf(String::isNotBlank)
            ?.let { return SubGraphParentBlueprint(ref, BlueprintSubGraphOwnerType.STATE, it) }
        StateTreeStorageService.generatedElementIdFromRef(id, treeId, StateTreeEditorElementKind.TRANSITION)
            ?.takeIf(String::isNotBlank)
            ?.let { return SubGraphParentBlueprint(ref, BlueprintSubGraphOwnerType.TRANSITION, it) }
        return null
    }

    // visitedRefs keeps the recursion from looping on sub-graphs that reference each other.
    private fun referencedSubGraphRefsForOwner(
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        ownerId: String,
        parentRef: String,
        writeJsonByRef: Map<String, String>,
        refRewrites: Map<String, String>,
        visitedRefs: MutableSet<String>,
    ): Set<String> {
        // A rewritten ref takes precedence, and a blank parent ref yields an empty set.
        val normalizedParentRef = refRewrites[parentRef.trim()] ?: parentRef.trim().takeIf(String::isNotBlank)
            ?: return emptySet()
        // The visit check uses the rewritten ref, so an old ref and its rewrite count as one
        // visit.
        if (!visitedRefs.add(normalizedParentRef)) {
            return emptySet()
        }
        val json = writeJsonByRef[normalizedParentRef] ?: StateTreeStorageService.readGenerated(normalizedParentRef)
            ?: return emptySet()
        val refs = linkedSetOf<String>()
        // Sub-graph ids found in the JSON are resolved under the current owner, giving the
        // canonical ref, and each is searched recursively.
        StateTreeBlueprintEventExtractor.extractSubGraphIds(json)
            .asSequence()
            .map { it.trim() }
            .filter(String::isNotBlank)
            .distinct()
            .forEach { subGraphId ->
                val ref = generatedSubGraphRef(treeId, ownerType, ownerId, subGraphId) ?: return@forEach
                refs.add(ref)
                refs.addAll(
                    referencedSubGraphRefsForOwner(
                        treeId = treeId,
                        ownerType = ownerType,
                        ownerId = ownerId,
                        parentRef = ref,
                        writeJsonByRef = writeJsonByRef,
                        refRewrites = refRewrites,
                        visitedRefs = visitedRefs,
                    )
                )
            }
        // Explicit sub-graph refs are resolved to their own owner, preferring the owner of the
        // rewritten ref and falling back to the original. Nested sub-graphs owned by another
        // element are therefore followed under that owner.
        StateTreeBlueprintEventExtractor.extractSubGraphRefs(json)
            .asSequence()
            .map { it.trim() }
            .filter(String::isNotBlank)
            .distinct()
            .forEach { rawRef ->
                val id = ResourceLocation.tryParse(rawRef) ?: return@forEach
                val reference = StateTreeStorageService.generatedSubGraphReferenceFromRef(id, treeId) ?: return@forEach
                val ref = refRewrites[id.toString()] ?: id.toString()
                refs.add(ref)
                val rewrittenId = ResourceLocation.tryParse(ref) ?: return@forEach
                val rewrittenReference = StateTreeStorageService.generatedSubGraphReferenceFromRef(rewrittenId, treeId)
                    ?: reference
                refs.addAll(
                    referencedSubGraphRefsForOwner(
                        treeId = treeId,
                        ownerType = rewrittenReference.owner.ownerType,
                        ownerId = rewrittenReference.owner.ownerId,
                        parentRef = ref,
                        writeJsonByRef = writeJsonByRef,
                        refRewrites = refRewrites,
                        visitedRefs = visitedRefs,
                    )
                )
            }
        return refs
    }

    /**
     * Returns the canonical sub-graph ref as text, or null when the owner id or sub-graph id fails
     * isSafeId, which callers treat as no link.
     */
    private fun generatedSubGraphRef(
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        ownerId: String,
        subGraphId: String,
    ): String? {
        if (!BlueprintSubGraphNameRules.isSafeId(ownerId) || !BlueprintSubGraphNameRules.isSafeId(subGraphId)) {
            return null
        }
        return StateTreeStorageService.generatedSubGraphRef(
            treeId = treeId,
            ownerType = ownerType,
            ownerId = ownerId,
            subGraphId = subGraphId,
        ).toString()
    }

    /**
     * Reads back what the save should have written. A missing sidecar, a missing runtime file
     * after a valid export, or a missing blueprint write throws IllegalStateException out of the
     * save.
     */
    private fun validateStorageSync(
        treeId: ResourceLocation,
        runtimeValid: Boolean,
        writtenBlueprints: List<StateTreeGeneratedBlueprintWrite>,
    ) {
        check(StateTreeStorageService.readSidecar(treeId) != null) {
            "\u72b6\u6001\u6811\u4fdd\u5b58\u6821\u9a8c\u5931\u8d25\uff1a\u7f16\u8f91\u6587\u4ef6\u7f3a\u5931\uff1a$treeId"
        }
        if (runtimeValid) {
            check(StateTreeStorageService.readScxml(treeId) != null) {
                "\u72b6\u6001\u6811\u4fdd\u5b58\u6821\u9a8c\u5931\u8d25\uff1a\u8fd0\u884c\u6587\u4ef6\u7f3a\u5931\uff1a$treeId"
            }
        }
        writtenBlueprints.forEach { write ->
            check(StateTreeStorageService.readGenerated(write.ref) != null) {
                "\u72b6\u6001\u6811\u4fdd\u5b58\u6821\u9a8c\u5931\u8d25\uff1a\u84dd\u56fe\u5199\u5165\u7f3a\u5931\uff1a${write.ref}"
            }
        }
    }

    /**
     * Migrates every element binding to the target tree and returns old-to-new refs plus the refs
     * bound after migration; each binding's ref is rewritten before it is added.
     */
    private fun migrateGeneratedBlueprintBindings(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        document: StateTreeAuthoringDocument,
        copyGeneratedBlueprints: Boolean = false,
        replaceGeneratedBlueprints: Boolean = false,
    ): GeneratedBlueprintReconcileResult {
        val refRewrites = linkedMapOf<String, String>()
        val referencedRefs = linkedSetOf<String>()

        document.nodes.forEach { node ->
            val binding = node.blueprint ?: return@forEach
            refRewrites.putAll(
                migrateGeneratedBlueprintBinding(
                    sourceTreeId = sourceTreeId,
                    treeId = treeId,
                    binding = binding,
                    elementKind = StateTreeEditorElementKind.STATE,
                    elementId = node.id,
                    copyGeneratedBlueprints = copyGeneratedBlueprints,
                    replaceGeneratedBlueprints = replaceGeneratedBlueprints,
                )
            )
            referencedRefs.add(binding.ref)
        }
        document.transitions.forEach { transition ->
            val binding = transition.blueprint ?: return@forEach
            refRewrites.putAll(
                migrateGeneratedBlueprintBinding(
                    sourceTreeId = sourceTreeId,
                    treeId = treeId,
                    binding = binding,
                    elementKind = StateTreeEditorElementKind.TRANSITION,
                    elementId = transition.id,
                    copyGeneratedBlueprints = copyGeneratedBlueprints,
                    replaceGeneratedBlueprints = replaceGeneratedBlueprints,
                )
            )
            referencedRefs.add(binding.ref)
        }
        return GeneratedBlueprintReconcileResult(
            refRewrites = refRewrites,
            referencedRefs = referencedRefs,
        )
    }

    /** 将生成的蓝图及其子图迁移到新元素对应的引用，返回旧引用到新引用的映射。 */
    private fun migrateGeneratedBlueprintBinding(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        binding: StateTreeBlueprintBinding,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        copyGeneratedBlueprints: Boolean,
        replaceGeneratedBlueprints: Boolean = false,
    ): Map<String, String> {
        val oldRef = ResourceLocation.tryParse(binding.ref)
        val newRef = generatedBlueprintRef(treeId, elementKind, elementId)
        val oldRefText = binding.ref.trim()
        val newRefText = newRef.toString()
        // The old element id is looked up under the source tree first, then the target, so refs
        // generated by either tree are recognized during a rename.
        val oldElementId = generatedElementIdFromBinding(sourceTreeId, treeId, binding, elementKind)
        // Both the recorded blueprint name and the flat name of the old ref are offered, trimmed
        // and without blanks, so storage can find the blueprint under either name.
        val oldNames = listOfNotNull(binding.blueprintName, oldRef?.let(::flatBlueprintName))
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
        val newName = flatBlueprintName(newRef)
        // Storage is touched only when the ref or recorded name differs from the canonical one.
        // Renaming a tree changes every element's generated ref, so each binding moves, while
        // re-saving in place leaves canonical bindings alone.
        if (oldRefText != newRefText || binding.blueprintName != newName) {
            StateTreeStorageService.moveGenerated(
                oldNames = oldNames,
                newName = newName,
                newRef = newRefText,
                elementKind = elementKind,
                elementId = elementId,
                displayName = binding.displayName.ifBlank { "蓝图" },
                oldRefs = listOf(oldRefText),
                copyGeneratedBlueprints = copyGeneratedBlueprints,
                replaceTarget = replaceGeneratedBlueprints,
            )
        }
        // Sub-graphs are moved only when the old ref was generated for this element kind by the
        // source or target tree; otherwise no sub-graph move happens.
        if (oldElementId != null) {
            StateTreeStorageService.moveGeneratedSubGraphs(
                sourceTreeId = sourceTreeId,
                treeId = treeId,
                ownerType = subGraphOwnerType(elementKind),
                oldOwnerId = oldElementId,
                newOwnerId = elementId,
                copyGeneratedBlueprints = copyGeneratedBlueprints,
                replaceTarget = replaceGeneratedBlueprints,
            )
        }
        binding.ref = newRefText
        // The action ref follows only when it pointed at the same blueprint as the main ref.
        if (binding.actionRef == oldRefText) {
            binding.actionRef = newRefText
        }
        binding.blueprintName = newName
        // An empty old ref or an unchanged ref gives no rewrite entry.
        return if (oldRefText.isNotBlank() && oldRefText != newRefText) mapOf(oldRefText to newRefText) else emptyMap()
    }

    /**
     * Trims the combined ids and drops blanks and the legacy default tree, then deduplicates and
     * sorts them as strings.
     */
    fun listStateTreeIds(): List<String> {
        /* 合并索引中的定义与存储中的状态树文件 */
        val fromIndex = StateTreePackModule.getExistingGenericDefs().map { it.toString() }
        val fromFiles = StateTreeStorageService.listTreeIds()
        return (fromIndex + fromFiles).asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .filterNot { StateTreeIdRules.isLegacyDefaultTree(normalizeTreeId(it)) }
            .distinct()
            .sorted()
            .toList()
    }

    /**
     * Builds one summary per listed tree; each reads the tree's sidecar for its display name and
     * its package manifest, so the cost grows with the number of trees.
     */
    fun listStateTrees(): List<StateTreeSummary> {
        return listStateTreeIds().map { raw ->
            val treeId = normalizeTreeId(raw)
            val parts = StateTreeStorageService.pathParts(treeId)
            val manifest = readPackageManifest(treeId)
            // id keeps the raw listed string; a tree outside a package has an empty packageId, and
            // isDefaultPackage is true when the manifest names any default tree.
            StateTreeSummary(
                id = raw,
                displayName = stateTreeDisplayName(treeId.toString()),
                packageId = parts.packageId.orEmpty(),
                packageDisplayName = manifest?.displayName?.trim()?.takeIf { it.isNotBlank() }
                    ?: packageDisplayNameForTree(treeId),
                packageEntryTree = manifest?.entryTree.orEmpty(),
                isDefaultTree = manifest?.isTreeDefault(parts.treeLocalId) ?: false,
                isDefaultPackage = manifest?.defaultTreeIds()?.isNotEmpty() == true,
            )
        }
    }

    /**
     * Takes the display name from the sidecar and falls back to the id when the sidecar is
     * missing, fails to decode or gives a blank name. A blank-named tree at
     * state_trees/guard/patrol shows as patrol, while a tree with no nodes shows "空".
     */
    fun stateTreeDisplayName(rawTreeId: String): String {
        val treeId = normalizeTreeId(rawTreeId)
        val sidecar = StateTreeStorageService.readSidecar(treeId)
        if (sidecar != null) {
            runCatching {
                StateTreeAuthoringCodec.decode(sidecar, treeId.toString())
                    .also(StateTreeAuthoringDocument::ensureDocumentId)
                    .let { stateTreeDisplayName(it) }
            }.getOrNull()?.takeIf(String::isNotBlank)?.let { return it }
        }
        return fallbackStateTreeDisplayName(treeId)
    }

    private fun stateTreeDisplayName(document: StateTreeAuthoringDocument): String {
        return if (document.nodes.isEmpty()) "空" else document.displayName.trim()
    }

    /**
     * Returns the id only for trees that exist. A repository hit returns without reading storage,
     * while a stored tree is opened first, so any failure while opening reaches the caller. The
     * legacy default tree resolves to null.
     */
    fun resolveExistingTree(rawTreeId: String): ResourceLocation? {
        val treeId = normalizeTreeId(rawTreeId)
        if (StateTreeIdRules.isLegacyDefaultTree(treeId)) return null
        if (StateTreeDefinitionRepository.contains(treeId)) return treeId
        if (!StateTreeStorageService.exists(treeId)) return null
        open(treeId.toString())
        return treeId
    }

    /**
     * Refuses the legacy default tree with IllegalStateException before a tree is read or written.
     */
    private fun requireActiveTreeId(treeId: ResourceLocation) {
        check(!StateTreeIdRules.isLegacyDefaultTree(treeId)) { "旧默认状态树已禁用" }
    }

    /**
     * Package counterpart, called by the operations that create, rename or copy packages.
     */
    private fun requireActivePackageId(packageId: String) {
        check(!StateTreeIdRules.isLegacyDefaultPackage(packageId)) { "旧默认状态树包已禁用" }
    }

    /**
     * Prepares one element's blueprint for the editor. The document comes from storage, or from
     * the editor's unsaved JSON, in which case no runtime export happens. The element's binding is
     * created or normalized only in memory, and the document is not saved here. Normalization can
     * still move stored generated blueprints to canonical names. The blueprint JSON is the stored
     * one or a fresh template.
     */
    fun createOrOpenBlueprint(
        rawTreeId: String,
        rawElementKind: String,
        elementId: String,
        documentJson: String = "",
        reloadRunning: Boolean = true,
    ): BlueprintOpenResult {
        val treeId = normalizeTreeId(rawTreeId)
        val opened = if (documentJson.isBlank()) {
            open(treeId.toString())
        } else {
            val document = StateTreeAuthoringCodec.decode(documentJson, treeId.toString())
            document.treeId = treeId.toString()
            document.ensureDocumentId()
            OpenResult(
                treeId = treeId,
                document = document,
                documentJson = StateTreeAuthoringCodec.encode(document),
                scxmlXml = "",
                warnings = emptyList(),
            )
        }
        val document = opened.document
        // An unknown kind returns ok false with empty blueprint fields instead of throwing.
        val kind = runCatching {
            StateTreeEditorElementKind.valueOf(rawElementKind.uppercase(Locale.ROOT))
        }.getOrNull() ?: return BlueprintOpenResult(false, "蓝图入口无效。", opened, "", "", "")
        if (!StateTreeElementRules.supportsBlueprint(document, kind, elementId)) {
            return BlueprintOpenResult(
                ok = false,
                message = StateTreeElementRules.unsupportedBlueprintMessage(document, kind, elementId),
                openResult = opened,
                blueprintRef = "",
                blueprintName = "",
                blueprintDisplayName = "",
            )
        }
        // Creating a binding marks the result changed, and normalizing an existing one marks it
        // changed when its ref or name moved.
        val bindingResult = when (kind) {
            StateTreeEditorElementKind.STATE -> bindState(document, treeId, elementId)
            StateTreeEditorElementKind.TRANSITION -> bindTransition(document, treeId, elementId)
        }
        val binding = bindingResult.binding
        // The event name selects the member ports offered to the editor: states take the single
        // event of their incoming event transitions, transitions their own trigger event.
        val eventName = blueprintEventName(document, kind, elementId)
        val eventMemberPorts = StateTreeEventMemberCatalog.visiblePortsForEvent(eventName)
        val displayName = binding.displayName.ifBlank { "蓝图" }
        val message = "已打开蓝图：$displayName"
        // documentJson is re-encoded only when the binding changed, so the editor can tell it has
        // to adopt the new binding.
        val result = if (bindingResult.changed) {
            SaveResult(
                ok = true,
                message = message,
                openResult = opened.copy(documentJson = StateTreeAuthoringCodec.encode(document)),
            )
        } else {
            SaveResult(true, message, opened)
        }
        val storedBlueprintJson = StateTreeStorageService.readGenerated(binding)
        val blueprintJson = storedBlueprintJson
            ?: StateTreeBlueprintTemplateFactory.create(binding, kind, elementId, document.initialStateId == elementId)
        // Storage warnings are suppressed while a template is shown for a binding the saved
        // sidecar does not hold yet, since nothing for it has been written.
        val diagnostics = if (
            storedBlueprintJson == null
            && isUnsavedBlueprintBinding(treeId, kind, elementId, binding)
        ) {
            emptyList()
        } else {
            StateTreeStorageService.generatedWarnings(binding)
        }
        return BlueprintOpenResult(
            ok = result.ok,
            message = result.message,
            openResult = result.openResult,
            blueprintRef = binding.ref,
            blueprintName = binding.blueprintName,
            blueprintDisplayName = displayName,
            blueprintJson = blueprintJson,
            documentChanged = bindingResult.changed,
            blueprintWarnings = diagnostics,
            eventName = eventName,
            eventMemberPorts = eventMemberPorts,
        )
    }

    /**
     * Opens an existing sub-graph of a state or transition; nothing is created. Owner and
     * sub-graph ids are trimmed and must pass isSafeId, and the owner must exist in the stored
     * document. Content is read from the draft first and the saved blueprint second. Each failure
     * returns ok false with a message rather than throwing.
     */
    fun createOrOpenSubGraph(
        rawTreeId: String,
        rawOwnerKind: String,
        ownerId: String,
        subGraphId: String,
    ): BlueprintOpenResult {
        val treeId = normalizeTreeId(rawTreeId)
        val open = open(treeId.toString())
        val document = open.document
        val ownerKind = runCatching { StateTreeEditorElementKind.valueOf(rawOwnerKind.uppercase()) }.getOrNull()
            ?: return BlueprintOpenResult(false, "子图归属无效。", open, "", "", "")
        val cleanOwnerId = ownerId.trim()
        val cleanSubGraphId = subGraphId.trim()
        if (!BlueprintSubGraphNameRules.isSafeId(cleanOwnerId) || !BlueprintSubGraphNameRules.isSafeId(cleanSubGraphId)) {
            return BlueprintOpenResult(false, "子图 ID 只能使用小写字母、数字、下划线或横线。", open, "", "", "")
        }
        val ownerExists = when (ownerKind) {
            StateTreeEditorElementKind.STATE -> document.node(cleanOwnerId) != null
            StateTreeEditorElementKind.TRANSITION -> document.transition(cleanOwnerId) != null
        }
        if (!ownerExists) return BlueprintOpenResult(false, "子图归属不存在。", open, "", "", "")
        val ref = StateTreeStorageService.generatedSubGraphRef(treeId, subGraphOwnerType(ownerKind), cleanOwnerId, cleanSubGraphId)
        val refText = ref.toString()
        val blueprintName = flatBlueprintName(ref)
        val existing = StateTreeStorageService.readGeneratedDraft(refText) ?: StateTreeStorageService.readGenerated(refText)
            ?: return BlueprintOpenResult(false, "找不到子图内容。", open, refText, blueprintName, cleanSubGraphId)
        // Positional arguments: the content, documentChanged false, no warnings, the fixed
        // sub-graph event and no member ports.
        return BlueprintOpenResult(
            true,
            "已打开子图：$cleanSubGraphId",
            open,
            refText,
            blueprintName,
            cleanSubGraphId,
            existing,
            false,
            emptyList(),
            "dbe_npc:on_state_tree_subgraph",
            emptyList(),
        )
    }

    /**
     * True when the binding is not yet in the saved sidecar: either there is no sidecar at all, or
     * the saved ref for this element differs from the binding's ref after trimming.
     */
    private fun isUnsavedBlueprintBinding(
        treeId: ResourceLocation,
        kind: StateTreeEditorElementKind,
        elementId: String,
        binding: StateTreeBlueprintBinding,
    ): Boolean {
        val sidecar = StateTreeStorageService.readSidecar(treeId) ?: return true
        // A sidecar that cannot be decoded is not treated as unsaved.
        val saved = runCatching { StateTreeAuthoringCodec.decode(sidecar, treeId.toString()) }.getOrNull() ?: return false
        val savedRef = when (kind) {
            StateTreeEditorElementKind.STATE -> saved.node(elementId)?.blueprint?.ref
            StateTreeEditorElementKind.TRANSITION -> saved.transition(elementId)?.blueprint?.ref
        }.orEmpty().trim()
        return savedRef != binding.ref.trim()
    }

    /**
     * For states this is the single incoming event and for transitions it is derived from the
     * trigger; an unknown transition id gives "".
     */
    private fun blueprintEventName(
        document: StateTreeAuthoringDocument,
        kind: StateTreeEditorElementKind,
        elementId: String,
    ): String = when (kind) {
        StateTreeEditorElementKind.STATE -> incomingStateBlueprintEventName(document, elementId)
        StateTreeEditorElementKind.TRANSITION -> eventNameForTrigger(document.transition(elementId)?.trigger ?: return "")
    }

    /**
     * Returns a name only when exactly one distinct event name reaches the state through event
     * transitions, and "" otherwise. Two transitions both on a give a, while one on a and one on b
     * give "". A single transition on "a b" also gives "", since it yields two names.
     */
    internal fun incomingStateBlueprintEventName(document: StateTreeAuthoringDocument, stateId: String): String =
        document.transitions.asSequence()
            .filter { it.targetId == stateId }
            .filter { it.trigger.kind == StateTreeTransitionTriggerKind.EVENT }
            .flatMap { canonicalEventNames(it.trigger.event).asSequence() }
            .filter(String::isNotBlank)
            .distinct()
            .toList()
            .singleOrNull()
            .orEmpty()

    /**
     * Splits the expression's event list on whitespace and drops empty pieces.
     */
    private fun canonicalEventNames(rawEvent: String?): List<String> =
        StateTreeEventExpression.eventList(rawEvent).split(Regex("\\s+")).filter(String::isNotBlank)

    /**
     * Tick triggers map to the fixed event entity.tick; immediate triggers have no event.
     */
    private fun eventNameForTrigger(trigger: StateTreeTransitionTrigger): String = when (trigger.kind) {
        StateTreeTransitionTriggerKind.EVENT -> StateTreeEventExpression.eventList(trigger.event)
        StateTreeTransitionTriggerKind.TICK -> "entity.tick"
        StateTreeTransitionTriggerKind.IMMEDIATE -> ""
    }

    /**
     * Rewrites each write's ref and the sub-graph refs inside its JSON and drops writes whose
     * final ref is not referenced. It then keeps the last write for each ref, since associateBy
     * lets later entries win.
     */
    private fun normalizeGeneratedBlueprintWrites(
        writes: List<StateTreeGeneratedBlueprintWrite>,
        refRewrites: Map<String, String>,
        referencedRefs: Set<String>,
    ): List<StateTreeGeneratedBlueprintWrite> = writes
        .map { write ->
            val oldRef = write.ref.trim()
            val ref = refRewrites[oldRef] ?: oldRef
            StateTreeGeneratedBlueprintWrite(ref, StateTreeMgmcSubGraphWrapper.rewriteSubGraphRefs(write.json, refRewrites))
        }
        .filter { it.ref in referencedRefs }
        .associateBy { it.ref }
        .values
        .toList()

    /**
     * Deletes each requested ref once after trimming, skipping blanks and any ref still
     * referenced.
     */
    private fun applyGeneratedBlueprintDeletes(
        refs: List<String>,
        referencedRefs: Set<String>,
    ) {
        refs.asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .filter { it !in referencedRefs }
            .forEach(StateTreeStorageService::deleteGenerated)
    }

    /**
     * Re-runs the migration with the same tree as source and target and no copying, which moves a
     * binding to its canonical ref or name, then reports whether the ref or name changed.
     */
    private fun normalizeBlueprintBinding(
        document: StateTreeAuthoringDocument,
        treeId: ResourceLocation,
        binding: StateTreeBlueprintBinding,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
    ): Boolean {
        val oldRef = binding.ref
        val oldName = binding.blueprintName
        migrateGeneratedBlueprintBinding(treeId, treeId, binding, elementKind, elementId, false)
        return binding.ref != oldRef || binding.blueprintName != oldName
    }

    /**
     * Returns the state's binding, normalized when it already exists. Otherwise it attaches a new
     * binding to the node in memory, with the canonical ref, the script event, the ON_ENTRY phase
     * and the node title as display name, or "默认" when blank. A missing state, or one that cannot
     * carry a blueprint, throws IllegalStateException.
     */
    private fun bindState(
        document: StateTreeAuthoringDocument,
        treeId: ResourceLocation,
        stateId: String,
    ): BlueprintBindingResult {
        val node = checkNotNull(document.node(stateId)) { "state '$stateId' not found" }
        check(StateTreeElementRules.nodeSupportsBlueprint(node)) {
            StateTreeElementRules.unsupportedBlueprintMessage(document, StateTreeEditorElementKind.STATE, stateId)
        }
        node.blueprint?.let {
            return BlueprintBindingResult(it, false, normalizeBlueprintBinding(document, treeId, it, StateTreeEditorElementKind.STATE, stateId))
        }
        val ref = generatedBlueprintRef(treeId, StateTreeEditorElementKind.STATE, stateId)
        val binding = StateTreeBlueprintBinding(
            ref = ref.toString(),
            event = "dbe_npc:on_state_tree_script",
            phases = mutableListOf(StateTreeBlueprintPhase.ON_ENTRY),
            blueprintName = flatBlueprintName(ref),
            displayName = stateBlueprintDisplayName(node),
        )
        node.blueprint = binding
        return BlueprintBindingResult(binding, true)
    }

    /**
     * Transition counterpart: a new binding uses the condition event, the CONDITION and
     * TRANSITION_ACTION phases and display name "蓝图"; there is no capability check, and a missing
     * transition throws.
     */
    private fun bindTransition(
        document: StateTreeAuthoringDocument,
        treeId: ResourceLocation,
        transitionId: String,
    ): BlueprintBindingResult {
        val transition = checkNotNull(document.transition(transitionId)) { "transition '$transitionId' not found" }
        transition.blueprint?.let {
            return BlueprintBindingResult(it, false, normalizeBlueprintBinding(document, treeId, it, StateTreeEditorElementKind.TRANSITION, transitionId))
        }
        val ref = generatedBlueprintRef(treeId, StateTreeEditorElementKind.TRANSITION, transitionId)
        val binding = StateTreeBlueprintBinding(
            ref = ref.toString(),
            event = "dbe_npc:on_state_tree_condition",
            phases = mutableListOf(StateTreeBlueprintPhase.CONDITION, StateTreeBlueprintPhase.TRANSITION_ACTION),
            blueprintName = flatBlueprintName(ref),
            displayName = "蓝图",
        )
        transition.blueprint = binding
        return BlueprintBindingResult(binding, true)
    }

    private fun stateBlueprintDisplayName(node: StateTreeEditorNode): String =
        node.title.trim().ifBlank { "默认" }

    /**
     * Exports the document to SCXML and parses it back into a definition. Any throwable in either
     * step gives an invalid export with empty SCXML and one warning, the exception message or its
     * class name when there is none.
     */
    private fun exportRuntimeOrWarning(treeId: ResourceLocation, document: StateTreeAuthoringDocument): RuntimeExport = runCatching {
        val scxml = StateTreeScxmlAuthoringMapper.exportScxml(document)
        val definition = StateTreeParser.parseFromString(scxml, treeId, false)
        RuntimeExport(true, scxml, definition.warnings.map { it.message }, definition)
    }.getOrElse { RuntimeExport(false, "", listOf(it.message ?: it::class.java.simpleName)) }

    /**
     * Asks every registered manager to reload this tree; reloadTree logs a per-manager failure
     * without stopping the others.
     */
    private fun reloadRunningInstances(treeId: ResourceLocation) {
        StateTreeManagerRegistry.forEach { uuid, manager -> reloadTree(treeId, uuid, manager) }
    }

    private fun generatedElementIdFromBinding(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        binding: StateTreeBlueprintBinding,
        elementKind: StateTreeEditorElementKind,
    ): String? {
        // A ref that does not parse gives null; distinct avoids a second lookup when source and
        // target are the same tree.
        val parsed = ResourceLocation.tryParse(binding.ref) ?: return null
        return listOf(sourceTreeId, treeId)
            .distinct()
            .firstNotNullOfOrNull { candidateTreeId ->
                generatedElementIdFromRef(parsed, candidateTreeId, elementKind)
            }
    }

    /** 从状态树唯一生成目标里解出生成蓝图的实体语义归属 id。 */
    private fun generatedElementIdFromRef(
        ref: ResourceLocation,
        treeId: ResourceLocation,
        elementKind: StateTreeEditorElementKind,
    ): String? = StateTreeStorageService.generatedElementIdFromRef(ref, treeId, elementKind)

    /** 判断蓝图绑定是否由状态树唯一生成命名规则拥有。 */
    private fun isGeneratedBlueprintBinding(
        treeId: ResourceLocation,
        elementKind: StateTreeEditorElementKind,
        binding: StateTreeBlueprintBinding,
    ): Boolean {
        val ref = ResourceLocation.tryParse(binding.ref) ?: return false
        return generatedElementIdFromRef(ref, treeId, elementKind) != null
    }

    /** 状态树元素和蓝图子图 owner 的唯一边界映射。 */
    private fun subGraphOwnerType(elementKind: StateTreeEditorElementKind): BlueprintSubGraphOwnerType {
        return when (elementKind) {
            StateTreeEditorElementKind.STATE -> BlueprintSubGraphOwnerType.STATE
            StateTreeEditorElementKind.TRANSITION -> BlueprintSubGraphOwnerType.TRANSITION
        }
    }

    /** 为状态树子元素生成唯一蓝图 ref；名字段经 safeGeneratedBlueprintSegment 清理。 */
    private fun generatedBlueprintRef(
        treeId: ResourceLocation,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
    ): ResourceLocation = StateTreeStorageService.generatedRef(
        treeId,
        elementKind,
        elementId,
        ::safeGeneratedBlueprintSegment,
    )

    /** 清理蓝图名字段；非法字符被去掉时保留原名 hash 后缀，避免显示名回退造成目标冲突。 */
    private fun safeGeneratedBlueprintSegment(raw: String): String {
        // A trimmed name that safeSegment leaves unchanged is used as it is; otherwise the cleaned
        // segment gets a hash suffix.
        val clean = BlueprintSubGraphNameRules.safeSegment(raw, "blueprint")
        val trimmed = raw.trim()
        if (trimmed == clean) return clean

        // An unsigned 32-bit hash has up to seven base-36 digits, since 36^6 is 2176782336 and the
        // largest value is 4294967295, so take(6) keeps at most the leading six.
        val suffix = Integer.toUnsignedString(trimmed.hashCode(), 36).take(6)
        return "${clean}_$suffix"
    }

    /** 把生成蓝图 ref 投影为平面存储名。 */
    private fun flatBlueprintName(ref: ResourceLocation): String = StateTreeStorageService.flatGeneratedName(ref)

    /** displayName 为空时使用树 id 路径的末段；末段为空时用完整 id。 */
    private fun fallbackStateTreeDisplayName(treeId: ResourceLocation): String {
        // A tree at state_trees/guard/patrol gives patrol.
        val parts = treeId.path.substringAfterLast('/')
        return parts.ifBlank { treeId.toString() }
    }

    /** 把状态树显示名投影到所属包 manifest。 */
    private fun updatePackageManifest(treeId: ResourceLocation, document: StateTreeAuthoringDocument) {
        // Creates the manifest when missing, cleans its id, fills a blank display name from the
        // package id, and upserts this tree with the document's trimmed display name.
        val parts = StateTreeStorageService.pathParts(treeId)
        val packageId = parts.packageId ?: return

        val manifest = readPackageManifest(treeId)
            ?: StateTreePackageManifest.create(packageId, packageDisplayName(packageId))
        manifest.id = StateTreePackageManifest.cleanPackageId(packageId)
        if (manifest.displayName.isBlank()) {
            manifest.displayName = packageDisplayName(packageId)
        }
        manifest.upsertTree(parts.treeLocalId, document.displayName.trim())
        StateTreeStorageService.writePackageManifest(
            treeId,
            StateTreePackageManifestCodec.encode(manifest),
        )
    }

    /** 源树是包内默认树时，把目标树在其包 manifest 中标为默认。 */
    private fun transferDefaultStateTree(sourceTreeId: ResourceLocation, targetTreeId: ResourceLocation) {
        // Nothing happens when the target is outside a package, the source has no readable
        // manifest, or the source tree is not a default; the target manifest is created when
        // missing.
        val sourceParts = StateTreeStorageService.pathParts(sourceTreeId)
        val targetParts = StateTreeStorageService.pathParts(targetTreeId)
        val targetPackageId = targetParts.packageId ?: return
        val sourceManifest = readPackageManifest(sourceTreeId) ?: return
        if (!sourceManifest.isTreeDefault(sourceParts.treeLocalId)) return

        val targetManifest = readPackageManifest(targetTreeId)
            ?: StateTreePackageManifest.create(targetPackageId, packageDisplayName(targetPackageId))
        targetManifest.id = StateTreePackageManifest.cleanPackageId(targetPackageId)
        if (targetManifest.displayName.isBlank()) {
            targetManifest.displayName = packageDisplayName(targetPackageId)
        }
        targetManifest.setTreeDefault(targetParts.treeLocalId, true)
        StateTreeStorageService.writePackageManifest(
            targetTreeId,
            StateTreePackageManifestCodec.encode(targetManifest),
        )
    }

    /** 从所属包 manifest 移除本地树；包内无其他树时删除包 manifest 和空包目录。 */
    private fun removeTreeFromPackageManifest(treeId: ResourceLocation) {
        val parts = StateTreeStorageService.pathParts(treeId)
        if (parts.packageId == null) return

        val manifest = readPackageManifest(treeId) ?: return
        // A tree that the manifest does not list leaves the manifest untouched, with no rewrite.
        if (!manifest.removeTree(parts.treeLocalId)) return

        if (manifest.trees.isEmpty()) {
            StateTreeStorageService.deletePackageManifest(treeId)
            StateTreeStorageService.deletePackageDirectoryIfEmpty(treeId)
        } else {
            StateTreeStorageService.writePackageManifest(
                treeId,
                StateTreePackageManifestCodec.encode(manifest),
            )
        }
    }

    /** 读取所属包 manifest；解析失败时记录警告并返回 null。 */
    private fun readPackageManifest(treeId: ResourceLocation): StateTreePackageManifest? {
        // Callers treat a corrupt manifest like a missing one and may create a fresh one in its
        // place.
        val raw = StateTreeStorageService.readPackageManifest(treeId) ?: return null
        return runCatching {
            StateTreePackageManifestCodec.decode(raw)
        }.onFailure { failure ->
            DbeNpc.LOGGER.warn(
                "StateTreeAuthoringService: failed to read package manifest for {}: {}",
                treeId,
                failure.message ?: failure.javaClass.simpleName,
            )
        }.getOrNull()
    }

    /** 包内树显示 manifest 中清理后的 displayName；缺失时用目录名兜底。 */
    private fun packageDisplayNameForTree(treeId: ResourceLocation): String {
        // Trees outside a package get "".
        val parts = StateTreeStorageService.pathParts(treeId)
        val packageId = parts.packageId ?: return ""
        return readPackageManifest(treeId)
            ?.displayName
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: packageDisplayName(packageId)
    }

    /** 用目录名生成包显示名；目录名为空时回退到 default_npc。 */
    private fun packageDisplayName(packageId: String): String =
        packageId.replace('_', ' ').trim().ifBlank { "default_npc" }

    /** 取状态节点绑定的蓝图。 */
    private fun nodeBlueprint(node: StateTreeEditorNode): StateTreeBlueprintBinding? = node.blueprint

    /** 取转移绑定的蓝图。 */
    private fun transitionBlueprint(transition: StateTreeEditorTransition): StateTreeBlueprintBinding? = transition.blueprint

    /** 只把生成命名规则内的蓝图失败透给编辑器红框。 */
    private fun blueprintWarningSequence(binding: StateTreeBlueprintBinding): Sequence<String> {
        return StateTreeStorageService.generatedWarnings(binding).asSequence()
    }

    /** 要求蓝图 ref 非空且由允许的状态树之一生成拥有。 */
    private fun requireOwned(allowedTreeIds: Set<ResourceLocation>, ref: String) {
        // Throws IllegalArgumentException for a blank ref or for one that none of the allowed
        // trees owns.
        require(
            ref.isNotBlank() &&
                allowedTreeIds.any { treeId ->
                    StateTreeStorageService.isGeneratedRefOwnedBy(treeId, ref)
                },
        ) {
            "状态树蓝图不属于当前状态树：$ref"
        }
    }

    /** 判断 localId 是否不在已知集合中。 */
    private fun isUnknownLocalId(knownLocalIds: Set<String>, localId: String): Boolean =
        localId !in knownLocalIds

    /** 在运行中的实例上停止已删除的状态树；失败只记录警告。 */
    private fun stopDeletedTree(treeId: ResourceLocation, uuid: UUID, manager: StateTreeEntityManager) {
        runCatching { manager.stopStateTree(treeId) }.onFailure { failure ->
            DbeNpc.LOGGER.warn("StateTreeAuthoringService: failed to stop deleted {}", treeId, failure)
        }
    }

    private fun isLegacyDefaultTreeId(id: String): Boolean =
        StateTreeIdRules.isLegacyDefaultTree(normalizeTreeId(id))

    /** 判断转移是否指向该状态。 */
    private fun targetsState(stateId: String, transition: StateTreeEditorTransition): Boolean {
        return transition.targetId == stateId
    }

    /** 判断转移是否由事件触发。 */
    private fun isEventTrigger(transition: StateTreeEditorTransition): Boolean {
        return transition.trigger.kind == StateTreeTransitionTriggerKind.EVENT
    }

    private fun eventNameSequence(transition: StateTreeEditorTransition): Sequence<String> {
        return canonicalEventNames(transition.trigger.event).asSequence()
    }

    /** 判断 ref 是否未被引用。 */
    private fun isUnreferenced(referencedRefs: Set<String>, ref: String): Boolean {
        return ref !in referencedRefs
    }

    /** 在运行中的实例上热重载该状态树；失败只记录警告。 */
    private fun reloadTree(treeId: ResourceLocation, uuid: UUID, manager: StateTreeEntityManager) {
        runCatching { manager.reload(listOf(treeId)) }.onFailure { failure ->
            DbeNpc.LOGGER.warn("StateTreeAuthoringService: failed to hot reload {}", treeId, failure)
        }
    }

    /**
     * Supplies bindings to renameDisplayName's warning pass, where mapNotNull drops elements
     * without one.
     */
    private fun renameDisplayNameFromNode(node: StateTreeEditorNode): StateTreeBlueprintBinding? = node.blueprint

    private fun renameDisplayNameFromTransition(transition: StateTreeEditorTransition): StateTreeBlueprintBinding? =
        transition.blueprint

    /** The storage warnings of a bound blueprint, reported with the rename. */
    private fun renameDisplayNameFromBinding(binding: StateTreeBlueprintBinding): List<String> =
        StateTreeStorageService.generatedWarnings(binding)

    /** 蓝图绑定结果：绑定本身、是否新建、是否变更。 */
    private data class BlueprintBindingResult(
        val binding: StateTreeBlueprintBinding,
        val created: Boolean,
        val changed: Boolean = created,
    )

    /**
     * Output of migrateGeneratedBlueprintBindings: old-to-new refs and the post-migration refs the
     * document binds.
     */
    private data class GeneratedBlueprintReconcileResult(
        val refRewrites: Map<String, String>,
        val referencedRefs: Set<String>
    )

    /**
     * What the editor receives for a tree; scxmlXml is empty when export failed or when the
     * document came from editor JSON without an export.
     */
    data class OpenResult(
        val treeId: ResourceLocation,
        val document: StateTreeAuthoringDocument,
        val documentJson: String,
        val scxmlXml: String,
        val warnings: List<String>
    )

    /**
     * Result of opening a blueprint or sub-graph; on failure only ok, message and openResult are
     * filled, and the blueprint fields may be empty.
     */
    data class BlueprintOpenResult(
        val ok: Boolean,
        val message: String,
        val openResult: OpenResult,
        val blueprintRef: String,
        val blueprintName: String,
        val blueprintDisplayName: String,
        val blueprintJson: String = "",
        val documentChanged: Boolean = false,
        val blueprintWarnings: List<String> = emptyList(),
        val eventName: String = "",
        val eventMemberPorts: List<String> = emptyList()
    )

    data class RenameDisplayNameResult(
        val treeId: ResourceLocation,
        val displayName: String,
        val warnings: List<String>,
        val message: String
    )

    /**
     * definition is set only for a valid export, and saveInternal puts it into the repository
     * after commit.
     */
    private data class RuntimeExport(
        val valid: Boolean,
        val scxml: String,
        val warnings: List<String>,
        val definition: SCXML? = null,
    )

    /**
     * messageKey and messageArgs are filled only by saveInternal; other results carry only the
     * literal message.
     */
    data class SaveResult(
        val ok: Boolean,
        val message: String,
        val openResult: OpenResult,
        val messageKey: String = "",
        val messageArgs: List<String> = emptyList(),
    )

    /**
     * defaultTreeIds lists the package trees marked default after the change, as full ids.
     */
    data class StateTreeDefaultResult(
        val packageId: String,
        val packageDisplayName: String,
        val treeId: ResourceLocation,
        val enabled: Boolean,
        val defaultTreeIds: List<ResourceLocation>,
    )

    data class StateTreePackageCopyResult(
        val packageId: String,
        val packageDisplayName: String,
        val entryTreeId: ResourceLocation,
        val copiedTreeIds: List<ResourceLocation>,
        val copiedTreeDisplayNames: Map<ResourceLocation, String> = emptyMap(),
        val defaultTreeIds: List<ResourceLocation> = emptyList(),
    )

    data class StateTreePackageCreateResult(
        val packageId: String,
        val packageDisplayName: String,
        val entryTreeId: ResourceLocation,
        val saveResult: SaveResult,
    )

    /**
     * A tree together with its package; package fields are empty when the tree has no package or
     * no readable manifest.
     */
    data class StateTreeSummary(
        val id: String,
        val displayName: String,
        val packageId: String = "",
        val packageDisplayName: String = "",
        val packageEntryTree: String = "",
        val isDefaultTree: Boolean = false,
        val isDefaultPackage: Boolean = false,
    )

    data class StateTreePackageDeleteResult(
        val packageId: String,
        val packageDisplayName: String,
        val deletedTreeIds: List<ResourceLocation>,
    )

    /**
     * oldPackageId is the cleaned source id; renamedTreeIds holds the new ids, or the unchanged
     * ids when only the display name changed.
     */
    data class StateTreePackageRenameResult(
        val oldPackageId: String,
        val packageId: String,
        val packageDisplayName: String,
        val entryTreeId: ResourceLocation,
        val renamedTreeIds: List<ResourceLocation> = emptyList(),
        val renamedTreeDisplayNames: Map<ResourceLocation, String> = emptyMap(),
    )

    /**
     * A blueprint that may hold sub-graph links, together with the state or transition that owns
     * it.
     */
    private data class SubGraphParentBlueprint(
        val ref: String,
        val ownerType: BlueprintSubGraphOwnerType,
        val ownerId: String,
    )

}
