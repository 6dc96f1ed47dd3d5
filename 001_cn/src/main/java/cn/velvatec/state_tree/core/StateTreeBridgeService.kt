package cn.velvatec.state_tree.core

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity

/**
 * What the game side calls: start and stop an entity's state trees, and send game events to
 * every tree running on an entity.
 */
object StateTreeBridgeService {

    /**
     * Creates the entity's manager on first use; returns true also when the tree already runs
     * there.
     */
    fun start(entity: Entity, treeId: ResourceLocation, source: String = "binding:$treeId"): Boolean =
        StateTreeManagerRegistry.getOrCreate(entity).startStateTree(treeId, source)

    /**
     * Never creates a manager: false when none exists or the tree is not running on it.
     */
    fun stop(entity: Entity, treeId: ResourceLocation): Boolean =
        StateTreeManagerRegistry.get(entity.uuid)?.stopStateTree(treeId) ?: false

    fun broadcast(entity: Entity, eventName: String, payload: Map<String, Any?> = emptyMap()) {
        StateTreeManagerRegistry.get(entity.uuid)?.broadcast(eventName, payload)
    }
}
