/*
 * Limits an entity's requested displacement so it does not pass into physics colliders, by
 * sweeping a box-like shape from the centre of the entity's bounding box along the displacement.
 * There are two back ends. One is a PhysicsQueryView snapshot that takes a BoxShapeRef and skips
 * hits by owner UUID. The other sweeps directly in the PhysicsWorld with a ConvexShape and skips
 * hits by owning PhysicsHost. resolveRootMotionDelta runs up to two sweep-then-slide passes, while
 * the clamp functions stop at the first hit and report its fraction and normal. Every path filters
 * hits through shouldIgnoreInitialHit and shortens moves with clampByHitFraction.
 */
package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.physics.PhysicsHost
import cn.tallenia.spark_core.physics.body.applyEntityStairContactMargin
import cn.tallenia.spark_core.physics.body.getOwner
import cn.tallenia.spark_core.physics.level.PhysicsWorld
import cn.tallenia.spark_core.physics.query.BoxShapeRef
import cn.tallenia.spark_core.physics.query.CollisionShapeRef
import cn.tallenia.spark_core.physics.query.Float3
import cn.tallenia.spark_core.physics.query.PhysicsQueryView
import cn.tallenia.spark_core.physics.toBVector3f

import com.jme3.bullet.collision.PhysicsSweepTestResult
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.ConvexShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Quaternion
import com.jme3.math.Transform

import java.util.UUID

import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

object RootMotionSweepSolver {

    /**
     * Bitmask ANDed with each hit object's collision group, and any non-zero overlap keeps the
     * hit. resolveRootMotionDelta always passes this value, while the public clamp functions
     * default to 1 instead.
     */
    private const val DEFAULT_MASK = 3
    /**
     * World-space gap left between the shape and the surface it hits; clampByHitFraction converts
     * it into a fraction of the move.
     */
    private const val SKIN_DISTANCE = 0.001
    /**
     * Length threshold below which a move counts as finished. It is always compared squared,
     * against lengthSqr.
     */
    private const val MIN_MOVE = 1e-6
    private const val PENETRATION_PUSH = 0.001 // 防止下一次sweepTest起点就处于穿模状态，然后减速甚至卡在0
    /**
     * At most two sweeps per resolve, so a move can slide once after its first hit. Any slide
     * remainder left after the second pass is dropped.
     */
    private const val MAX_ITERS = 2
    /**
     * Threshold for the diagnostic log lines, in nanoseconds, measured with System.nanoTime.
     */
    private const val ROOT_MOTION_SWEEP_SLOW_NANOS = 30_000_000L // 30ms

    /**
     * hitFraction and hitNormal are null whenever no hit shaped the result: a tiny delta, a
     * non-PhysicsHost entity, no world, no hit, or a start hit that shouldIgnoreInitialHit
     * discarded.
     */
    data class ClampResult(
        val clampedDelta: Vec3,
        val hitFraction: Double? = null,
        val hitNormal: Vec3? = null
    )

    /**
     * normal is null when the world sweep gives no hit normal, or when the query view could not
     * prepare the shape.
     */
    private data class SweepHit(
        val fraction: Double,
        val normal: Vec3?
    )

    /**
     * Only hits at fraction ≤ 1e-4, meaning touching at the start, are candidates, and a hit
     * without a normal is never ignored. Such a hit is discarded if the move does not point into
     * the surface (dot ≥ 0), or if the surface faces up and the move is mostly horizontal.
     */
    private fun shouldIgnoreInitialHit(delta: Vec3, hit: SweepHit): Boolean {
        val normal = hit.normal ?: return false
        // f=0
        if (hit.fraction <= 1e-4 && delta.dot(normal) >= 0.0) return true
        // 起点命中朝上的面（如台阶顶面）且以水平移动为主时忽略
        if (hit.fraction <= 1e-4 && normal.y > 0.9) {
            val horizontal = Vec3(delta.x, 0.0, delta.z).length()
            if (horizontal > 1e-6) {
                val vertical = kotlin.math.abs(delta.y)
                // Example: delta (0.4, 0.05, 0) gives horizontal 0.4 and maxVertical max(0.002,
                // 0.1) = 0.1. Since 0.05 ≤ 0.1, the step-top contact is ignored and the full move
                // goes through.
                val maxVertical = maxOf(0.002, horizontal * 0.25) // 允许少量误差
                if (vertical <= maxVertical) return true
            }
        }
        return false
    }

