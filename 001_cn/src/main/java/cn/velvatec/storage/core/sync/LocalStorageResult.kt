/*
 * Outcome of one storage action on a ref, with changed files, optional status and a message.
 */
package cn.velvatec.storage.core.sync

import cn.velvatec.storage.core.base.LocalStorageFilesStatus
import cn.velvatec.storage.core.base.LocalStorageRef

data class LocalStorageResult(
    val ref: LocalStorageRef,
    val action: LocalStorageAction,
    val ok: Boolean,
    val changes: List<LocalStorageChange> = emptyList(),
    val status: LocalStorageFilesStatus? = null,
    val message: String = ""
) {
    /**
     * This is true whenever any file changed, even if ok is false.
     */
    val shouldSync: Boolean
        get() = changes.isNotEmpty()
}
