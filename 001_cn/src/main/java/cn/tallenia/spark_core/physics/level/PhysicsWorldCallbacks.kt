/*
 * Hooks a physics space calls into its owner for pair filtering, contact processing, and the
 * object add and remove lifecycle.
 */
package cn.tallenia.spark_core.physics.level

import com.jme3.bullet.collision.PhysicsCollisionObject

internal interface PhysicsWorldCallbacks {
    fun needsCollision(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject): Boolean
    fun onContactProcessed(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject, manifoldPointId: Long)
    fun afterAdd(pco: PhysicsCollisionObject)
    fun beforeRemove(pco: PhysicsCollisionObject)
    fun afterRemove()
}
