/*
 * Declares the per-board hooks LocalBoardStorage needs: a ref-to-files mapping, plus an optional
 * scan, precheck and rollback flag.
 */
package cn.velvatec.storage.core.board

import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageFiles
import cn.velvatec.storage.core.base.LocalStoragePrecheckResult
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.sync.LocalStorageAction

interface LocalBoardStorageAdapter {
    val board: LocalStorageBoard
    /**
     * When true, LocalBoardStorage picks the file store's transactional variants for multi-file
     * operations.
     */
    val rollbackMultiFileChanges: Boolean get() = false

    fun files(ref: LocalStorageRef): LocalStorageFiles

    fun scan(): List<LocalStorageRef> = emptyList()

    fun precheck(
        action: LocalStorageAction,
        ref: LocalStorageRef,
        destination: LocalStorageRef? = null,
    ): LocalStoragePrecheckResult = LocalStoragePrecheckResult.OK
}