    /**
     * 使用 Box sweep 计算根运动位移。
     *
     * 注意：不会修改原始 delta，只会修改输出。
     */
    fun resolveRootMotionDelta(entity: Entity, delta: Vec3): Vec3 {
        // Moves no longer than 1e-6 are returned unchanged, without any sweep.
        if (delta.lengthSqr() <= 1e-12) return delta
        val sweepStartNanos = System.nanoTime()
        // Entities that are not PhysicsHost are never clamped.
        val host = entity as? PhysicsHost ?: return delta
        val level = host.physicsLevel
        // The sweep starts at the AABB centre, so both shape builders produce boxes centred on
        // their own origin.
        val startWorld = entity.boundingBox.center
        var diagShape: String? = null
        // resolveQueryShape never returns null and resolveDeltaSnapshot always returns a Vec3. So
        // the run block below executes only when getPhysicsQueryView returns null.
        val resolvedDelta = level.getPhysicsQueryView()?.let { queryView ->
            resolveQueryShape(entity).also { shape ->
                diagShape = shape::class.java.simpleName
            }?.let { shape ->
                resolveDeltaSnapshot(
                    queryView = queryView,
                    shape = shape,
                    startWorld = startWorld,
                    delta = delta,
                    collisionMask = DEFAULT_MASK,
                    ignoreOwnerUuid = entity.uuid
                )
            }
        } ?: run {
            // If reading the world throws or gives null, the original delta is returned unclamped.
            val world = runCatching { level.world }.getOrNull() ?: return delta
            val shape = resolveShape(host, entity) ?: return delta
            diagShape = shape::class.java.simpleName
            resolveDelta(
                entity = entity,
                world = world,
                shape = shape,
                startWorld = startWorld,
                delta = delta,
                collisionMask = DEFAULT_MASK,
                ignoreOwner = host
            )
        }
        // The timing covers whichever back end ran, including shape resolution.
        val totalNanos = System.nanoTime() - sweepStartNanos
        if (totalNanos >= ROOT_MOTION_SWEEP_SLOW_NANOS) {
            SparkCore.LOGGER.info(
                "[RootMotionSweepDiag] entity={} side={} total={}ms input=({},{},{}) output=({},{},{}) host={} shape={}",
                "${entity.type.descriptionId}#${entity.id}",
                if (entity.level().isClientSide) "client" else "server",
                totalNanos / 1_000_000L,
                delta.x, delta.y, delta.z,
                resolvedDelta.x, resolvedDelta.y, resolvedDelta.z,
                host::class.java.simpleName,
                diagShape
            )
        }
        return resolvedDelta
    }

    /**
     * Single sweep with no sliding. On a hit, the move is shortened to just before the contact and
     * the hit data is returned with it.
     */
    fun clampDeltaToFirstHit(entity: Entity, delta: Vec3, collisionMask: Int = 1): ClampResult {
        if (delta.lengthSqr() <= 1e-12) return ClampResult(delta)
        val host = entity as? PhysicsHost ?: return ClampResult(delta)
        val level = host.physicsLevel
        val startWorld = entity.boundingBox.center
        val queryView = level.getPhysicsQueryView()
        // Same back-end choice as resolveRootMotionDelta: the query view when it is available,
        // otherwise the PhysicsWorld with the body-derived shape.
        val hit = if (queryView != null) {
            val shape = resolveQueryShape(entity)
            val endWorld = startWorld.add(delta)
            sweepClosest(queryView, shape, startWorld, endWorld, collisionMask, entity.uuid)
        } else {
            val world = runCatching { level.world }.getOrNull() ?: return ClampResult(delta)
            val shape = resolveShape(host, entity) ?: return ClampResult(delta)
            val endWorld = startWorld.add(delta)
            sweepClosest(world, shape, startWorld, endWorld, collisionMask, host)
        } ?: return ClampResult(delta)

        if (shouldIgnoreInitialHit(delta, hit)) return ClampResult(delta)
        // The skin is subtracted in fraction units, so a longer move loses a smaller fraction; see
        // clampByHitFraction.
        val clamped = clampByHitFraction(delta, hit.fraction, SKIN_DISTANCE)
        return ClampResult(clampedDelta = clamped, hitFraction = hit.fraction, hitNormal = hit.normal)
    }

