/*
 * Defines a storage backend where official mutations run through mutateOfficial and post-commit
 * actions run immediately by default; DIRECT executes both inline.
 */
package cn.velvatec.storage.core.board

/**
 * 看板的官方持久化入口：修改在 mutateOfficial 内执行，提交后的动作交给 afterOfficialCommit。
 */
interface LocalBoardStorageBackend {

    fun <T> mutateOfficial(action: () -> T): T

    fun afterOfficialCommit(action: () -> Unit) = action()

    companion object {
        val DIRECT = object : LocalBoardStorageBackend {
            override fun <T> mutateOfficial(action: () -> T): T = action()
        }
    }
}
