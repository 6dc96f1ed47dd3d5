/*
 * Caches one LocalPackStorage per sanitized id, so "x/y" and "y" share one instance, and
 * computeIfAbsent creates each instance at most once.
 */
package cn.velvatec.storage.pack

import java.util.concurrent.ConcurrentHashMap

object LocalPackStorageRegistry {
    private val storages = ConcurrentHashMap<String, LocalPackStorage>()

    fun storage(packId: String = "default"): LocalPackStorage {
        val safePackId = LocalPackRoots.safePackId(packId)
        return storages.computeIfAbsent(safePackId) { LocalPackStorage(safePackId) }
    }

    fun defaultStorage(): LocalPackStorage = storage("default")

    fun clearForTests() {
        storages.clear()
    }
}