    /**
     * Same as clampDeltaToFirstHit, but the caller supplies the sweep origin. The shape is still
     * sized from the entity's current bounding box.
     */
    fun clampDeltaToFirstHitAt(
        entity: Entity,
        startWorld: Vec3,
        delta: Vec3,
        collisionMask: Int = 1
    ): ClampResult {
        if (delta.lengthSqr() <= 1e-12) return ClampResult(delta)
        val host = entity as? PhysicsHost ?: return ClampResult(delta)
        val level = host.physicsLevel
        val queryView = level.getPhysicsQueryView()
        val hit = if (queryView != null) {
            val shape = resolveQueryShape(entity)
            val endWorld = startWorld.add(delta)
            sweepClosest(queryView, shape, startWorld, endWorld, collisionMask, entity.uuid)
        } else {
            val world = runCatching { level.world }.getOrNull() ?: return ClampResult(delta)
            val shape = resolveShape(host, entity) ?: return ClampResult(delta)
            val endWorld = startWorld.add(delta)
            sweepClosest(world, shape, startWorld, endWorld, collisionMask, host)
        } ?: return ClampResult(delta)

        if (shouldIgnoreInitialHit(delta, hit)) return ClampResult(delta)
        val clamped = clampByHitFraction(delta, hit.fraction, SKIN_DISTANCE)
        return ClampResult(clampedDelta = clamped, hitFraction = hit.fraction, hitNormal = hit.normal)
    }

    /**
     * Uses only the PhysicsWorld path with the caller's shape, and never tries the query view. It
     * returns the delta unchanged if the world cannot be read.
     */
    fun clampShapeDeltaToFirstHitAt(
        entity: Entity,
        shape: ConvexShape,
        startWorld: Vec3,
        delta: Vec3,
        collisionMask: Int = 1
    ): ClampResult {
        if (delta.lengthSqr() <= 1e-12) return ClampResult(delta)
        val host = entity as? PhysicsHost ?: return ClampResult(delta)
        val level = host.physicsLevel
        val world = runCatching { level.world }.getOrNull() ?: return ClampResult(delta)
        val endWorld = startWorld.add(delta)
        val hit = sweepClosest(world, shape, startWorld, endWorld, collisionMask, host) ?: return ClampResult(delta)

        if (shouldIgnoreInitialHit(delta, hit)) return ClampResult(delta)
        val clamped = clampByHitFraction(delta, hit.fraction, SKIN_DISTANCE)
        return ClampResult(clampedDelta = clamped, hitFraction = hit.fraction, hitNormal = hit.normal)
    }

    /**
     * Uses only the query-view path. Without a view, the delta comes back unclamped and without
     * hit data.
     */
    fun clampShapeRefDeltaToFirstHitAt(
        entity: Entity,
        shape: CollisionShapeRef,
        startWorld: Vec3,
        delta: Vec3,
        collisionMask: Int = 1
    ): ClampResult {
        if (delta.lengthSqr() <= 1e-12) return ClampResult(delta)
        val host = entity as? PhysicsHost ?: return ClampResult(delta)
        val queryView = host.physicsLevel.getPhysicsQueryView() ?: return ClampResult(delta)
        val endWorld = startWorld.add(delta)
        val hit = sweepClosest(queryView, shape, startWorld, endWorld, collisionMask, entity.uuid)
            ?: return ClampResult(delta)

        if (shouldIgnoreInitialHit(delta, hit)) return ClampResult(delta)
        val clamped = clampByHitFraction(delta, hit.fraction, SKIN_DISTANCE)
        return ClampResult(clampedDelta = clamped, hitFraction = hit.fraction, hitNormal = hit.normal)
    }

