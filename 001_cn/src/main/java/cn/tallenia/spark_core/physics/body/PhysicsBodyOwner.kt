@file:JvmName("PhysicsBodyOwner")

package cn.tallenia.spark_core.physics.body

import com.jme3.bullet.collision.PhysicsCollisionObject

/** The object a body belongs to (its host, entity or terrain section); kept as the body's user object. */
var PhysicsCollisionObject.owner: Any?
    get() = userObject
    set(value) {
        // Shares the single userObject slot; any other value stored there is replaced.
        userObject = value
    }
