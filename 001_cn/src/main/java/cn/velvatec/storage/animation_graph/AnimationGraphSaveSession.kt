/*
 * Client-side state for saving an animation graph, allowing at most one save in flight.
 * markDirtyImmediate bumps editVersion on each edit. requestSave runs the prepare and send
 * callbacks and records the version it sent; if a save is already pending, it only remembers the
 * latest status message. finishSaveResult is expected once per sent save. It clears the in-flight
 * state, keeps the graph dirty on failure or when edits arrived meanwhile, and then sends one
 * queued save if there is one. All UI effects go through the constructor callbacks.
 */
package cn.velvatec.storage.animation_graph

import cn.velvatec.npc.DbeNpc

class AnimationGraphSaveSession(
    private val currentGraphLabel: () -> String,
    private val prepareSave: () -> Boolean,
    private val sendSave: () -> Boolean,
    private val setStatus: (String, Boolean) -> Unit,
    private val onDirtyChanged: (Boolean) -> Unit,
    private val onSavingChanged: (Boolean) -> Unit,
) {
    /**
     * Stays true from an edit until a successful result whose saved version equals the current
     * editVersion.
     */
    var dirty: Boolean = false
        private set

    private var saving: Boolean = false
    /**
     * Only the latest queued message is kept, so several requestSave calls during one in-flight
     * save collapse into a single follow-up save.
     */
    private var pendingSaveStatus: String? = null
    /**
     * Grows by one per edit and is never reset; it is only compared against savingVersion.
     */
    private var editVersion: Long = 0L

    // Edit version captured when the in-flight save was sent; -1 when nothing is in flight
    private var savingVersion: Long = -1L

    val saveInFlight: Boolean
        get() = saving

    fun markDirtyImmediate() {
        editVersion += 1L
        dirty = true
        onDirtyChanged(true)
        setStatus("有未保存更改", true)
    }

    /**
     * Returns true when a save was sent or queued. Returns false when prepareSave or sendSave
     * refuses, leaving every field unchanged.
     */
    fun requestSave(statusMessage: String): Boolean {
        if (saving) {
            pendingSaveStatus = statusMessage
            DbeNpc.LOGGER.debug(
                "animation_graph.save_trace client.queue_save graph={} editVersion={} savingVersion={} dirty={}",
                currentGraphLabel(),
                editVersion,
                savingVersion,
                dirty,
            )
            setStatus("正在等待保存完成", true)
            return true
        }

        // sendSave is not called when prepareSave fails.
        if (!prepareSave()) return false
        if (!sendSave()) return false

        saving = true
        // The version is recorded only after sendSave succeeds, so savingVersion stays -1 when
        // nothing was sent.
        savingVersion = editVersion
        onSavingChanged(true)
        DbeNpc.LOGGER.debug(
            "animation_graph.save_trace client.send_save graph={} editVersion={} dirty={}",
            currentGraphLabel(),
            editVersion,
            dirty,
        )
        setStatus(statusMessage, true)
        return true
    }

    /**
     * Returns false and changes nothing when no save is in flight, e.g. a duplicate or late
     * result; otherwise returns true.
     */
    fun finishSaveResult(ok: Boolean, applySavedConfig: () -> Unit, onSaveFailed: () -> Unit): Boolean {
        if (!saving) {
            DbeNpc.LOGGER.debug(
                "animation_graph.save_trace client.ignore_result graph={} ok={} reason=no_save_in_flight",
                currentGraphLabel(),
                ok,
            )
            return false
        }

        // Copied before the reset because the stale check below needs the version this result
        // belongs to.
        val resultVersion = savingVersion
        saving = false
        savingVersion = -1L
        onSavingChanged(false)
        DbeNpc.LOGGER.debug(
            "animation_graph.save_trace client.save_result graph={} ok={} resultVersion={} editVersion={} dirty={}",
            currentGraphLabel(),
            ok,
            resultVersion,
            editVersion,
            dirty,
        )

        // A failure drops any queued save, so nothing is resent automatically; status text is left
        // to onSaveFailed.
        if (!ok) {
            pendingSaveStatus = null
            dirty = true
            onDirtyChanged(true)
            onSaveFailed()
            return true
        }

        // Example: a save is sent at editVersion 4 and one more edit follows before the result.
        // editVersion is then 5, the versions differ, and applySavedConfig is skipped.
        if (resultVersion == editVersion) {
            applySavedConfig()
            dirty = false
            onDirtyChanged(false)
            setStatus("已保存", true)
        } else {
            // Edits were made while the save was in flight, so the saved state is already stale
            dirty = true
            onDirtyChanged(true)
            setStatus("有未保存更改", true)
            DbeNpc.LOGGER.warn(
                "animation_graph.save_trace client.stale_save_result graph={} resultVersion={} editVersion={} action=keep_dirty",
                currentGraphLabel(),
                resultVersion,
                editVersion,
            )
        }

        // The queued save runs after saving was reset, so requestSave actually sends it and
        // snapshots the current editVersion.
        pendingSaveStatus?.let { nextStatus ->
            pendingSaveStatus = null
            requestSave(nextStatus)
        }
        return true
    }
}
