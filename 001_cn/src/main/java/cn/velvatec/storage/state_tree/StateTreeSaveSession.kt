/*
 * Tracks unsaved edits for a state tree and keeps at most one save request in flight at a time.
 * Each edit bumps a version counter, and requestSave records that version together with a fresh
 * request id before handing the built document to sendSave. finishSaveResult accepts only the
 * reply whose id matches. It clears dirty only when no edits arrived after the snapshot, then runs
 * a queued follow-up save, and otherwise carries out any stored navigation. saveAndLeave and
 * leaveWithoutAutoSave decide whether navigation waits for a save or happens at once.
 */
package cn.velvatec.storage.state_tree

import java.util.concurrent.atomic.AtomicLong

/**
 * Owns dirty-state and save/navigation ordering while delegating UI, platform, and authority details.
 */
class StateTreeSaveSession<N>(
    private val currentTreeId: () -> String,
    private val savedTreeId: () -> String,
    private val buildDocumentJson: (String) -> String,
    private val flushBeforeSave: () -> Unit,
    private val sendSave: (
        requestId: Long,
        savedTreeId: String,
        currentTreeId: String,
        documentJson: String,
        reloadRunning: Boolean
    ) -> Unit,
    private val setStatus: (String, Boolean) -> Unit,
    private val navigateAfterSave: (N) -> Unit,
    private val nextRequestId: () -> Long = { REQUEST_IDS.incrementAndGet() }
) {
    private companion object {
        /**
         * Shared by every session. The first id handed out is 1, so the default generator never
         * yields the 0 that marks no save in flight.
         */
        private val REQUEST_IDS = AtomicLong()
    }

    var dirty: Boolean = false
        private set

    private var saveInFlight = false
    private var pendingNavigation: N? = null
    private var pendingSaveStatus: String? = null
    private var pendingSaveReloadRunning: Boolean = false
    private var editVersion = 0L
    // -1 never equals editVersion, which starts at 0 and only grows, so it means no save snapshot
    // is held.
    private var savingVersion = -1L
    private var savingRequestId = 0L
    private var savingTreeId = ""

    fun markDirtyDelayed() {
        markDirtyOnly()
    }

    fun markDirtyImmediate() {
        markDirtyOnly()
    }

    fun markDirtyDuringDrag() {
        markEdited()
        dirty = true
        setStatus("有未保存更改", true)
    }

    fun saveAfterDrag() {
        if (dirty) {
            setStatus("有未保存更改", true)
        }
    }

    fun markSavedFromServerDocument() {
        dirty = false
        saveInFlight = false
        savingVersion = -1L
        savingRequestId = 0L
        savingTreeId = ""
        pendingSaveStatus = null
        pendingSaveReloadRunning = false
    }

    fun requestSave(
        statusMessage: String = "正在保存 ${currentTreeId()}",
        reloadRunning: Boolean = false
    ) {
        if (saveInFlight) {
            // A save is running. If edits came after its snapshot (for example, saving version 3
            // while editVersion is 5), one follow-up save is queued. It keeps the newest message
            // and ORs reloadRunning so a reload request is not dropped.
            if (editVersion != savingVersion) {
                pendingSaveStatus = statusMessage
                pendingSaveReloadRunning = pendingSaveReloadRunning || reloadRunning
                setStatus("正在等待保存完成 ${currentTreeId()}", true)
            } else {
                setStatus(statusMessage, true)
            }
            return
        }
        // Flushing happens before the id and JSON are read, so the document includes pending
        // edits.
        flushBeforeSave()
        val currentId = currentTreeId()
        val documentJson = buildDocumentJson(currentId)
        val requestId = nextRequestId()
        // In-flight state is set before sendSave, so a reply that arrives during that call can
        // already match savingRequestId.
        saveInFlight = true
        savingVersion = editVersion
        savingRequestId = requestId
        savingTreeId = currentId
        try {
            sendSave(requestId, savedTreeId(), currentId, documentJson, reloadRunning)
        } catch (throwable: Throwable) {
            // Rolls back so a failed send does not block later saves, then rethrows.
            saveInFlight = false
            savingVersion = -1L
            savingRequestId = 0L
            savingTreeId = ""
            throw throwable
        }
        setStatus(statusMessage, true)
    }

    fun saveAndLeave(
        navigation: N,
        statusMessage: String = "正在保存并退出 ${currentTreeId()}"
    ) {
        // Stored even when the tree is clean, so a save already in flight navigates when it
        // finishes.
        pendingNavigation = navigation
        if (!dirty) {
            if (!saveInFlight) {
                navigateAfterSave(navigation)
            } else {
                setStatus(statusMessage, true)
            }
            return
        }
        requestSave(statusMessage, true)
    }

    fun leaveWithoutAutoSave(navigation: N) {
        // Drops queued work so a later save result neither resaves nor navigates.
        pendingNavigation = null
        pendingSaveStatus = null
        pendingSaveReloadRunning = false
        navigateAfterSave(navigation)
    }

    fun finishSaveResult(
        requestId: Long,
        ok: Boolean,
        applySavedDocument: () -> Unit,
        onCurrentSaveApplied: () -> Unit,
        onSaveFailed: () -> Unit,
        onSaveAccepted: (String) -> Unit = { }
    ): Boolean {
        // Stale, duplicate or non-positive ids are ignored and return false without touching
        // state.
        if (!saveInFlight || requestId <= 0L || requestId != savingRequestId) {
            return false
        }
        val savedVersion = savingVersion
        val saved = savingTreeId
        saveInFlight = false
        savingVersion = -1L
        savingRequestId = 0L
        savingTreeId = ""
        if (!ok) {
            pendingNavigation = null
            pendingSaveStatus = null
            pendingSaveReloadRunning = false
            onSaveFailed()
            return true
        }
        onSaveAccepted(saved)
        // If version 3 was saved but editVersion is now 5, the saved document is not applied and
        // the tree stays dirty.
        val currentSaved = savedVersion == editVersion
        if (currentSaved) {
            applySavedDocument()
            dirty = false
            onCurrentSaveApplied()
        } else {
            dirty = true
        }
        // The queued save runs first. Pending navigation stays stored until that save completes.
        pendingSaveStatus?.let {
            pendingSaveStatus = null
            val reloadRunning = pendingSaveReloadRunning
            pendingSaveReloadRunning = false
            requestSave(it, reloadRunning)
            return true
        }
        // Navigation is held back while newer edits remain unsaved.
        if (!currentSaved) {
            setStatus("有未保存更改", true)
            return true
        }
        val pendingNavigation = pendingNavigation ?: return true
        this.pendingNavigation = null
        navigateAfterSave(pendingNavigation)
        return true
    }

    private fun markEdited() {
        editVersion += 1L
    }

    private fun markDirtyOnly() {
        markEdited()
        dirty = true
        setStatus("有未保存更改", true)
    }
}
