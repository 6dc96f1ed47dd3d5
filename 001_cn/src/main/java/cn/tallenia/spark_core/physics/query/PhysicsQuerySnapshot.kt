/*
 * Keeps a second physics space of kinematic copies of live rigid bodies, so that ray, sweep and
 * contact queries can run on other threads while the live simulation keeps changing. The owner
 * thread queues structural changes through the enqueue methods and then calls publish. Under the
 * write lock, publish applies those changes, drops objects that are no longer live, adds new ones
 * and builds pending query shapes. It then re-syncs each copy's pose and groups, and advances the
 * generation along with a list of axis-aligned bounds. Queries hold the read lock, and shapes they
 * lack are marked pending until the next publish; close stops everything and destroys the space.
 */
package cn.tallenia.spark_core.physics.query

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.physics.body.getOwner
import com.jme3.bounding.BoundingBox
import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.PhysicsRayTestResult
import com.jme3.bullet.collision.PhysicsSweepTestResult
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.collision.shapes.ConvexShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Transform
import com.jme3.math.Vector3f
import net.minecraft.world.entity.Entity
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write

class PhysicsQuerySnapshot : PhysicsQueryView {
    /**
     * Captured at construction; publish and close must run on this thread, as requireOwnerThread
     * checks.
     */
    private val ownerThread = Thread.currentThread()
    private val lock = ReentrantReadWriteLock()
    /**
     * The read lock lets many readers in at once, so this lock lets only one of them call into the
     * native space at a time.
     */
    private val nativeQueryLock = ReentrantLock()
    /**
     * True until close; queries check it both before and after taking the read lock.
     */
    private val acceptingQueries = AtomicBoolean(true)
    private val generationCounter = AtomicLong()
    /**
     * Starts at -1 so isReady stays false until a publish stores a positive physics sequence.
     */
    private val publishedSequenceCounter = AtomicLong(-1)
    private val stableObjectSequence = AtomicLong()
    /**
     * Any thread may add while queries are accepted; commands are consumed in FIFO order only by
     * drainCommands inside publish.
     */
    private val commands = ConcurrentLinkedQueue<StructureCommand>()
    /**
     * Readers add to this set while holding only the read lock, which is why it is a concurrent
     * set; publish removes a shape once it is cached.
     */
    private val pendingQueryShapes = ConcurrentHashMap.newKeySet<CollisionShapeRef>()
    /**
     * X and Z span the whole int range as floats, while Y runs from -1000 to 15000.
     */
    private val space = PhysicsSpace(
        Vector3f(Int.MIN_VALUE.toFloat(), -1_000f, Int.MIN_VALUE.toFloat()),
        Vector3f(Int.MAX_VALUE.toFloat(), 15_000f, Int.MAX_VALUE.toFloat()),
        PhysicsSpace.BroadphaseType.DBVT,
    )
    /**
     * The same entry is indexed by its live object here and by its snapshot copy in
     * entriesBySnapshot, which maps native query results back to metadata.
     */
    private val entriesByLive = IdentityHashMap<PhysicsCollisionObject, SnapshotEntry>()
    private val entriesBySnapshot = IdentityHashMap<PhysicsCollisionObject, SnapshotEntry>()
    /**
     * Only close clears this map, so an object that is removed and later re-added keeps its stable
     * id.
     */
    private val stableIds = IdentityHashMap<PhysicsCollisionObject, Long>()
    /**
     * Written only under the write lock and read under the read lock, so a plain HashMap is
     * enough.
     */
    private val queryShapeCache = HashMap<CollisionShapeRef, CollisionShape>()
    /**
     * Replaced as a whole list on each publish; contactTest reads it without touching the native
     * space.
     */
    private var publishedBounds: List<PublishedBounds> = emptyList()
    /**
     * Long.MIN_VALUE marks that no warning has been logged yet.
     */
    private var lastUnsupportedWarningNanos = Long.MIN_VALUE

    override val generation: Long
        get() = generationCounter.get()

    override val publishedPhysicsSequence: Long
        get() = publishedSequenceCounter.get()

