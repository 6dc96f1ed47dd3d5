/*
 * Gives access to the underlying PhysicsSpace plus raw add and remove operations on collision
 * objects.
 */
package cn.tallenia.spark_core.physics.level

import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.collision.PhysicsCollisionObject

internal interface PhysicsWorldDelegate {
    val space: PhysicsSpace

    fun rawAddCollisionObject(pco: PhysicsCollisionObject)

    fun rawRemoveCollisionObject(pco: PhysicsCollisionObject)
}
