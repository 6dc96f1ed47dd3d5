/*
 * Wraps one Bullet PhysicsSpace chosen at construction, a multithreaded space when the decision
 * admits it and a legacy one otherwise, and forwards stepping, adding and removing, ray and sweep
 * tests and destroy to it. One callbacks object is handed to that space. It filters collision
 * pairs, sends contact results to both bodies and the event bus, and tells the level about adds
 * and removes. Atomic counters record adds, removes and shape-replacement refreshes and failures,
 * which the snapshot methods report with the live object count.
 */
package cn.tallenia.spark_core.physics.level

import cn.tallenia.spark_core.event.NeedsCollisionEvent
import cn.tallenia.spark_core.event.PhysicsContactEvent
import cn.tallenia.spark_core.physics.body.ManifoldPoint
import cn.tallenia.spark_core.physics.body.PhysicsBodyEvent
import cn.tallenia.spark_core.physics.body.collideWithOwnerGroups
import cn.tallenia.spark_core.physics.body.isColliding
import cn.tallenia.spark_core.physics.body.owner
import cn.tallenia.spark_core.util.triggerEvent
import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.PhysicsRayTestResult
import com.jme3.bullet.collision.PhysicsSweepTestResult
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.collision.shapes.ConvexShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Transform
import com.jme3.math.Vector3f
import net.neoforged.neoforge.common.NeoForge
import java.util.concurrent.atomic.AtomicLong

//TODO 为什么是physicsWorld，给我换成physicsSpace我不好吗
/**
 * 一个物理世界
 *
 * 一般而言应为单个维度持有，为对应的维度保存物理信息
 */