    /**
     * Right after construction the generation is 0, so this is false; after a publish with
     * sequence 5 it is true, and a publish with sequence 0 keeps it false.
     */
    override val isReady: Boolean
        get() = acceptingQueries.get() && generation > 0L && publishedPhysicsSequence > 0L

    /**
     * After close these calls drop the command.
     */
    fun enqueueAdd(live: PhysicsCollisionObject) {
        if (acceptingQueries.get()) commands.add(StructureCommand.Add(live))
    }

    fun enqueueRemove(live: PhysicsCollisionObject) {
        if (acceptingQueries.get()) commands.add(StructureCommand.Remove(live))
    }

    fun enqueueShapeReplacement(live: PhysicsCollisionObject) {
        if (acceptingQueries.get()) commands.add(StructureCommand.ReplaceShape(live))
    }

    fun publish(liveObjects: Collection<PhysicsCollisionObject>, physicsSequence: Long) {
        requireOwnerThread()
        if (!acceptingQueries.get()) return

        lock.write {
            drainCommands()

            // An identity-based set, so distinct objects that compare equal are not merged.
            val liveSet = Collections.newSetFromMap(IdentityHashMap<PhysicsCollisionObject, Boolean>())
            liveSet.addAll(liveObjects)
            // Iterates over a copy because removeEntry mutates entriesByLive.
            entriesByLive.keys.toList()
                .filterNot(liveSet::contains)
                .forEach(::removeEntry)

            // ensureEntry skips objects that already have entries, so only newly seen bodies get
            // copies.
            liveObjects.forEach(::ensureEntry)
            // A shape whose create call returns null stays pending and is retried on the next
            // publish.
            pendingQueryShapes.toList().forEach { shapeRef ->
                if (queryShapeCache.containsKey(shapeRef)) {
                    pendingQueryShapes.remove(shapeRef)
                    return@forEach
                }
                val shape = PhysicsQueryShapeCodec.create(shapeRef) ?: return@forEach
                queryShapeCache[shapeRef] = shape
                pendingQueryShapes.remove(shapeRef)
            }

            // An entry whose shape can no longer be described is dropped with a warning; a changed
            // shape ref rebuilds the copy, and ensureEntry copies its state; otherwise only pose,
            // groups and meta are refreshed.
            entriesByLive.values.toList().forEach { entry ->
                val currentShapeRef = PhysicsQueryShapeCodec.describe(entry.live.collisionShape)
                if (currentShapeRef == null) {
                    removeEntry(entry.live)
                    warnUnsupported(entry.live.collisionShape)
                } else if (currentShapeRef != entry.shapeRef) {
                    replaceEntry(entry.live)
                } else {
                    copyObjectState(entry)
                }
            }

            // The generation is bumped before the bounds are built so each one carries the new
            // value; the physics sequence is stored last.
            val nextGeneration = generationCounter.incrementAndGet()
            publishedBounds = entriesByLive.values.map { entry ->
                val bounds = entry.snapshot.boundingBox(null)
                PublishedBounds(entry.meta, Bounds.from(bounds), nextGeneration)
            }
            publishedSequenceCounter.set(physicsSequence)
        }
    }

    /**
     * The accepting flag is checked again after taking the read lock, because close may have run
     * in between.
     */
    override fun rayTest(from: Vector3f, to: Vector3f): List<QueryHit> {
        if (!acceptingQueries.get()) return emptyList()
        lock.read {
            if (!acceptingQueries.get()) return emptyList()
            nativeQueryLock.withLock {
                // The native call receives its own copies of the caller's vectors.
                val fromCopy = from.clone()
                val toCopy = to.clone()
                val results = ArrayList<PhysicsRayTestResult>()
                space.rayTest(fromCopy, toCopy, results)
                // The hit distance is the full segment length times the fraction; for example,
                // from (0,0,0) to (10,0,0) with fraction 0.3 gives 3.0.
                val distance = from.distance(to).toDouble()
                val currentGeneration = generationCounter.get()
                return results.mapNotNull { result ->
                    val meta = entriesBySnapshot[result.collisionObject]?.meta ?: return@mapNotNull null
                    toQueryHit(result, meta, distance, currentGeneration)
                }.sortedBy(QueryHit::fraction)
            }
        }
    }

