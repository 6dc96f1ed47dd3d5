package cn.velvatec.state_tree.authoring

import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.event.StateTreeEventMemberCatalog
import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.state_tree.pack.StateTreePackModule
import cn.velvatec.storage.state_tree.StateTreeStorageService

import java.util.Locale

import net.minecraft.resources.ResourceLocation

/** 状态树编辑器打开和保存的入口。 */
object StateTreeAuthoringService {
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
        // The old element id is worked out before the binding is rewritten below. Once the ref is
        // replaced, the previous owner can no longer be recovered from the binding.
        val oldElementId = generatedElementIdFromBinding(sourceTreeId, treeId, binding, elementKind)
        // Both the recorded name and the name derived from the old ref are tried as sources. They
        // are trimmed, blanks are dropped and duplicates removed, so the same file is never moved
        // twice.
        val oldNames = listOfNotNull(binding.blueprintName, oldRef?.let(::flatBlueprintName))
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
        val newName = flatBlueprintName(newRef)
        // The blueprint files are moved only when the ref text or the stored name differs from the
        // target. Rebinding an element that is already migrated leaves the stored files alone.
        if (oldRefText != newRefText || binding.blueprintName != newName) {
            StateTreeStorageService.moveGenerated(
                oldRefs = oldNames,
                newRef = newName,
                newRefDisplay = newRefText,
                elementKind = elementKind,
                elementId = elementId,
                displayLabel = binding.displayName.ifBlank { "蓝图" },
                sourceRefs = listOf(oldRefText),
                keepSource = copyGeneratedBlueprints,
                overwriteDestination = replaceGeneratedBlueprints,
            )
        }
        // Sub-graphs are moved only when the old owning element can be identified. With no old id
        // they stay where they are.
        if (oldElementId != null) {
            StateTreeStorageService.moveGeneratedSubGraphs(
                sourceTreeId = sourceTreeId,
                targetTreeId = treeId,
                ownerType = subGraphOwnerType(elementKind),
                oldElementId = oldElementId,
                newElementId = elementId,
                keepSource = copyGeneratedBlueprints,
                overwriteDestination = replaceGeneratedBlueprints,
            )
        }
        // The binding is updated only after the stored files have moved. If a move throws, the
        // binding still points at the old location.
        binding.ref = newRefText
        // The action ref follows the rename only when it pointed at the same generated blueprint.
        // A separately chosen action ref is kept.
        if (binding.actionRef == oldRefText) {
            binding.actionRef = newRefText
        }
        binding.blueprintName = newName
        // Only a real rename yields an entry. A blank old ref or an unchanged ref gives an empty
        // map, so callers never rewrite references to themselves.
        return if (oldRefText.isNotBlank() && oldRefText != newRefText) mapOf(oldRefText to newRefText) else emptyMap()
    }

    fun listStateTreeIds(): List<String> {
        /* 合并索引中的定义与存储中的状态树文件 */
        val fromIndex = StateTreePackModule.getExistingGenericDefs().map { it.toString() }
        val fromFiles = StateTreeStorageService.listTreeIds()
        // Ids from the index and from storage can overlap. They are trimmed, deduplicated and
        // sorted into one stable list.
        return (fromIndex + fromFiles).asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .filterNot { StateTreeIdRules.isLegacyDefaultTree(normalizeTreeId(it)) }
            .distinct()
            .sorted()
            .toList()
    }

    fun listStateTrees(): List<StateTreeSummary> {
        return listStateTreeIds().map { raw ->
            val treeId = normalizeTreeId(raw)
            val parts = StateTreeStorageService.pathParts(treeId)
            val manifest = readPackageManifest(treeId)
            StateTreeSummary(
                treeId = raw,
                displayName = stateTreeDisplayName(treeId.toString()),
                packageId = parts.packageId.orEmpty(),
                packageDisplayName = manifest?.displayName?.trim()?.takeIf { it.isNotBlank() }
                    ?: packageDisplayNameForTree(treeId),
                entryTreeId = manifest?.entryTree.orEmpty(),
                treeFlag = manifest?.isTreeDefault(parts.treeLocalId) ?: false,
                packageDefault = manifest?.defaultTreeIds()?.isNotEmpty() == true,
            )
        }
    }

    fun stateTreeDisplayName(rawTreeId: String): String {
        val treeId = normalizeTreeId(rawTreeId)
        val sidecar = StateTreeStorageService.readSidecar(treeId)
        if (sidecar != null) {
            // A sidecar that cannot be decoded, or that yields a blank name, falls through to the
            // fallback name instead of failing the listing.
            runCatching {
                StateTreeAuthoringCodec.decode(sidecar, treeId.toString())
                    .also(StateTreeAuthoringDocument::ensureDocumentId)
                    .let { stateTreeDisplayName(it) }
            }.getOrNull()?.takeIf(String::isNotBlank)?.let { return it }
        }
        return fallbackStateTreeDisplayName(treeId)
    }

    private fun stateTreeDisplayName(document: StateTreeAuthoringDocument): String {
        // A document with no nodes always shows the fixed empty label, whatever display name it
        // carries.
        return if (document.nodes.isEmpty()) "空" else document.displayName.trim()
    }

    fun resolveExistingTree(rawTreeId: String): ResourceLocation? {
        val treeId = normalizeTreeId(rawTreeId)
        if (StateTreeIdRules.isLegacyDefaultTree(treeId)) return null
        // A tree already in the definition repository is returned without being opened again. Only
        // a tree found in storage alone is opened so that it gets loaded.
        if (StateTreeDefinitionRepository.contains(treeId)) return treeId
        if (!StateTreeStorageService.exists(treeId)) return null
        open(treeId.toString())
        return treeId
    }

    private fun requireActiveTreeId(treeId: ResourceLocation) {
        check(!StateTreeIdRules.isLegacyDefaultTree(treeId)) { "旧默认状态树已禁用" }
    }

    private fun requireActivePackageId(packageId: String) {
        check(!StateTreeIdRules.isLegacyDefaultPackage(packageId)) { "旧默认状态树包已禁用" }
    }

    fun createOrOpenBlueprint(
        rawTreeId: String,
        rawElementKind: String,
        elementId: String,
        documentJson: String = "",
        reloadRunning: Boolean = true,
    ): BlueprintOpenResult {
        val treeId = normalizeTreeId(rawTreeId)
        // Editor JSON, when supplied, takes priority over the stored tree. Its tree id is forced
        // to the requested id, and it starts with no diagnostics and no project path.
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
                projectPath = "",
                diagnostics = emptyList(),
            )
        }
        val document = opened.document
        val kind = runCatching {
            // The kind name is upper-cased with the root locale, so locale-specific case rules
            // cannot break the enum lookup. An unknown kind returns a failed result instead of
            // throwing.
            StateTreeEditorElementKind.valueOf(rawElementKind.uppercase(Locale.ROOT))
        }.getOrNull() ?: return BlueprintOpenResult(false, "蓝图入口无效。", opened, "", "", "")
        if (!StateTreeElementRules.supportsBlueprint(document, kind, elementId)) {
            return BlueprintOpenResult(
                ok = false,
                message = StateTreeElementRules.unsupportedBlueprintMessage(document, kind, elementId),
                openResult = opened,
                blueprintRef = "",
                blueprintName = "",
                displayName = "",
            )
        }
        val bindingResult = when (kind) {
            StateTreeEditorElementKind.STATE -> bindState(document, treeId, elementId)
            StateTreeEditorElementKind.TRANSITION -> bindTransition(document, treeId, elementId)
        }
        val binding = bindingResult.binding
        val eventName = blueprintEventName(document, kind, elementId)
        val eventMemberPorts = StateTreeEventMemberCatalog.visiblePortsForEvent(eventName)
        val displayName = binding.displayName.ifBlank { "蓝图" }
        val message = "已打开蓝图：$displayName"
        // The re-encoded document is returned only when binding changed it, so the caller can tell
        // that it must save.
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
        // A blueprint with nothing stored yet gets a template. The last argument marks whether the
        // element is the initial state.
        val blueprintJson = storedBlueprintJson
            ?: StateTreeBlueprintTemplateFactory.create(binding, kind, elementId, document.initialStateId == elementId)
        // Storage warnings are suppressed for a binding that has never been saved. A missing file
        // is expected there and is not an error.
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
            displayName = displayName,
            blueprintDocumentJson = blueprintJson,
            documentChanged = bindingResult.changed,
            diagnostics = diagnostics,
            eventName = eventName,
            eventMemberPorts = eventMemberPorts,
        )
    }
}
