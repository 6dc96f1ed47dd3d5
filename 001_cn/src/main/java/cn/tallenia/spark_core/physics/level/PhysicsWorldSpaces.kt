/*
 * Wraps a Bullet physics space so that the level's callbacks see collision filtering, processed
 * contacts and every add and remove. There are two variants: a soft-body space and a rigid-body
 * space whose solver thread count is passed in. Each builds an anonymous subclass whose overrides
 * forward to the callbacks, then configures it with the level in init. The normal add and remove
 * paths fire the hooks, while the raw paths call the base class directly so objects can be moved
 * without notifying anyone.
 */
package cn.tallenia.spark_core.physics.level

import com.jme3.bullet.PhysicsSoftSpace
import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.collision.PhysicsCollisionObject

/**
 * The default space: a soft-body capable space over the whole world, stepping on one solver
 * thread, that reports filtering, contacts, additions and removals to [callbacks].
 */
internal class LegacyPhysicsWorldSpace(level: PhysicsLevel, private val callbacks: PhysicsWorldCallbacks) : PhysicsWorldDelegate {
    private val callbackSpace = object : PhysicsSoftSpace(WORLD_MIN, WORLD_MAX, BroadphaseType.DBVT) {
        // Bullet asks this for each candidate pair; returning false drops the pair from collision.
        override fun needsCollision(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject) = callbacks.needsCollision(pcoA, pcoB)
        override fun onContactProcessed(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject, manifoldPointId: Long) =
            callbacks.onContactProcessed(pcoA, pcoB, manifoldPointId)
        override fun addCollisionObject(pco: PhysicsCollisionObject) {
            super.addCollisionObject(pco)
            callbacks.afterAdd(pco)
        }
        override fun removeCollisionObject(pco: PhysicsCollisionObject) {
            // beforeRemove runs while the object is still in the space and afterRemove runs once
            // it is gone, so callbacks see the space in both states.
            callbacks.beforeRemove(pco)
            super.removeCollisionObject(pco)
            callbacks.afterRemove()
        }
        // These reach the base methods directly, so no callback fires.
        fun rawAdd(pco: PhysicsCollisionObject) = super.addCollisionObject(pco)
        fun rawRemove(pco: PhysicsCollisionObject) = super.removeCollisionObject(pco)
    }
    override val space: PhysicsSpace get() = callbackSpace

    init {
        // Runs after callbackSpace is set, because property initializers and init blocks execute
        // in declaration order.
        configurePhysicsWorldSpace(callbackSpace, level)
    }

    override fun rawAddCollisionObject(pco: PhysicsCollisionObject) = callbackSpace.rawAdd(pco)

    override fun rawRemoveCollisionObject(pco: PhysicsCollisionObject) = callbackSpace.rawRemove(pco)
}

/** Like the legacy space, but rigid-body only and solving on [solverCount] native threads. */
internal class MultithreadedPhysicsWorldSpace(
    level: PhysicsLevel,
    private val callbacks: PhysicsWorldCallbacks,
    solverCount: Int,
) : PhysicsWorldDelegate {
    /**
     * The fourth argument sets how many solver threads the native space uses.
     */
    private val callbackSpace = object : PhysicsSpace(WORLD_MIN, WORLD_MAX, BroadphaseType.DBVT, solverCount) {
        override fun needsCollision(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject) = callbacks.needsCollision(pcoA, pcoB)
        override fun onContactProcessed(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject, manifoldPointId: Long) =
            callbacks.onContactProcessed(pcoA, pcoB, manifoldPointId)
        // The hook order here is the same as in the legacy space.
        override fun addCollisionObject(pco: PhysicsCollisionObject) {
            super.addCollisionObject(pco)
            callbacks.afterAdd(pco)
        }
        override fun removeCollisionObject(pco: PhysicsCollisionObject) {
            callbacks.beforeRemove(pco)
            super.removeCollisionObject(pco)
            callbacks.afterRemove()
        }
        fun rawAdd(pco: PhysicsCollisionObject) = super.addCollisionObject(pco)
        fun rawRemove(pco: PhysicsCollisionObject) = super.removeCollisionObject(pco)
    }
    override val space: PhysicsSpace get() = callbackSpace

    init {
        configurePhysicsWorldSpace(callbackSpace, level)
    }

    override fun rawAddCollisionObject(pco: PhysicsCollisionObject) = callbackSpace.rawAdd(pco)

    override fun rawRemoveCollisionObject(pco: PhysicsCollisionObject) = callbackSpace.rawRemove(pco)
}