    /**
     * Returns true only when the shape is cached; otherwise it queues the shape, and a later call
     * after the next publish can return true.
     */
    override fun prepareShape(shape: CollisionShapeRef): Boolean {
        if (!acceptingQueries.get()) return false
        lock.read {
            if (!acceptingQueries.get()) return false
            val cached = queryShapeCache.containsKey(shape)
            if (cached) return true
            pendingQueryShapes.add(shape)
            return false
        }
    }

    override fun sweepTest(shape: CollisionShapeRef, from: Transform, to: Transform): List<QueryHit> {
        if (!acceptingQueries.get()) return emptyList()
        lock.read {
            // Needs a cached convex shape; a missing one is queued, while a cached non-convex one
            // is queued and then dropped from pending at the next publish.
            val nativeShape = (queryShapeCache[shape] as? ConvexShape) ?: run {
                pendingQueryShapes.add(shape)
                return emptyList()
            }
            nativeQueryLock.withLock {
                val results = ArrayList<PhysicsSweepTestResult>()
                // The last argument is the allowed CCD penetration, here 0.
                space.sweepTest(nativeShape, copyTransform(from), copyTransform(to), results, 0.0f)
                val distance = from.translation.distance(to.translation).toDouble()
                val currentGeneration = generationCounter.get()
                return results.mapNotNull { result ->
                    val meta = entriesBySnapshot[result.collisionObject]?.meta ?: return@mapNotNull null
                    toQueryHit(result, meta, distance, currentGeneration)
                }.sortedBy(QueryHit::fraction)
            }
        }
    }

    /**
     * Runs no native contact test; it returns every published box that overlaps the query's box,
     * with zero distance and zero normal. For example, group 0b0010 with mask 0b0011 passes, but
     * with mask 0b0100 it is filtered out.
     */
    override fun contactTest(query: QueryShape): List<QueryHit> {
        if (!acceptingQueries.get()) return emptyList()
        lock.read {
            val nativeShape = queryShapeCache[query.shape] ?: run {
                pendingQueryShapes.add(query.shape)
                return emptyList()
            }
            val transform = query.transform.toTransform()
            // Computing the bounding box calls into the native shape, so it is done under
            // nativeQueryLock.
            val queryBounds = nativeQueryLock.withLock {
                val bounds = BoundingBox()
                nativeShape.boundingBox(transform.translation, transform.rotation.toRotationMatrix(), bounds)
                Bounds.from(bounds)
            }
            val currentGeneration = generationCounter.get()
            return publishedBounds.asSequence()
                .filter { it.meta.stableObjectId != query.ignoredStableObjectId }
                .filter { (it.meta.collisionGroup and query.collisionMask) != 0 }
                .filter { it.bounds.intersects(queryBounds) }
                .map { toContactHit(it.meta, currentGeneration) }
                .toList()
        }
    }

    /**
     * compareAndSet makes a second call a no-op; bumping the generation and resetting the sequence
     * to -1 makes isReady false.
     */
    fun close() {
        requireOwnerThread()
        if (!acceptingQueries.compareAndSet(true, false)) return

        lock.write {
            generationCounter.incrementAndGet()
            publishedSequenceCounter.set(-1)
            entriesByLive.keys.toList().forEach(::removeEntry)
            entriesBySnapshot.clear()
            stableIds.clear()
            queryShapeCache.clear()
            pendingQueryShapes.clear()
            commands.clear()
            publishedBounds = emptyList()
            space.destroy()
        }
    }

    private fun requireOwnerThread() {
        check(Thread.currentThread() === ownerThread) { "physics query snapshot native state must stay on its owner thread" }
    }

    /**
     * Loops until poll returns null, so commands added during the drain are applied in the same
     * pass.
     */
    private fun drainCommands() {
        while (true) {
            when (val command = commands.poll() ?: return) {
                is StructureCommand.Add -> ensureEntry(command.live)
                is StructureCommand.Remove -> removeEntry(command.live)
                is StructureCommand.ReplaceShape -> replaceEntry(command.live)
            }
        }
    }

