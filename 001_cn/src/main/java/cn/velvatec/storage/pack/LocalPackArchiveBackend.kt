/*
 * Runs official mutations inside LocalPackAccess.mutate for one pack, and queues post-commit
 * actions with LocalPackAccess.afterPublish for that same pack.
 */
package cn.velvatec.storage.pack

import cn.velvatec.storage.core.board.LocalBoardStorageBackend

class LocalPackArchiveBackend(
    private val packId: String,
) : LocalBoardStorageBackend {
    override fun <T> mutateOfficial(action: () -> T): T =
        LocalPackAccess.mutate(packId) { action() }

    override fun afterOfficialCommit(action: () -> Unit) {
        LocalPackAccess.afterPublish(packId, action)
    }
}
