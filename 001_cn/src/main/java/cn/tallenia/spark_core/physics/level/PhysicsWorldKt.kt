/*
 * Holds shared world bounds and sets up a new space with downward gravity, a tick listener on the
 * level, no forced refresh of every AABB, and solver mode flags.
 */
@file:JvmName("PhysicsWorldKt")

package cn.tallenia.spark_core.physics.level

import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.objects.PhysicsBody
import com.jme3.math.Vector3f

internal val WORLD_MIN = Vector3f(-2.1474836E9f, -1000f, -2.1474836E9f)

internal val WORLD_MAX = Vector3f(2.1474836E9f, 15000f, 2.1474836E9f)

internal fun configurePhysicsWorldSpace(space: PhysicsSpace, level: PhysicsLevel) {
    space.setGravity(Vector3f(0f, -9.81f, 0f))
    // Called on the PhysicsBody class rather than on this space, so the deadline is set globally
    // and not per space.
    PhysicsBody.setDeactivationDeadline(3f)
    space.addTickListener(level)
    space.isForceUpdateAllAabbs = false
    space.solverInfo.setMode(5028)
}