    /**
     * Prefers the rigid body registered as "body": a box gets the stair contact margin applied,
     * and any other convex shape is used as is. Anything else, including a missing body or a
     * non-convex shape, falls back to a box with the AABB half extents.
     */
    private fun resolveShape(host: PhysicsHost, entity: Entity): ConvexShape {
        val bodyShape = (host.getPhysicsBody("body") as? PhysicsRigidBody)?.collisionShape
        if (bodyShape is BoxCollisionShape) return bodyShape.applyEntityStairContactMargin() as ConvexShape
        if (bodyShape is ConvexShape) return bodyShape
        // Fallback: 使用 AABB 生成盒体
        val bb = entity.boundingBox
        val hx = (bb.xsize / 2.0).toFloat()
        val hy = (bb.ysize / 2.0).toFloat()
        val hz = (bb.zsize / 2.0).toFloat()
        return BoxCollisionShape(hx, hy, hz).applyEntityStairContactMargin() as ConvexShape
    }

    /**
     * The query path always uses the AABB half extents with margin 0.08, whatever physics body the
     * entity has.
     */
    private fun resolveQueryShape(entity: Entity): BoxShapeRef {
        val bb = entity.boundingBox
        return BoxShapeRef(
            halfExtents = Float3(
                (bb.xsize / 2.0).toFloat(),
                (bb.ysize / 2.0).toFloat(),
                (bb.zsize / 2.0).toFloat()
            ),
            margin = 0.08f
        )
    }

    /**
     * Collide-and-slide loop. Each pass sweeps the remaining move and accepts it whole if there is
     * no hit, or if the hit is ignored. On a real hit it advances to just short of the contact and
     * nudges out of the surface when the contact was at the start. It then projects the leftover
     * onto the surface for the next pass. total accumulates every accepted piece, and currentStart
     * tracks the shape's new position.
     */
    private fun resolveDeltaSnapshot(
        queryView: PhysicsQueryView,
        shape: CollisionShapeRef,
        startWorld: Vec3,
        delta: Vec3,
        collisionMask: Int,
        ignoreOwnerUuid: UUID?
    ): Vec3 {
        var remaining = delta
        var currentStart = startWorld
        var total = Vec3.ZERO

        repeat(MAX_ITERS) {
            // repeat is inline, so this return leaves resolveDeltaSnapshot, not just the current
            // pass.
            if (remaining.lengthSqr() <= MIN_MOVE * MIN_MOVE) return total
            val endWorld = currentStart.add(remaining)
            val hit = sweepClosest(queryView, shape, currentStart, endWorld, collisionMask, ignoreOwnerUuid)
            if (hit == null || shouldIgnoreInitialHit(remaining, hit)) {
                total = total.add(remaining)
                return total
            }

            val clamped = clampByHitFraction(remaining, hit.fraction, SKIN_DISTANCE)
            total = total.add(clamped)
            currentStart = currentStart.add(clamped)

            val leftover = remaining.subtract(clamped)
            if (leftover.lengthSqr() <= MIN_MOVE * MIN_MOVE) return total

            // A hit without a normal stops the loop. A failed prepareShape arrives as fraction 0
            // with no normal, so clamped is zero and the whole move is blocked from that point.
            val normal = hit.normal ?: return total
            // A contact at the start would make the next sweep hit again at fraction 0, so the
            // shape is moved 0.001 along the normal first.
            if (hit.fraction <= 1e-4) {
                val nsafe = normalizeSafe(normal)
                if (nsafe.lengthSqr() > 0.0) {
                    val push = nsafe.scale(PENETRATION_PUSH)
                    val pushEnd = currentStart.add(push)
                    val pushHit = sweepClosest(queryView, shape, currentStart, pushEnd, collisionMask, ignoreOwnerUuid)
                    // The push is itself swept. Because its length equals SKIN_DISTANCE,
                    // skinFraction is 1, so any hit along the push clamps it to zero.
                    val pushClamped = pushHit?.let { clampByHitFraction(push, it.fraction, SKIN_DISTANCE) } ?: push
                    total = total.add(pushClamped)
                    currentStart = currentStart.add(pushClamped)
                }
            }

            // Only the part of the leftover that points into the surface is removed, and the rest
            // becomes the next pass's move.
            remaining = slideAlongNormal(leftover, normal)
        }

        return total
    }

