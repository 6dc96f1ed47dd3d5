/*
 * Keeps undo and redo history for the state tree document as snapshots of its JSON encoding plus
 * side state captured through a callback. The view pan and zoom are left out of each snapshot.
 * Callers call recordEdit after each change, or wrap a group of changes in beginBatch and endBatch
 * so the group becomes a single undo step. undo and redo first close any open batch, then swap the
 * current snapshot with the top of the other stack and decode it back through setDocument, keeping
 * the live pan and zoom. The applyingHistory flag stops history from being recorded while a
 * restore's own callbacks run.
 */
package cn.velvatec.blueprint.client.state_tree.editing

import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import kotlin.collections.ArrayDeque

class StateTreeEditorHistory(
    private val document: () -> StateTreeAuthoringDocument,
    private val setDocument: (StateTreeAuthoringDocument) -> Unit,
    private val currentTreeId: () -> String,
    private val resetTransientState: () -> Unit,
    private val clearFieldFocus: () -> Unit,
    private val normalizeSelectionAfterDocumentChange: () -> Unit,
    private val resetSelectionKey: () -> Unit,
    private val markDirtyAfterHistoryRestore: () -> Unit,
    private val setStatus: (String, Boolean) -> Unit,
    private val captureSideState: () -> StateTreeEditorHistorySideState = { StateTreeEditorHistorySideState() },
    private val restoreSideState: (StateTreeEditorHistorySideState) -> Unit = {},
    private val historyLimit: Int,
) {
    // As a data class, two snapshots are equal only when both the JSON text and the side state
    // match, and all duplicate checks below rely on that.
    private data class Snapshot(
        val documentJson: String,
        val sideState: StateTreeEditorHistorySideState,
    )

    private val undoStack = ArrayDeque<Snapshot>()
    private val redoStack = ArrayDeque<Snapshot>()
    // The state that the next recorded change is measured against. It is encoded during
    // construction, so every callback passed in must already work at that point.
    private var lastHistorySnapshot: Snapshot = encodeSnapshot()
    // While this is non-null a batch is open, and recordEdit does nothing; the whole batch is
    // folded into one undo entry by endBatch.
    private var historyBatchStart: Snapshot? = null
    private var applyingHistory = false

    fun recordEdit() {
        if (applyingHistory) return
        val current = encodeSnapshot()
        // Panning or zooming alone encodes to the same JSON as before, so it never creates an undo
        // step.
        if (historyBatchStart == null && current != lastHistorySnapshot) {
            pushUndoSnapshot(lastHistorySnapshot)
            redoStack.clear()
            lastHistorySnapshot = current
        }
    }

    fun beginBatch() {
        // A second beginBatch while one is open is ignored, so nested batches collapse into the
        // outermost one.
        if (applyingHistory || historyBatchStart != null) return
        historyBatchStart = lastHistorySnapshot
    }

    fun endBatch() {
        val start = historyBatchStart ?: return
        historyBatchStart = null
        // The batch is cleared before this check, so a batch ended during a restore is dropped and
        // not recorded.
        if (applyingHistory) return
        val current = encodeSnapshot()
        if (current == start) return
        pushUndoSnapshot(start)
        redoStack.clear()
        lastHistorySnapshot = current
    }

    fun undo() {
        endBatch()
        val current = encodeSnapshot()
        // Entries equal to the current state are skipped so that an undo always produces a visible
        // change rather than a no-op step.
        while (undoStack.isNotEmpty() && undoStack.first() == current) {
            undoStack.removeFirst()
        }
        if (undoStack.isEmpty()) {
            setStatus(StateTreeEditorLabels.text("status.nothing_to_undo"), true)
            return
        }
        redoStack.addFirst(current)
        val previous = undoStack.removeFirst()
        applyHistorySnapshot(previous)
        setStatus(StateTreeEditorLabels.text("status.undone"), true)
    }

    fun redo() {
        endBatch()
        val current = encodeSnapshot()
        while (redoStack.isNotEmpty() && redoStack.first() == current) {
            redoStack.removeFirst()
        }
        if (redoStack.isEmpty()) {
            setStatus(StateTreeEditorLabels.text("status.nothing_to_redo"), true)
            return
        }
        // Going through pushUndoSnapshot here applies the same blank check, duplicate check and
        // size limit as a normal edit does.
        pushUndoSnapshot(current)
        val next = redoStack.removeFirst()
        applyHistorySnapshot(next)
        setStatus(StateTreeEditorLabels.text("status.redone"), true)
    }

    // Undo entries are kept, but redo is dropped, and later edits are compared against the
    // document as it is now.
    fun resetBaselineFromCurrentDocument() {
        historyBatchStart = null
        lastHistorySnapshot = encodeSnapshot()
        redoStack.clear()
    }

    fun clearHistoryFromCurrentDocument() {
        historyBatchStart = null
        undoStack.clear()
        redoStack.clear()
        lastHistorySnapshot = encodeSnapshot()
    }

    private fun pushUndoSnapshot(snapshot: Snapshot) {
        // A blank encoding is never stored as an undo target.
        if (snapshot.documentJson.isBlank()) return
        if (undoStack.firstOrNull() == snapshot) return
        undoStack.addFirst(snapshot)
        // The oldest entries sit at the back and are dropped first. For example, with historyLimit
        // 50, the 51st push removes the oldest entry, and a limit of 0 keeps the stack empty.
        while (undoStack.size > historyLimit) {
            undoStack.removeLast()
        }
    }

    private fun applyHistorySnapshot(snapshot: Snapshot) {
        applyingHistory = true
        try {
            // The live view is read before setDocument replaces the document, so the restored
            // document keeps the current pan and zoom.
            val currentView = document().editor
            setDocument(StateTreeAuthoringCodec.decode(snapshot.documentJson, currentTreeId()).also { restored ->
                restored.editor.offsetX = currentView.offsetX
                restored.editor.offsetY = currentView.offsetY
                restored.editor.zoom = currentView.zoom
            })
            restoreSideState(snapshot.sideState)
            resetTransientState()
            historyBatchStart = null
            clearFieldFocus()
            normalizeSelectionAfterDocumentChange()
            resetSelectionKey()
            // The baseline is taken after the selection has been normalized, so changes made by
            // these callbacks are not later recorded as a user edit.
            lastHistorySnapshot = encodeSnapshot()
            markDirtyAfterHistoryRestore()
        } finally {
            // Runs even if decoding throws, so recording is never left switched off.
            applyingHistory = false
        }
    }

    private fun encodeSnapshot(): Snapshot {
        val doc = document()
        // Fixing the offsets at 0 and the zoom at 1 keeps view changes out of snapshot equality.
        return Snapshot(
            documentJson = StateTreeAuthoringCodec.encode(
                doc.copy(
                    editor = doc.editor.copy(
                        offsetX = 0.0,
                        offsetY = 0.0,
                        zoom = 1.0,
                    ),
                ),
            ),
            sideState = captureSideState(),
        )
    }
}
