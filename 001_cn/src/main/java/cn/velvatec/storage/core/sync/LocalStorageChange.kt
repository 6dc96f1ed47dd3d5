/*
 * One changed file reported by a storage operation, with its kind and optional fileSet.
 */
package cn.velvatec.storage.core.sync

import cn.velvatec.storage.core.base.LocalStorageFileKind
import cn.velvatec.storage.core.base.LocalStorageRef

data class LocalStorageChange(
    val ref: LocalStorageRef,
    val kind: LocalStorageFileKind,
    val fileSet: String? = null
)
