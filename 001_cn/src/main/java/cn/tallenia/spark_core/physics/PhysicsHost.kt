package cn.tallenia.spark_core.physics

import cn.tallenia.spark_core.physics.level.PhysicsLevel
import com.jme3.bullet.collision.PhysicsCollisionObject

/**
 * Something that owns named bodies in a physics level (an entity, or a sensor of one).
 */
interface PhysicsHost {
    val physicsLevel: PhysicsLevel

    /** The host's bodies by name; "body" is an entity's main rigid body. */
    val allPhysicsBodies: MutableMap<String, PhysicsCollisionObject>

    /**
     * Null when the host has no body of that name.
     */
    fun getPhysicsBody(name: String): PhysicsCollisionObject? = allPhysicsBodies[name]
}
