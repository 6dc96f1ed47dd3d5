/*
 * Stages internal animation graph sources in memory, grouped per player and owner graph, until a
 * later call confirms or rolls back that group. `stage` keeps only sources whose graph id counts
 * as internal and files each one under the owner id that `AnimationGraphFileStore` derives for it.
 * `confirmOwner` drops a group and returns its size, while `rollbackOwner` removes the group and
 * returns its sources for the caller to handle. All three public methods synchronize on the
 * object, so the inner maps are only touched one call at a time.
 */
package cn.velvatec.storage.animation_graph

import cn.velvatec.npc.DbeNpc
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks staged internal animation graph sources per player and owner graph until they are
 * confirmed or rolled back.
 *
 * Pending state is held in memory only.
 */
object AnimationGraphTemporaryFiles {
    private val LOGGER: Logger = DbeNpc.logger("AnimationGraphTempFiles")

    /**
     * Pairs the player with the normalized owner graph id, so different players staging the same
     * owner graph stay separate.
     */
    private data class Key(val playerId: UUID, val ownerGraphId: ResourceLocation)

    /**
     * The inner LinkedHashMap is not thread-safe and is only read or changed inside the
     * synchronized methods below.
     */
    private val pending = ConcurrentHashMap<Key, LinkedHashMap<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource>>()

    @Synchronized
    fun stage(playerId: UUID, sources: Iterable<AnimationGraphFileStore.AnimationGraphSource>): Int {
        var count = 0
        // Sources that are not internal graph ids are silently skipped and do not add to the
        // returned count.
        sources.filter { AnimationGraphFileStore.isInternalGraphId(it.graphId) }.forEach { source ->
            val owner = AnimationGraphFileStore.ownerGraphId(source.graphId)
            val key = Key(playerId, owner)
            val graphs = pending.computeIfAbsent(key) { linkedMapOf() }
            // A second source with the same graphId replaces the first in place, yet still adds
            // one to the returned count.
            graphs[source.graphId] = source
            count++
            LOGGER.debug(
                "[AnimGraphTemp] stage player={} owner={} graphId={} blueprint={} pending={}",
                playerId.shortLogId(),
                owner,
                source.graphId,
                source.blueprintName,
                graphs.size,
            )
        }
        return count
    }

    @Synchronized
    fun confirmOwner(playerId: UUID, ownerGraphId: ResourceLocation): Int {
        // Callers may pass either an owner id or an internal id, because both are mapped to the
        // same owner key.
        val owner = AnimationGraphFileStore.ownerGraphId(ownerGraphId)
        val key = Key(playerId, owner)
        val count = pending.remove(key)?.size ?: 0
        LOGGER.debug("[AnimGraphTemp] confirm player={} owner={} count={}", playerId.shortLogId(), owner, count)
        return count
    }

    @Synchronized
    fun rollbackOwner(playerId: UUID, ownerGraphId: ResourceLocation): List<AnimationGraphFileStore.AnimationGraphSource> {
        val owner = AnimationGraphFileStore.ownerGraphId(ownerGraphId)
        val key = Key(playerId, owner)
        // Longest graph id path comes first, so for paths "a/b/c" and "a/b" the deeper one is
        // returned first.
        val sources = pending.remove(key)?.values
            ?.sortedByDescending { it.graphId.path.length }
            .orEmpty()
        LOGGER.debug("[AnimGraphTemp] rollback player={} owner={} count={}", playerId.shortLogId(), owner, sources.size)
        return sources
    }

    private fun UUID.shortLogId(): String = toString().take(8)
}
