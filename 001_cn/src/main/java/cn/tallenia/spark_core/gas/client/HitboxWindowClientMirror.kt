/*
 * Mirrors server-synced hitbox windows on the client in two forms, each keyed by owner, scope and
 * window: a direct record of center, rotation and box shape for the debug renderer, and a
 * kinematic, non-colliding rigid body in the level's physics world. apply sends inactive payloads
 * to remove, which closes their generation, and sends active ones to both update paths; physics
 * changes are queued on the physics level's task queue. Generation numbers order updates: a closed
 * generation blocks late payloads at or below it, and an entry is never replaced by an older
 * generation. A tick sweep drops entries not refreshed recently, and level unload or a missing
 * level clears everything.
 */
package cn.tallenia.spark_core.gas.client

import cn.tallenia.spark_core.gas.sync.HitboxWindowDebugSyncPayload
import cn.tallenia.spark_core.physics.body.detach
import cn.tallenia.spark_core.physics.level.PhysicsLevel

import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.minecraft.client.Minecraft
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.event.level.LevelEvent

import org.joml.Matrix4f
import org.joml.Quaternionf
import cn.tallenia.spark_core.physics.level.physicsLevel
import cn.tallenia.spark_core.physics.body.name
import cn.tallenia.spark_core.physics.body.debugShapeVisible

object HitboxWindowClientMirror {

    /**
     * Rendering-side state; upsertDirect builds its body but never adds it to a physics world.
     */
    private data class DirectMirror(
        val generation: Long,
        val body: PhysicsRigidBody,
        var center: Vec3 = Vec3.ZERO,
        var rotation: Quaternionf = Quaternionf(),
        var shape: BoxCollisionShape,
        var lastSeenTick: Long = Long.MIN_VALUE,
    )

    private val mirrors = ConcurrentHashMap<Key, Mirror>()
    private val directMirrors = ConcurrentHashMap<Key, DirectMirror>()
    // Highest closed generation per key; payloads at or below it are ignored.
    private val closedGenerations = ConcurrentHashMap<Key, Long>()

    /**
     * An entry last seen at tick 100 survives through tick 120 and is removed at tick 121.
     */
    private const val STALE_TICKS = 20L

    data class DebugRenderEntry(
        val body: PhysicsRigidBody,
        val transform: Matrix4f,
        val shape: BoxCollisionShape,
    )

    fun apply(payload: HitboxWindowDebugSyncPayload) {
        val key = Key(payload.ownerUuid, payload.scopeId, payload.windowId)
        if (!payload.active) {
            // Passing the generation records it as closed, so active payloads of that generation
            // or older that arrive late are dropped.
            remove(key, payload.generation)
            return
        }
        /**
         * With generation 5 closed, a payload of generation 5 is ignored and one of generation 6
         * is accepted.
         */
        if (isClosedOrStale(key, payload.generation)) return

        /**
         * Direct state is updated before the physics lookup, so rendering still works when no
         * physics level is available.
         */
        upsertDirect(key, payload)

        val level = Minecraft.getInstance().level ?: return
        /**
         * Any exception from reading physicsLevel just skips the physics mirror.
         */
        val physicsLevel = runCatching { level.physicsLevel }.getOrNull() ?: return
        upsert(key, physicsLevel, payload, level.gameTime)
    }

    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        // With no client level, every mirror is dropped.
        val level = Minecraft.getInstance().level ?: return clearAll()
        val now = level.gameTime
        // Stale keys from both maps are removed without a generation, so both forms go regardless
        // of generation and nothing is marked closed.
        val staleMirrorKeys = mirrors.filter { (_, mirror) -> now - mirror.lastSeenTick > STALE_TICKS }.keys
        val staleDirectKeys = directMirrors.filter { (_, mirror) -> now - mirror.lastSeenTick > STALE_TICKS }.keys

