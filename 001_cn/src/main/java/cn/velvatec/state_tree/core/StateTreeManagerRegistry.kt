package cn.velvatec.state_tree.core

import net.minecraft.world.entity.Entity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * One [StateTreeEntityManager] per entity, by entity UUID.
 */
object StateTreeManagerRegistry {
    /**
     * Keyed by UUID, so a manager stays here until remove is called.
     */
    private val managers = ConcurrentHashMap<UUID, StateTreeEntityManager>()

    /**
     * JvmStatic so Java callers reach it without INSTANCE.
     */
    @JvmStatic
    fun get(uuid: UUID): StateTreeEntityManager? = managers[uuid]

    /**
     * computeIfAbsent keeps a single manager per UUID even when callers race.
     */
    fun getOrCreate(entity: Entity): StateTreeEntityManager =
        managers.computeIfAbsent(entity.uuid) { StateTreeEntityManager(entity) }

    /** Drops the entity's manager; with [stopTrees] its running trees are stopped too. */
    fun remove(uuid: UUID, stopTrees: Boolean): StateTreeEntityManager? =
        managers.remove(uuid)?.also { if (stopTrees) it.stopAll() }

    /** Runs [action] on a snapshot, so it may start, stop or remove managers. */
    fun forEach(action: (UUID, StateTreeEntityManager) -> Unit) {
        managers.entries.toList().forEach { (uuid, manager) -> action(uuid, manager) }
    }
}
