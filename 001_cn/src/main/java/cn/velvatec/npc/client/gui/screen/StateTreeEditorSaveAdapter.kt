package cn.velvatec.npc.client.gui.screen

import cn.velvatec.npc.network.editor.state_tree.C2SSaveStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintWritePayload
import java.util.concurrent.atomic.AtomicLong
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
    private enum class LeaveAfterSave { NONE, PARENT, BINDING }

    var dirty = false
        private set
    /** 0 while no save is in flight; only the answer to this request is taken. */
    private var pendingRequestId = 0L
    private var leaveAfterSave = LeaveAfterSave.NONE

    fun markDirtyImmediate(statusMessage: String = stText("status.unsaved_tree", currentTreeId())) {
        dirty = true
        setStatus(statusMessage, true)
    }

    fun markDirtyDelayed() {
        dirty = true
    }

    fun markDirtyDuringDrag() {
        dirty = true
    }

    /** A finished drag that moved nodes is one edit of the document, to be saved with the next save. */
    fun saveAfterDrag() {
        markDirtyImmediate()
    }

    fun applyServerDocument(documentJson: String, scxmlXml: String, warnings: List<String>) {
        applyServerDocument.invoke(documentJson, scxmlXml, warnings)
    }

    /**
     * Sends the document under the current tree id; the id it was saved under before goes along
     * so the server can move it. The focused field is flushed first so its edit is saved too.
     */
    fun requestSave(statusMessage: String, overwriteExisting: Boolean) {
        flushFocusedInspectorField()
        val treeId = currentTreeId()
        pendingRequestId = SAVE_REQUEST_IDS.incrementAndGet()
        PacketDistributor.sendToServer(
            C2SSaveStateTreeDocumentPayload(
                requestId = pendingRequestId,
                sourceTreeId = savedTreeIdProvider().ifBlank { treeId },
                treeId = treeId,
                documentJson = serializeDocument(treeId),
                reloadRunning = true,
                blueprintWrites = pendingBlueprintWrites(),
                deletedBlueprintRefs = pendingBlueprintDeletes(),
                overwriteExisting = overwriteExisting,
            )
        )
        setStatus(statusMessage, true)
    }

    fun saveAndLeaveToParent(overwriteExisting: Boolean) {
        leaveAfterSave = LeaveAfterSave.PARENT
        requestSave(stText("status.saving_tree", currentTreeId()), overwriteExisting)
    }

    fun saveAndLeaveToBinding(overwriteExisting: Boolean) {
        leaveAfterSave = LeaveAfterSave.BINDING
        requestSave(stText("status.saving_tree", currentTreeId()), overwriteExisting)
    }

    /**
     * Returns false for an answer to another request (or to none). A success clears the unsaved
     * state, takes the server's document and leaves when the save was a save-and-leave; a failure
     * keeps everything and cancels the leave.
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
        if (requestId <= 0L || requestId != pendingRequestId) return false
        pendingRequestId = 0L
        val leave = leaveAfterSave
        leaveAfterSave = LeaveAfterSave.NONE
        if (!ok) {
            setStatus(message, false)
            return true
        }
        if (savedTreeId.isNotBlank()) setSavedTreeId(savedTreeId)
        dirty = false
        clearPendingBlueprintChanges()
        applyServerDocument.invoke(documentJson, scxmlXml, warnings)
        setStatus(message, true)
        when (leave) {
            LeaveAfterSave.PARENT -> leaveToParent()
            LeaveAfterSave.BINDING -> leaveToBinding()
            LeaveAfterSave.NONE -> Unit
        }
        return true
    }

    fun leaveToParent() {
        closeUnsavedLeaveOverlay()
        leaveToParent.invoke()
    }

    /** Hands the tree to the binding or basic editor it came from; with neither, goes back to the parent. */
    fun leaveToBinding() {
        closeUnsavedLeaveOverlay()
        val treeId = savedTreeIdProvider().ifBlank { currentTreeId() }
        if (!registerTree(treeId, stateTreeDisplayName())) leaveToParent.invoke()
    }

    /** True when the candidate names the tree this editor edits: under its opening id, its saved id or its current id. */
    fun matchesTreeId(candidate: String, openedTreeId: String): Boolean {
        val id = candidate.trim()
        return id.isNotBlank() && (id == openedTreeId.trim() || id == savedTreeIdProvider().trim() || id == currentTreeId())
    }

    private companion object {
        val SAVE_REQUEST_IDS = AtomicLong()
    }
}