    /**
     * Only rigid bodies get copies; other collision objects are skipped silently. Each copy has
     * mass 0, is kinematic and uses a shape rebuilt from the codec, so it never shares the live
     * body's native shape.
     */
    private fun ensureEntry(live: PhysicsCollisionObject) {
        if (entriesByLive.containsKey(live)) return
        val body = live as? PhysicsRigidBody ?: return
        val shapeRef = PhysicsQueryShapeCodec.describe(body.collisionShape) ?: run {
            warnUnsupported(body.collisionShape)
            return
        }
        val clonedShape = PhysicsQueryShapeCodec.create(shapeRef) ?: return

        val snapshotBody = PhysicsRigidBody(clonedShape, 0.0f).apply {
            isKinematic = true
        }
        // getOrPut reuses the id across remove, replace and re-add.
        val stableObjectId = stableIds.getOrPut(live) { stableObjectSequence.incrementAndGet() }
        val owner = getOwner(live)
        val entity = owner as? Entity
        val meta = SnapshotMeta(
            stableObjectId = stableObjectId,
            ownerEntityId = entity?.id,
            ownerEntityUuid = entity?.uuid,
            collisionGroup = live.collisionGroup,
            isStatic = live.isStatic,
            isKinematic = body.isKinematic,
        )
        val entry = SnapshotEntry(live, snapshotBody, shapeRef, meta)
        copyObjectState(entry)
        space.addCollisionObject(snapshotBody)
        entriesByLive[live] = entry
        entriesBySnapshot[snapshotBody] = entry
        // putIfAbsent keeps the shape already cached for this ref; clonedShape still belongs to
        // the snapshot body.
        queryShapeCache.putIfAbsent(shapeRef, clonedShape)
    }

    /**
     * Removing first matters, since otherwise ensureEntry would return early on the existing
     * entry.
     */
    private fun replaceEntry(live: PhysicsCollisionObject) {
        removeEntry(live)
        ensureEntry(live)
    }

    /**
     * Removing an object that has no entry is a no-op, and its stable id is kept.
     */
    private fun removeEntry(live: PhysicsCollisionObject) {
        val entry = entriesByLive.remove(live) ?: return
        entriesBySnapshot.remove(entry.snapshot)
        space.removeCollisionObject(entry.snapshot)
    }

    /**
     * Passing null makes the getters return new vectors. The stable id and owner fields of meta
     * are kept from creation; only group and motion flags are refreshed.
     */
    private fun copyObjectState(entry: SnapshotEntry) {
        val live = entry.live
        val snapshot = entry.snapshot
        snapshot.setPhysicsLocation(live.getPhysicsLocation(null))
        snapshot.setPhysicsRotation(live.getPhysicsRotation(null))
        snapshot.collisionGroup = live.collisionGroup
        snapshot.setCollideWithGroups(live.collideWithGroups)
        entry.meta = entry.meta.copy(
            collisionGroup = live.collisionGroup,
            isStatic = live.isStatic,
            isKinematic = (live as? PhysicsRigidBody)?.isKinematic ?: false,
        )
    }

    private fun warnUnsupported(shape: CollisionShape) {
        val now = System.nanoTime()
        // Rate-limit to one warning per minute; the first warning always goes out
        if (lastUnsupportedWarningNanos != Long.MIN_VALUE && now - lastUnsupportedWarningNanos < 60_000_000_000L) return
        lastUnsupportedWarningNanos = now
        SparkCore.LOGGER.warn("[PhysicsQuerySnapshot] omitting unsupported shape type={}", shape.javaClass.name)
    }

    private fun toQueryHit(result: PhysicsRayTestResult, meta: SnapshotMeta, fullDistance: Double, currentGeneration: Long): QueryHit {
        // A null normal falls back to the zero vector.
        val hitNormalLocal = result.getHitNormalLocal(null) ?: Vector3f.ZERO
        return toHit(
            meta = meta,
            fraction = result.hitFraction.toDouble(),
            fullDistance = fullDistance,
            normalLocal = hitNormalLocal,
            currentGeneration = currentGeneration,
        )
    }