    /**
     * Same steps as resolveDeltaSnapshot, but run against the PhysicsWorld with a ConvexShape, and
     * hits are excluded by comparing owners to the PhysicsHost.
     */
    private fun resolveDelta(
        entity: Entity,
        world: PhysicsWorld,
        shape: ConvexShape,
        startWorld: Vec3,
        delta: Vec3,
        collisionMask: Int,
        ignoreOwner: PhysicsHost
    ): Vec3 {
        var remaining = delta
        var currentStart = startWorld
        var total = Vec3.ZERO

        repeat(MAX_ITERS) {
            if (remaining.lengthSqr() <= MIN_MOVE * MIN_MOVE) return total
            val endWorld = currentStart.add(remaining)
            val hit = sweepClosest(world, shape, currentStart, endWorld, collisionMask, ignoreOwner) ?: run {
                total = total.add(remaining)
                return total
            }
            if (shouldIgnoreInitialHit(remaining, hit)) {
                total = total.add(remaining)
                return total
            }

            val clamped = clampByHitFraction(remaining, hit.fraction, SKIN_DISTANCE)
            total = total.add(clamped)
            currentStart = currentStart.add(clamped)

            val leftover = remaining.subtract(clamped)
            if (leftover.lengthSqr() <= MIN_MOVE * MIN_MOVE) return total

            val normal = hit.normal ?: return total
            // 命中深度很小（<= f = 0 ）, 给一次“脱离重叠”的推力，避免下一次 sweep 立刻命中 f=0 造成卡壳
            if (hit.fraction <= 1e-4) {
                val nsafe = normalizeSafe(normal)
                if (nsafe.lengthSqr() > 0.0) {
                    val push = nsafe.scale(PENETRATION_PUSH)
                    val pushEnd = currentStart.add(push)
                    val pushHit = sweepClosest(world, shape, currentStart, pushEnd, collisionMask, ignoreOwner)
                    val pushClamped = pushHit?.let { clampByHitFraction(push, it.fraction, SKIN_DISTANCE) } ?: push
                    total = total.add(pushClamped)
                    currentStart = currentStart.add(pushClamped)
                }
            }

            remaining = slideAlongNormal(leftover, normal)
        }

        return total
    }

    /**
     * A failed prepareShape is reported as an immediate hit with no normal, which callers treat as
     * fully blocking. The sweep is axis-aligned (identity rotation), and the closest hit is chosen
     * after owner and mask filtering.
     */
    private fun sweepClosest(
        queryView: PhysicsQueryView,
        shape: CollisionShapeRef,
        startWorld: Vec3,
        endWorld: Vec3,
        collisionMask: Int,
        ignoreOwnerUuid: UUID?
    ): SweepHit? {
        if (!queryView.prepareShape(shape)) return SweepHit(0.0, null)
        val start = startWorld.toBVector3f()
        val end = endWorld.toBVector3f()
        // Moves of 1e-4 or less are treated as hitting nothing. Between MIN_MOVE and this bound,
        // the remaining move is accepted without any collision test.
        if (end.subtract(start).length() <= 1e-4f) return null

        val results = queryView.sweepTest(
            shape,
            Transform(start, Quaternion.IDENTITY),
            Transform(end, Quaternion.IDENTITY)
        )
        val closest = results
            .asSequence()
            .filter { ignoreOwnerUuid == null || it.ownerEntityUuid != ignoreOwnerUuid }
            .filter { (it.collisionGroup and collisionMask) != 0 }
            .minByOrNull { it.fraction }
            ?: return null

        return SweepHit(
            fraction = closest.fraction,
            normal = Vec3(closest.normal.x.toDouble(), closest.normal.y.toDouble(), closest.normal.z.toDouble())
        )
    }

