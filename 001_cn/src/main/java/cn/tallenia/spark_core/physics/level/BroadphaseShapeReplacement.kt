package cn.tallenia.spark_core.physics.level

import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody

/**
 * liveCountBefore and liveCountAfter are always equal in a returned result. A mismatch throws
 * instead of returning.
 */
internal data class BroadphaseShapeReplacementResult(
    /** True when the body was taken out of and put back into the broadphase, refreshing its bounds. */
    val refreshed: Boolean,
    val liveCountBefore: Int,
    val liveCountAfter: Int,
)

/**
 * Swaps a body's shape. A body in the world is removed and re-added around the swap without the
 * add/remove callbacks, so the broadphase holds its new bounds at once; the world's object count
 * must be the same afterwards.
 */
internal object BroadphaseShapeReplacement {
    fun replace(
        body: PhysicsRigidBody,
        newShape: CollisionShape,
        inWorld: Boolean,
        liveCount: () -> Int,
        rawRemove: (PhysicsRigidBody) -> Unit,
        rawAdd: (PhysicsRigidBody) -> Unit,
        onRegistryAcquired: (PhysicsRigidBody) -> Unit,
    ): BroadphaseShapeReplacementResult {
        val before = liveCount()
        // A body outside the world has no broadphase entry, so only the shape is set and no
        // callback runs.
        if (!inWorld) {
            body.setCollisionShape(newShape)
            return BroadphaseShapeReplacementResult(false, before, before)
        }
        // Remove, swap, then add, in that order. Re-adding after the swap makes the broadphase
        // take the new shape's bounds.
        rawRemove(body)
        body.setCollisionShape(newShape)
        rawAdd(body)
        onRegistryAcquired(body)
        val after = liveCount()
        // Throws IllegalStateException only after the body is already back in the world with its
        // new shape.
        check(after == before) { "shape replacement changed the live object count from $before to $after" }
        return BroadphaseShapeReplacementResult(true, before, after)
    }
}
