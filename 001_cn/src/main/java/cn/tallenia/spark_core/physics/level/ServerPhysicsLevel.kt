/*
 * Binds a server level to a physics level on a thread named "Server PhysicsThread", whose entities
 * are those registered for physics ticks.
 */
package cn.tallenia.spark_core.physics.level

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity

/**
 * 服务端物理世界。
 */
class ServerPhysicsLevel(
    override val mcLevel: ServerLevel
) : PhysicsLevel("Server PhysicsThread", mcLevel) {

    override fun requestEntities(): List<Entity> = registeredEntityPhysicsTicks()

}