        (staleMirrorKeys + staleDirectKeys)
            .distinct()
            .forEach { remove(it) }
    }

    @SubscribeEvent
    fun onLevelUnload(event: LevelEvent.Unload) {
        val level = Minecraft.getInstance().level ?: return
        // Unload events for any level other than the current client level are ignored.
        if (event.level != level) return
        clearAll()
    }

    private fun upsert(
        key: Key,
        physicsLevel: PhysicsLevel,
        payload: HitboxWindowDebugSyncPayload,
        gameTime: Long,
    ) {
        // The closed check is repeated here because a close may have arrived between queueing and
        // running this task.
        physicsLevel.submitImmediateTask {
            if (isClosedOrStale(key, payload.generation)) return@submitImmediateTask

            val existing = mirrors[key]
            if (existing != null && existing.generation > payload.generation) return@submitImmediateTask
            // A body belonging to another physics level is destroyed so that a new one is built in
            // the current level.
            if (existing != null && existing.physicsLevel !== physicsLevel) {
                destroy(existing)
                mirrors.remove(key, existing)
            }
            if (existing != null && existing.generation < payload.generation) {
                destroy(existing)
                mirrors.remove(key, existing)
            }

            // If an entry with the same generation remains, it is reused and only its pose and
            // shape are updated.
            val mirror = mirrors.getOrPut(key) {
                val generation = payload.generation
                val body = PhysicsRigidBody(shape(payload.halfExtents), 1f).apply {
                    name = "hitbox-debug:${key.ownerUuid}:${key.scopeId}:${key.windowId}"
                    isKinematic = true
                    setContactResponse(false)
                    // Group 8 with no collide-with groups and no contact response makes the body
                    // inert in the simulation.
                    collisionGroup = 8
                    setCollideWithGroups(0)
                    debugShapeVisible = false
                }
                Mirror(physicsLevel, generation, body).apply {
                    mirrors[key] = this
                    physicsLevel.world.addCollisionObject(body)
                }
            }

            mirror.apply {
                this.lastSeenTick = gameTime
                // A fresh box is set on each update, so size changes from the server take effect.
                body.setCollisionShape(shape(payload.halfExtents))
                body.detach()
                body.setPhysicsLocation(payload.center.vector3f())
                body.setPhysicsRotation(payload.rotation.toBQuaternion())
                body.activate()
            }
        }
    }

    fun debugRenderEntries(partialTicks: Float): List<DebugRenderEntry> {
        val entries = directMirrors.values.map { mirror ->
            DebugRenderEntry(
                mirror.body,
                hitboxDebugTransform(mirror.center, mirror.rotation),
                mirror.shape,
            )
        }
        return entries
    }

    private fun remove(key: Key, generation: Long? = null) {
        generation?.let { value ->
            closedGenerations.compute(key) { _, previous -> maxOf(previous ?: Long.MIN_VALUE, value) }
        }
        // A direct entry newer than the closing generation is kept.
        directMirrors[key]
            ?.takeIf { generation == null || it.generation <= generation }
            ?.let { directMirrors.remove(key, it) }
        val mirror = mirrors.remove(key) ?: return
        // A physics mirror newer than the closing generation is put back; otherwise its body is
        // destroyed on the physics level's task queue.
        if (generation != null && mirror.generation > generation) {
            mirrors[key] = mirror
            return
        }
        mirror.physicsLevel.submitImmediateTask {
            destroy(mirror)
        }
    }

    private fun clearAll() {
        mirrors.keys.toList().forEach { remove(it) }
        directMirrors.keys.toList().forEach { remove(it) }
        // Closed generations are also cleared, so they no longer block payloads after the level
        // changes.
        closedGenerations.clear()
    }

    private fun isClosedOrStale(key: Key, generation: Long): Boolean {
        val closed = closedGenerations[key] ?: Long.MIN_VALUE
        return generation <= closed
    }

    private fun destroy(mirror: Mirror) {
        mirror.body.detach()
        // Removal is guarded because destroy can run on a body that is no longer in the world.
        if (mirror.body.isInWorld) {
            mirror.physicsLevel.world.removeCollisionObject(mirror.body)
        }
    }

    private fun upsertDirect(key: Key, payload: HitboxWindowDebugSyncPayload) {
        if (isClosedOrStale(key, payload.generation)) return
        val level = Minecraft.getInstance().level ?: return
        val existing = directMirrors[key]
        if (existing != null && existing.generation > payload.generation) return
        if (existing != null && existing.generation < payload.generation) {
            directMirrors.remove(key, existing)
        }
        val currentShape = shape(payload.halfExtents)
        // An older entry was removed just above, so a new one is built here; an equal generation
        // is reused.
        val mirror = directMirrors.getOrPut(key) {
            val body = PhysicsRigidBody(currentShape, 1f).apply {
                name = "hitbox-debug:${key.ownerUuid}:${key.scopeId}:${key.windowId}"
                isKinematic = true
                setContactResponse(false)
                collisionGroup = 8
                setCollideWithGroups(0)
                debugShapeVisible = true
            }
            DirectMirror(
                generation = payload.generation,
                body = body,
                center = payload.center,
                rotation = Quaternionf(payload.rotation),
                shape = currentShape,
            )
        }
        mirror.body.setCollisionShape(currentShape)
        mirror.center = payload.center
        mirror.rotation.set(payload.rotation)
        mirror.shape = currentShape
        mirror.lastSeenTick = level.gameTime
    }

    /**
     * Each half extent is raised to at least 0.001, so a zero or negative size from a payload
     * still yields a valid box.
     */
    private fun shape(halfExtents: Vec3): BoxCollisionShape {
        return BoxCollisionShape(
            halfExtents.x.coerceAtLeast(0.001).toFloat(),
            halfExtents.y.coerceAtLeast(0.001).toFloat(),
            halfExtents.z.coerceAtLeast(0.001).toFloat(),
        )
    }

    private fun Vec3.vector3f(): Vector3f = Vector3f(x.toFloat(), y.toFloat(), z.toFloat())

    private fun org.joml.Quaternionfc.toBQuaternion(): Quaternion = Quaternion(x(), y(), z(), w())

    /**
     * Payloads map to the same entry only when owner, scope and window all match.
     */
    private data class Key(
        val ownerUuid: UUID,
        val scopeId: String,
        val windowId: String,
    )

    private data class Mirror(
        val physicsLevel: PhysicsLevel,
        val generation: Long,
        val body: PhysicsRigidBody,
        var lastSeenTick: Long = Long.MIN_VALUE,
    )
}
