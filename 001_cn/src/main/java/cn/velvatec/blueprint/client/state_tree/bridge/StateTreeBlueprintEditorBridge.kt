/*
 * Connects the client state tree editor to blueprint editing by sending open requests for the
 * selected state or transition. It also builds display names, warnings and sent-event hints from
 * blueprint bindings. The tree id, document and flush action come in as lambdas that are invoked
 * on each use rather than stored as values. A request flushes pending edits, stamps the current
 * tree id onto the document, registers the element with the request gate and sends the encoded
 * document to the server. Event hints are cached under a key built from the generated files' paths
 * and stamps.
 */
package cn.velvatec.blueprint.client.state_tree.bridge

import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeBlueprintPayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeBlueprintBinding
import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import cn.velvatec.state_tree.authoring.StateTreeEventCatalog.EventHint
import cn.velvatec.storage.state_tree.StateTreeStorageService

import java.nio.file.Path

import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

class StateTreeBlueprintEditorBridge(
    private val currentTreeId: () -> String,
    private val document: () -> StateTreeAuthoringDocument,
    private val flushBeforeRequest: () -> Unit,
    private val setStatus: (String, Boolean) -> Unit,
    private val openRequestGate: StateTreeBlueprintOpenRequestGate
) {
    /**
     * With no generated files the computed key is empty and equals this initial value, so the
     * empty initial list is returned without reading anything.
     */
    private var eventHintCacheKey = ""
    private var eventHintsCache: List<EventHint> = emptyList()

    /**
     * Does nothing when either the kind or the id is null.
     */
    fun openSelectedBlueprint(selectedKind: StateTreeEditorElementKind?, selectedId: String?) {
        val kind = selectedKind ?: return
        requestBlueprint(kind, selectedId ?: return)
    }

    fun requestBlueprint(kind: StateTreeEditorElementKind, id: String) {
        // Flushing first lets the encoded document include the editor's latest edits.
        flushBeforeRequest()
        val treeId = currentTreeId()
        // The tree id is set on the object the lambda returns before encoding, so the embedded
        // document carries the same tree id as the payload field.
        val document = document().apply { this.treeId = treeId }
        // The gate records this element and supplies the request id carried in the payload.
        val requestId = openRequestGate.beginElement(treeId, kind, id)
        PacketDistributor.sendToServer(
            C2SOpenStateTreeBlueprintPayload(
                requestId,
                treeId,
                kind.name,
                id,
                StateTreeAuthoringCodec.encode(document)
            )
        )
    }

    fun saveStatusAfterBlueprintSave(): String =
        StateTreeEditorLabels.text("status.blueprint_saved_tree_dirty", currentTreeId())

    fun displayName(binding: StateTreeBlueprintBinding?): String {
        if (binding == null) return "-"
        // A blank name falls back to the localized blueprint label, and a binding with any warning
        // gets a marker prefix.
        val value = binding.displayName.trim().ifBlank { StateTreeEditorLabels.text("inspector.blueprint") }
        return if (warnings(binding).isEmpty()) value else "\u26a0 $value"
    }

    fun warnings(binding: StateTreeBlueprintBinding?): List<String> {
        if (binding == null) return emptyList()
        return warningsForBinding(binding)
    }

    fun nodeDisplayName(node: StateTreeEditorNode): String =
        node.title.trim().ifBlank { "\u9ed8\u8ba4" }

    fun sentEventHints(): List<EventHint> {
        val files = blueprintFilesForDocument()
        // Each file contributes its normalized absolute path and stamp, for example
        // "pathA:stampA|pathB:stampB". The hints are recomputed when a file is added or removed or
        // its stamp changes.
        val key = files.joinToString(separator = "|") { file -> "${file.toAbsolutePath().normalize()}:${fileStampKey(file)}" }
        if (key == eventHintCacheKey) return eventHintsCache
        eventHintCacheKey = key
        eventHintsCache =
            files.asSequence()
                .flatMap { file -> file.sentEventsOf() }
                .mapNotNull { event -> event.hintOf() }
                .distinctBy { hint -> hint.name }
                .toList()
        return eventHintsCache
    }

    private fun blueprintFilesForDocument(): List<Path> {
        val document = document()
        val bindings =
            document.nodes.asSequence().mapNotNull { node -> node.blueprint } +
                document.transitions.asSequence().mapNotNull { transition -> transition.blueprint }
        // Bindings from nodes and transitions are expanded into their generated files. A file
        // reached through several bindings is kept once, compared by normalized absolute path.
        return bindings.toList().takeIf { it.isNotEmpty() }?.flatMap { binding -> StateTreeStorageService.generatedFiles(binding) }
            ?.distinctBy { file -> file.toAbsolutePath().normalize().toString() }
            ?: emptyList()
    }

    // A binding that is not in the saved sidecar yet has no generated file, so its missing-file warning is dropped.
    private fun warningsForBinding(binding: StateTreeBlueprintBinding): List<String> {
        val warnings = StateTreeStorageService.generatedWarnings(binding)
        // Only this exact warning string is removed, and only for unsaved bindings; all other
        // warnings are kept.
        return if ("\u84dd\u56fe\u6587\u4ef6\u7f3a\u5931" in warnings && isUnsavedBinding(binding)) {
            warnings.filterNot { warning -> warning == "\u84dd\u56fe\u6587\u4ef6\u7f3a\u5931" }
        } else {
            warnings
        }
    }

    private fun isUnsavedBinding(binding: StateTreeBlueprintBinding): Boolean {
        // An unparseable tree id counts as saved, so the missing-file warning stays.
        val treeId = ResourceLocation.tryParse(currentTreeId()) ?: return false
        // No sidecar at all means nothing has been saved, so the binding counts as unsaved.
        val sidecar = StateTreeStorageService.readSidecar(treeId) ?: return true
        // A sidecar that fails to decode counts as saved, keeping the warning.
        val savedDocument = runCatching { StateTreeAuthoringCodec.decode(sidecar, treeId.toString()) }.getOrNull()
            ?: return false
        val refs =
            (savedDocument.nodes.asSequence().mapNotNull { node -> node.blueprint?.refOrNull() } +
                savedDocument.transitions.asSequence().mapNotNull { transition -> transition.blueprint?.refOrNull() }).toSet()
        // Trimmed refs are compared, and the binding is unsaved when no node or transition in the
        // saved document shares its ref.
        return binding.ref.trim() !in refs
    }

    private fun StateTreeBlueprintBinding.refOrNull(): String? = ref?.trim()

    private fun fileStampKey(file: Path): String =
        StateTreeStorageService.generatedFileStamp(file).toString()

    /**
     * A missing JSON result is replaced with an empty value before events are extracted.
     */
    private fun Path.sentEventsOf(): Sequence<String> =
        (StateTreeStorageService.readGeneratedFileJson(this).orEmpty())
            .let { StateTreeBlueprintEventExtractor.extractSentEvents(it).asSequence() }

    /**
     * Events with no catalog hint return null and are dropped by the mapNotNull in sentEventHints.
     */
    private fun String.hintOf(): EventHint? =
        StateTreeEventCatalog.hintFromEvent(
            this,
            StateTreeEditorLabels.text("event_hint.blueprint"),
            StateTreeEditorLabels.text("event_hint.blueprint_description")
        )
}
