package cn.tallenia.spark_core.physics.level

import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level

/** The physics of the client's level: the registered entities step, and the local player drives terrain. */
class ClientPhysicsLevel(
    override val mcLevel: Level
) : PhysicsLevel("Client PhysicsThread", mcLevel) {

    /**
     * Only entities registered for physics ticks are stepped; the level's other entities are not
     * asked.
     */
    override fun requestEntities(): List<Entity> = registeredEntityPhysicsTicks()
}
