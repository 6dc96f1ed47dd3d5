/*
 * Tracks edit versions against the version being written, so one save runs at a time and at most
 * one newer request waits. Callers call markDirty on each edit, requestSave to ask for a write,
 * and finishSave when the write ends. Any Start they get back, directly or as Completed.next, must
 * then be written by the caller.
 */
package cn.velvatec.storage.core.save

/**
 * 后台保存时维护“编辑版本 + 单槽排队”。
 *
 * 它只处理保存状态机，不关心要写哪些文件，也不知道具体文件内容。
 * 调用方仍负责生成 `Request`，并在 `Start` 返回后执行真正的写操作。
 */
class LocalStorageSaveFlow<Request : Any> {
    private var version = 0L
    /**
     * -1 means no write is in progress.
     */
    private var activeVersion = -1L
    private var queued: Request? = null

    var dirty: Boolean = false
        private set

    var saving: Boolean = false
        private set

    val editVersion: Long
        get() = version

    val savingVersion: Long
        get() = activeVersion

    val queuedRequest: Request?
        get() = queued

    fun markDirty(): Long {
        version++
        dirty = true
        return version
    }

    fun clear() {
        dirty = false
        saving = false
        activeVersion = -1L
        queued = null
    }

    fun requestSave(
        request: Request
    ): LocalStorageSaveDecision<Request> {
        if (saving) {
            // A newer request replaces any earlier queued one, so only the latest waits.
            queued = request
            dirty = true
            return LocalStorageSaveDecision.Queued(
                request = request,
                version = version
            )
        }

        if (!dirty) {
            return LocalStorageSaveDecision.Skipped
        }

        saving = true
        // This records the version being written, so any edits made after this point make the
        // finished save stale.
        activeVersion = version
        return LocalStorageSaveDecision.Start(
            request = request,
            version = activeVersion
        )
    }

    fun finishSave(ok: Boolean): LocalStorageSaveFinish<Request> {
        if (!saving) {
            return LocalStorageSaveFinish.Ignored
        }

        if (!ok) {
            saving = false
            activeVersion = -1L
            queued = null
            dirty = true
            return LocalStorageSaveFinish.Failed
        }

        // Example: a save starts at version 3 and two edits raise it to 5, so stale is true.
        val stale = activeVersion != version
        val queuedRequest = queued
        queued = null

        if (queuedRequest != null) {
            dirty = true
            saving = true
            activeVersion = version
            return LocalStorageSaveFinish.Completed(
                stale = stale,
                next = LocalStorageSaveDecision.Start(
                    request = queuedRequest,
                    version = activeVersion
                )
            )
        }

        saving = false
        activeVersion = -1L
        // The flow stays dirty when edits arrived during the write, so the next requestSave starts
        // again.
        dirty = stale
        return LocalStorageSaveFinish.Completed(
            stale = stale
        )
    }
}
