/*
 * Java-callable ways to set and read a body's user object, the same slot the owner property uses.
 */
@file:JvmName("PhysicsBodyOwnerAccess")

package cn.tallenia.spark_core.physics.body

import com.jme3.bullet.collision.PhysicsCollisionObject

fun PhysicsCollisionObject.setOwner(owner: Any?) {
    userObject = owner
}

@JvmName("ownerOf")
fun PhysicsCollisionObject.getOwner(): Any? = userObject

fun getOwner(pco: PhysicsCollisionObject): Any? = pco.userObject