    private fun toQueryHit(result: PhysicsSweepTestResult, meta: SnapshotMeta, fullDistance: Double, currentGeneration: Long): QueryHit {
        val hitNormalLocal = result.getHitNormalLocal(null) ?: Vector3f.ZERO
        return toHit(
            meta = meta,
            fraction = result.hitFraction.toDouble(),
            fullDistance = fullDistance,
            normalLocal = hitNormalLocal,
            currentGeneration = currentGeneration,
        )
    }

    /**
     * The fraction is clamped to [0, 1]; for example, fraction 1.2 with full distance 10 yields
     * fraction 1.0 and distance 10.0.
     */
    private fun toHit(meta: SnapshotMeta, fraction: Double, fullDistance: Double, normalLocal: Vector3f, currentGeneration: Long): QueryHit {
        return QueryHit(
            stableObjectId = meta.stableObjectId,
            ownerEntityId = meta.ownerEntityId,
            ownerEntityUuid = meta.ownerEntityUuid,
            distance = fullDistance * fraction.coerceIn(0.0, 1.0),
            fraction = fraction.coerceIn(0.0, 1.0),
            normal = Float3.from(normalLocal),
            collisionGroup = meta.collisionGroup,
            isStatic = meta.isStatic,
            isKinematic = meta.isKinematic,
            generation = currentGeneration,
        )
    }

    private fun toContactHit(meta: SnapshotMeta, currentGeneration: Long): QueryHit {
        return QueryHit(
            stableObjectId = meta.stableObjectId,
            ownerEntityId = meta.ownerEntityId,
            ownerEntityUuid = meta.ownerEntityUuid,
            distance = 0.0,
            fraction = 0.0,
            normal = Float3.ZERO,
            collisionGroup = meta.collisionGroup,
            isStatic = meta.isStatic,
            isKinematic = meta.isKinematic,
            generation = currentGeneration,
        )
    }

    /**
     * Each component is cloned so the sweep gets its own transform.
     */
    private fun copyTransform(source: Transform): Transform = Transform(
        source.translation.clone(),
        source.rotation.clone(),
        source.scale.clone(),
    )

    private sealed interface StructureCommand {
        data class Add(val live: PhysicsCollisionObject) : StructureCommand
        data class Remove(val live: PhysicsCollisionObject) : StructureCommand
        data class ReplaceShape(val live: PhysicsCollisionObject) : StructureCommand
    }

    /**
     * meta is replaced by copyObjectState on each sync, while live, snapshot and shapeRef stay
     * fixed for the entry's lifetime.
     */
    private data class SnapshotEntry(
        val live: PhysicsCollisionObject,
        val snapshot: PhysicsRigidBody,
        val shapeRef: CollisionShapeRef,
        var meta: SnapshotMeta,
    )

    private data class SnapshotMeta(
        val stableObjectId: Long,
        val ownerEntityId: Int?,
        val ownerEntityUuid: UUID?,
        val collisionGroup: Int,
        val isStatic: Boolean,
        val isKinematic: Boolean,
    )

    /**
     * Each entry records the generation of the publish that produced it.
     */
    private data class PublishedBounds(
        val meta: SnapshotMeta,
        val bounds: Bounds,
        val generation: Long,
    )

    private data class Bounds(
        val minX: Float,
        val minY: Float,
        val minZ: Float,
        val maxX: Float,
        val maxY: Float,
        val maxZ: Float,
    ) {
        /**
         * The intervals are closed, so touching boxes count; a maxX of 1 against another box's
         * minX of 1 intersects.
         */
        fun intersects(other: Bounds): Boolean = maxX >= other.minX && minX <= other.maxX &&
            maxY >= other.minY && minY <= other.maxY &&
            maxZ >= other.minZ && minZ <= other.maxZ

        companion object {
            /**
             * The corners are center minus and plus each extent; a center x of 2 with xExtent 0.5
             * gives minX 1.5 and maxX 2.5.
             */
            fun from(box: BoundingBox): Bounds {
                val center = box.center
                return Bounds(
                    minX = center.x - box.xExtent,
                    minY = center.y - box.yExtent,
                    minZ = center.z - box.zExtent,
                    maxX = center.x + box.xExtent,
                    maxY = center.y + box.yExtent,
                    maxZ = center.z + box.zExtent,
                )
            }
        }
    }
}
