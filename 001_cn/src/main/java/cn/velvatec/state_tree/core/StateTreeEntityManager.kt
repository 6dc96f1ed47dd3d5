package cn.velvatec.state_tree.core

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.runtime.StateTreeInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity

/**
 * The state trees running on one entity, by tree id, in the order they were started.
 */
class StateTreeEntityManager(val entity: Entity) {
    /**
     * Both maps keep start order and are kept in step. They are read and written only under this
     * manager's monitor.
     */
    private val instances = linkedMapOf<ResourceLocation, StateTreeInstance>()
    private val sources = linkedMapOf<ResourceLocation, String>()

    val activeCount: Int
        get() = synchronized(this) { instances.size }

    fun getActiveIds(): List<ResourceLocation> = synchronized(this) { instances.keys.toList() }

    fun getInstance(id: ResourceLocation): StateTreeInstance? = synchronized(this) { instances[id] }

    /**
     * Starts the tree unless it already runs here; false when its definition is missing or the
     * start fails. [source] tells who asked for it (a binding, an overlay pack, ...).
     */
    fun startStateTree(id: ResourceLocation, source: String): Boolean {
        // A tree that already runs counts as started and is not restarted.
        synchronized(this) { if (instances.containsKey(id)) return true }
        val instance = StateTreeInstance(entity, id)
        // start() runs outside the lock. A failed start leaves nothing registered.
        if (!instance.start()) return false
        synchronized(this) {
            instances[id] = instance
            sources[id] = source
        }
        DbeNpc.LOGGER.debug("State tree {} started on {} ({})", id, entity.uuid, source)
        return true
    }

    fun stopStateTree(id: ResourceLocation): Boolean {
        // The tree is removed under the lock and stopped outside it. A second stop of the same id
        // returns false.
        val instance = synchronized(this) {
            sources.remove(id)
            instances.remove(id)
        } ?: return false
        instance.stop()
        return true
    }

    fun stopAll() {
        // Works on a copy of the ids, so stopping can remove from the maps.
        getActiveIds().forEach(::stopStateTree)
    }

    /**
     * Restarts each of these trees that runs here, so it picks up the definition now in the
     * repository; a tree that fails to start again is dropped.
     */
    fun reload(ids: List<ResourceLocation>) {
        ids.forEach { id ->
            val source = synchronized(this) { sources[id] } ?: return@forEach
            stopStateTree(id)
            startStateTree(id, source)
        }
    }

    fun broadcast(eventName: String, data: Map<String, Any?>) {
        // A snapshot taken under the lock, so events are handled without holding it.
        synchronized(this) { instances.values.toList() }.forEach { it.sendEvent(eventName, data) }
    }

    /** Advances every tree that is due this game tick. */
    fun progressManagedEntity() {
        // Each instance decides through due() whether this game tick is its turn.
        val now = entity.level().gameTime
        synchronized(this) { instances.values.toList() }.forEach { instance ->
            if (instance.due(now)) instance.progress(now)
        }
    }
}