class PhysicsWorld internal constructor(
    val level: PhysicsLevel,
    val multithreadedDecision: PhysicsMultithreadedSpaceDecision
) {

    /**
     * These counters are never reset, so added minus removed can be compared against the live
     * object count.
     */
    private val addedObjectCounter = AtomicLong()
    private val removedObjectCounter = AtomicLong()
    private val localAabbRefreshCounter = AtomicLong()
    private val localAabbRefreshFailureCounter = AtomicLong()
    private val callbacks = object : PhysicsWorldCallbacks {
        override fun needsCollision(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject): Boolean {
            // Returns before the bus event is posted, so listeners cannot make two static objects
            // collide.
            if (pcoA.isStatic && pcoB.isStatic) {
                return false
            }
            // Default for different or ownerless objects; with a shared owner and groups 0b01 and
            // 0b10, the AND is 0 and the pair is filtered, while 0b011 and 0b010 give 0b010 and
            // stay colliding.
            var result = true
            // 看是否拥有相同的拥有者，如果相同，则需要[这方的]指定的同组碰撞组进行筛选
            if (
                pcoA.owner != null && pcoB.owner != null
                && pcoA.owner == pcoB.owner
                && pcoA.collideWithOwnerGroups and pcoB.collideWithOwnerGroups == 0 // 这里使用的是与运算，只有当&运算的结果为0才满足
            ) result = false

            // The event carries the default result; listeners may change shouldCollide, and its
            // final value decides the pair.
            return NeoForge.EVENT_BUS.post(NeedsCollisionEvent(pcoA, pcoB, result)).shouldCollide
        }

        override fun onContactProcessed(pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject, manifoldPointId: Long) {
            // Indices 0 and 1 pick the two sides of the same manifold point; B's event gets them
            // swapped so each body sees itself first.
            val o1Point = ManifoldPoint(manifoldPointId, 0)
            val o2Point = ManifoldPoint(manifoldPointId, 1)
            // The flag is set before the body's own event fires, so handlers already see it as
            // colliding.
            pcoA.isColliding = true
            pcoA.triggerEvent(PhysicsBodyEvent.Collide.Processed(pcoA, pcoB, o1Point, o2Point))
            pcoB.isColliding = true
            pcoB.triggerEvent(PhysicsBodyEvent.Collide.Processed(pcoB, pcoA, o2Point, o1Point))
            NeoForge.EVENT_BUS.post(PhysicsContactEvent.Process(pcoA, pcoB, o1Point, o2Point, manifoldPointId))
        }

        override fun afterAdd(pco: PhysicsCollisionObject) {
            addedObjectCounter.incrementAndGet()
            level.onPhysicsObjectAdded(pco)
            pco.triggerEvent(PhysicsBodyEvent.AddToWorld())
        }

        override fun beforeRemove(pco: PhysicsCollisionObject) {
            // Only notifies the level; the removal is counted later in afterRemove, which receives
            // no object.
            level.onPhysicsObjectRemoved(pco)
        }

        override fun afterRemove() {
            removedObjectCounter.incrementAndGet()
        }
    }
    /**
     * An admitted decision must supply threadCount, otherwise construction fails with
     * IllegalArgumentException.
     */
    private val delegate: PhysicsWorldDelegate = if (multithreadedDecision.admitted) {
        MultithreadedPhysicsWorldSpace(
            level = level,
            callbacks = callbacks,
            solverCount = requireNotNull(multithreadedDecision.threadCount)
        )
    } else {
        LegacyPhysicsWorldSpace(level = level, callbacks = callbacks)
    }
    /**
     * Derived from the same admitted flag as the delegate, so the reported mode and solverCount
     * always match the space in use.
     */
    val spaceMode: PhysicsWorldSpaceMode = if (multithreadedDecision.admitted) {
        PhysicsWorldSpaceMode.MULTITHREADED_PHYSICS_SPACE
    } else {
        PhysicsWorldSpaceMode.LEGACY_SOFT_SPACE
    }
    val solverCount: Int = if (multithreadedDecision.admitted) {
        requireNotNull(multithreadedDecision.threadCount)
    } else {
        1
    }
    // 获取世界中所有碰撞对象。
    // PhysicsLevel 的调试渲染和物理获取都直接使用这个列表获取信息，
    // 故调试器可显示所有由此加入 PhysicsSpace 的物理数据，不论它本身是否在 PhysicsLevel 中
    val pcoList: Collection<PhysicsCollisionObject> get() = delegate.space.pcoList

    internal val collisionSpace: PhysicsSpace get() = delegate.space
    val addedObjectCount: Long get() = addedObjectCounter.get()
    val removedObjectCount: Long get() = removedObjectCounter.get()
    val localAabbRefreshCount: Long get() = localAabbRefreshCounter.get()
    val localAabbRefreshFailureCount: Long get() = localAabbRefreshFailureCounter.get()

    // 更新物理运算
    fun update(timeInterval: Float, maxSteps: Int, doEnded: Boolean, doProcessed: Boolean, doStarted: Boolean) {
        delegate.space.update(
            timeInterval,
            maxSteps,
            doEnded,
            doProcessed,
            doStarted
        )
    }

    fun addCollisionObject(pco: PhysicsCollisionObject) {
        delegate.space.addCollisionObject(pco)
    }

    fun removeCollisionObject(pco: PhysicsCollisionObject) {
        delegate.space.removeCollisionObject(pco)
    }

    fun contains(pco: PhysicsCollisionObject): Boolean = delegate.space.contains(pco)

    fun hasAssignedNativeObject(): Boolean = delegate.space.hasAssignedNativeObject()

    fun rayTest(from: Vector3f, to: Vector3f, results: List<PhysicsRayTestResult>) {
        delegate.space.rayTest(from, to, results)
    }

    fun sweepTest(shape: ConvexShape, from: Transform, to: Transform, results: List<PhysicsSweepTestResult>, allowedPenetration: Float) {
        delegate.space.sweepTest(shape, from, to, results, allowedPenetration)
    }

    fun destroy() {
        delegate.space.destroy()
    }

    /**
     * Returns the collision-object ledger for the active delegate.
     */
    fun lifecycleSnapshot(): PhysicsWorldLifecycleSnapshot = PhysicsWorldLifecycle.evaluate(
        added = addedObjectCounter.get(),
        removed = removedObjectCounter.get(),
        live = pcoList.size
    )

    /**
     * Removes every still-live collision object through [PhysicsWorld.removeCollisionObject],
     * clearing its owner first.
     */
    fun drainCollisionObjects(): PhysicsWorldLifecycleSnapshot {
        // Copies the list first because removal changes the space's list during iteration, and the
        // contains check skips objects already gone.
        pcoList.toList().forEach { body ->
            if (contains(body)) {
                // The owner is cleared before removal, so it is null by the time the level's
                // removal callback runs.
                body.owner = null
                removeCollisionObject(body)
            }
        }
        return lifecycleSnapshot()
    }

    internal fun replaceCollisionShapeAndRefreshAabb(
        body: PhysicsRigidBody,
        newShape: CollisionShape
    ): BroadphaseShapeReplacementResult {
        try {
            // Passes the body's current membership and the delegate's raw add and remove in place
            // of this class's add and remove methods.
            val result = BroadphaseShapeReplacement.replace(
                body,
                newShape,
                contains(body),
                liveCount = { pcoList.size },
                rawRemove = { delegate.rawRemoveCollisionObject(it) },
                rawAdd = { delegate.rawAddCollisionObject(it) },
                onRegistryAcquired = { replaced -> level.onPhysicsObjectShapeReplaced(replaced) }
            )

            // Counts a refresh only when the result reports one; a replacement without a refresh
            // leaves the counter unchanged.
            if (result.refreshed) {
                localAabbRefreshCounter.incrementAndGet()
            }
            return result
        } catch (failure: Throwable) {
            // Every Throwable is counted as a failure and rethrown unchanged.
            localAabbRefreshFailureCounter.incrementAndGet()
            throw failure
        }
    }
}