    /**
     * Runs a Bullet convex sweep in the physics world. The final argument is the allowed CCD
     * penetration, passed as 0. Any sweep slower than 30 ms is logged.
     */
    private fun sweepClosest(
        world: PhysicsWorld,
        shape: ConvexShape,
        startWorld: Vec3,
        endWorld: Vec3,
        collisionMask: Int,
        ignoreOwner: PhysicsHost?
    ): SweepHit? {
        val start = startWorld.toBVector3f()
        val end = endWorld.toBVector3f()
        if (end.subtract(start).length() <= 1e-4f) return null

        val results = mutableListOf<PhysicsSweepTestResult>()
        val sweepStartNanos = System.nanoTime()
        world.sweepTest(
            shape,
            Transform(start, Quaternion.IDENTITY),
            Transform(end, Quaternion.IDENTITY),
            results,
            0f
        )
        val sweepNanos = System.nanoTime() - sweepStartNanos
        if (sweepNanos >= ROOT_MOTION_SWEEP_SLOW_NANOS) {
            SparkCore.LOGGER.info(
                "[RootMotionSweepQueryDiag] side=physics total={}ms results={} mask={} ignoreOwner={} from=({},{},{}) to=({},{},{}) shape={}",
                sweepNanos / 1_000_000L,
                results.size,
                collisionMask,
                ignoreOwner != null,
                startWorld.x, startWorld.y, startWorld.z,
                endWorld.x, endWorld.y, endWorld.z,
                shape::class.java.simpleName
            )
        }
        // 取最早命中
        var closest: PhysicsSweepTestResult? = null
        var minFrac = Float.MAX_VALUE
        for (r in results) {
            // Results without a collision object cannot be checked for owner or group, so they are
            // skipped.
            val obj = r.collisionObject ?: continue
            if (ignoreOwner != null) {
                // Hits on the entity's own bodies, matched by owner, are excluded.
                if (obj.getOwner() == ignoreOwner) continue
            }
            if ((obj.collisionGroup and collisionMask) == 0) continue
            val f = r.hitFraction
            // A strict comparison means that, among equal fractions, the first result in the list
            // wins.
            if (f < minFrac) {
                minFrac = f
                closest = r
            }
        }
        val hit = closest ?: return null
        // A null normal stays null in SweepHit, which makes the resolve loops stop without
        // sliding.
        val nLocal = hit.getHitNormalLocal(null)
        val normal = nLocal?.let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }
        return SweepHit(fraction = hit.hitFraction.toDouble(), normal = normal)
    }

    /**
     * 沿命中法线投影出“滑动”位移：moveSlide = move - (move·n)n（n 为单位命中法线）。
     */
    internal fun slideAlongNormal(delta: Vec3, normal: Vec3): Vec3 {
        // A near-zero normal gives no plane to slide on, so the move is kept whole. Example: delta
        // (1, -1, 0) with normal (0, 2, 0) normalises to (0, 1, 0). The dot is -1, so the result
        // is (1, 0, 0).
        val nsafe = normalizeSafe(normal)
        if (nsafe.lengthSqr() <= MIN_MOVE * MIN_MOVE) return delta
        val dot = delta.dot(nsafe)
        // 只处理“还在往碰撞面里走”的分量
        return if (dot < 0.0) delta.subtract(nsafe.scale(dot)) else delta
    }

    /**
     * Converts the skin distance into a fraction of the move and subtracts it from the hit
     * fraction, clamped to [0, 1]. Example: a move of length 0.5 with hit 0.6 gives skin fraction
     * 0.002, so it is scaled by 0.598. Any move no longer than the skin distance becomes zero once
     * a hit exists.
     */
    internal fun clampByHitFraction(delta: Vec3, hitFraction: Double, skinDistance: Double): Vec3 {
        val distance = delta.length()
        if (distance <= 1e-9) return Vec3.ZERO
        val skinFraction = (skinDistance / distance).coerceIn(0.0, 1.0)
        val clampFraction = (hitFraction - skinFraction).coerceIn(0.0, 1.0)
        return delta.scale(clampFraction)
    }

    /**
     * Returns ZERO instead of dividing by a near-zero length, and callers check lengthSqr to
     * detect this case.
     */
    private fun normalizeSafe(normal: Vec3): Vec3 {
        val len = normal.length()
        return if (len <= 1e-9) Vec3.ZERO else normal.scale(1.0 / len)
    }
}
