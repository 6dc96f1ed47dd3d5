package cn.velvatec.npc.client.gui.screen

import cn.velvatec.npc.network.editor.state_tree.C2SSaveStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintWritePayload
import cn.velvatec.storage.state_tree.StateTreeSaveSession
import net.minecraft.client.gui.screens.Screen
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Save side of the state tree editor: the unsaved flag, the save request with the pending
 * blueprint drafts, the server's answer to it, and leaving to the parent or to the binding editor
 * once a save-and-leave succeeded.
 */
internal class StateTreeEditorSaveAdapter(
    private val parent: Screen?,
    private val currentTreeId: () -> String,
    private val savedTreeIdProvider: () -> String,
    private val setSavedTreeId: (String) -> Unit,
    private val stateTreeDisplayName: () -> String,
    private val serializeDocument: (String) -> String,
    private val pendingBlueprintWrites: () -> List<StateTreeBlueprintWritePayload>,
    private val pendingBlueprintDeletes: () -> List<String>,
    private val clearPendingBlueprintChanges: () -> Unit,
    private val flushFocusedInspectorField: () -> Unit,
    private val applyServerDocument: (String, String, List<String>) -> Unit,
    private val setStatus: (String, Boolean) -> Unit,
    private val leaveToParent: () -> Unit,
    private val registerTree: (String, String) -> Boolean,
    private val closeUnsavedLeaveOverlay: () -> Unit,
) {
    private enum class LeaveAfterSave { PARENT, BINDING }

    /**
     * Read by sendSave when the session sends, which can be later than the call that set it. Each
     * save entry point sets it first, and the last value set also applies to a save held back
     * while another was in flight.
     */
    private var overwriteExisting = false
    private val session = StateTreeSaveSession<LeaveAfterSave>(
        currentTreeId = currentTreeId,
        savedTreeId = savedTreeIdProvider,
        buildDocumentJson = serializeDocument,
        flushBeforeSave = flushFocusedInspectorField,
        sendSave = { requestId, sourceTreeId, treeId, documentJson, reloadRunning ->
            PacketDistributor.sendToServer(
                C2SSaveStateTreeDocumentPayload(
                    requestId = requestId,
                    sourceTreeId = sourceTreeId.ifBlank { treeId },
                    treeId = treeId,
                    documentJson = documentJson,
                    reloadRunning = reloadRunning,
                    blueprintWrites = pendingBlueprintWrites(),
                    deletedBlueprintRefs = pendingBlueprintDeletes(),
                    overwriteExisting = overwriteExisting,
                )
            )
        },
        setStatus = setStatus,
        navigateAfterSave = { leave ->
            when (leave) {
                LeaveAfterSave.PARENT -> leaveToParentNow()
                LeaveAfterSave.BINDING -> leaveToBindingNow()
            }
        },
    )

    val dirty: Boolean
        get() = session.dirty

    /**
     * The default message is built on each call, with the tree id current at that moment.
     */
    fun markDirtyImmediate(statusMessage: String = stText("status.unsaved_tree", currentTreeId())) {
        session.markDirtyImmediate()
        setStatus(statusMessage, true)
    }

    fun markDirtyDelayed() {
        session.markDirtyDelayed()
    }

    fun markDirtyDuringDrag() {
        session.markDirtyDuringDrag()
    }

    /** A finished drag that moved nodes is one edit of the document, to be saved with the next save. */
    fun saveAfterDrag() {
        session.saveAfterDrag()
    }

    fun applyServerDocument(documentJson: String, scxmlXml: String, warnings: List<String>) {
        applyServerDocument.invoke(documentJson, scxmlXml, warnings)
    }

    /**
     * Sends the document under the current tree id; the id it was saved under before goes along
     * so the server can move it. The focused field is flushed first so its edit is saved too.
     * While a save is in flight, edits made since it began are saved once its answer arrives.
     */
    fun requestSave(statusMessage: String, overwriteExisting: Boolean) {
        // Set before the session call, because the session may send at once and sendSave reads
        // this field.
        this.overwriteExisting = overwriteExisting
        session.requestSave(statusMessage, true)
    }

    fun saveAndLeaveToParent(overwriteExisting: Boolean) {
        this.overwriteExisting = overwriteExisting
        session.saveAndLeave(LeaveAfterSave.PARENT, stText("status.saving_tree", currentTreeId()))
    }

    fun saveAndLeaveToBinding(overwriteExisting: Boolean) {
        this.overwriteExisting = overwriteExisting
        session.saveAndLeave(LeaveAfterSave.BINDING, stText("status.saving_tree", currentTreeId()))
    }

    /**
     * Returns false for an answer to another request (or to none). A success takes the server's
     * document and leaves when the save was a save-and-leave, unless edits were made while it was
     * in flight: those stay unsaved. A failure keeps everything and cancels the leave.
     */
    fun handleSaveResult(
        requestId: Long,
        ok: Boolean,
        message: String,
        savedTreeId: String,
        documentJson: String,
        scxmlXml: String,
        warnings: List<String>,
    ): Boolean {
        return session.finishSaveResult(
            requestId,
            ok,
            applySavedDocument = {
                clearPendingBlueprintChanges()
                applyServerDocument.invoke(documentJson, scxmlXml, warnings)
            },
            onCurrentSaveApplied = { setStatus(message, true) },
            onSaveFailed = { setStatus(message, false) },
            onSaveAccepted = { if (savedTreeId.isNotBlank()) setSavedTreeId(savedTreeId) },
        )
    }

    fun leaveToParent() {
        session.leaveWithoutAutoSave(LeaveAfterSave.PARENT)
    }

    fun leaveToBinding() {
        session.leaveWithoutAutoSave(LeaveAfterSave.BINDING)
    }

    private fun leaveToParentNow() {
        closeUnsavedLeaveOverlay()
        leaveToParent.invoke()
    }

    /** Hands the tree to the binding or basic editor it came from; with neither, goes back to the parent. */
    private fun leaveToBindingNow() {
        closeUnsavedLeaveOverlay()
        // A tree that was never saved is handed over under its current id.
        val treeId = savedTreeIdProvider().ifBlank { currentTreeId() }
        if (!registerTree(treeId, stateTreeDisplayName())) leaveToParent.invoke()
    }

    /** True when the candidate names the tree this editor edits: under its opening id, its saved id or its current id. */
    fun matchesTreeId(candidate: String, openedTreeId: String): Boolean {
        // A blank candidate never matches. The opening and saved ids are trimmed before comparing;
        // the current id is compared as it is.
        val id = candidate.trim()
        return id.isNotBlank() && (id == openedTreeId.trim() || id == savedTreeIdProvider().trim() || id == currentTreeId())
    }
}
