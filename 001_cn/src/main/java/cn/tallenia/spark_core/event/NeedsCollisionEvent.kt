package cn.tallenia.spark_core.event

import com.jme3.bullet.collision.PhysicsCollisionObject
import net.neoforged.bus.api.Event

/**
 * Asks whether two physics bodies collide; listeners may change [shouldCollide].
 */
class NeedsCollisionEvent(
    val pcoA: PhysicsCollisionObject,
    val pcoB: PhysicsCollisionObject,
    var shouldCollide: Boolean
) : Event()
