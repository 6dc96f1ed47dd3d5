/*
 * Names one board action with its scope, phase and optional storage-level action.
 */
package cn.velvatec.storage.core.board

import cn.velvatec.storage.core.sync.LocalStorageAction

data class LocalBoardAction(
    val name: String,
    val scope: LocalBoardActionScope,
    val phase: LocalBoardActionPhase,
    val storageAction: LocalStorageAction? = null,
)
