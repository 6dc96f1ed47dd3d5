package cn.velvatec.npc.control.movement

import cn.velvatec.npc.DbeNpc
import cn.tallenia.spark_core.entity.isAboveGround
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Drives time-based relative movement of entities.
 *
 * Server ticks advance authoritative movement for server entities through [updateMovements].
 * Client movement tasks are advanced separately through [updateClientMovements].
 */
object PrecisionMovement {

    private val logger = DbeNpc.logger("PrecisionMovement")

    // Minecraft ticks at 20 TPS, so each authoritative tick represents 50ms.
    private const val MILLISECONDS_PER_TICK = 50.0
    // Normal relative moves keep a short-range cap to prevent teleport-like jumps.
    private const val NORMAL_MAX_DISTANCE = 8.0
    // The final tick may move further than the normal cap so the path can reach its endpoint.
    private const val FINAL_TICK_MAX_DISTANCE = 15.0
    private val activeMovements = ConcurrentHashMap<UUID, MovementTask>()
    private val pendingMovements = ConcurrentHashMap<UUID, PendingMovementTask>()
    private val clientMovements = ConcurrentHashMap<UUID, ClientMovementTask>()

    /**
     * Queues a relative move. The current position is captured when the delay expires.
     */
    @JvmStatic
    fun moveRelative(
        entity: Entity?,
        dx: Double,
        dy: Double,
        dz: Double,
        durationMillis: Long,
        mode: String = "SMOOTH",
        preserveY: Boolean = false,
        delayMillis: Long = 0,
        checkCollision: Boolean = true,
        stopOnCollision: Boolean = true,
        applyGravity: Boolean = true,
        initialVelocityY: Double? = null,
        gravityAcceleration: Double = 0.08,
        airResistance: Double = 0.98
    ) = entity != null && !entity.level().isClientSide && !entity.isRemoved && {
        // The duration is forced to at least 1 ms to avoid dividing by zero in `progress`.
        val duration = durationMillis.coerceAtLeast(1)
        val task = PendingMovementTask(
            entity.uuid,
            Vec3(dx, dy, dz),
            System.currentTimeMillis(),
            delayMillis.coerceAtLeast(0),
            duration,
            parseMode(mode),
            preserveY,
            checkCollision,
            stopOnCollision,
            applyGravity,
            initialVelocityY ?: entity.deltaMovement.y,
            gravityAcceleration,
            airResistance
        )
        // Queuing again for the same entity replaces its earlier pending move.
        pendingMovements[entity.uuid] = task
        // This marks the entity so its motion is sent to clients.
        entity.hasImpulse = true
        logger.info(
            "[PrecisionMovement] queued entity={} offset=({}, {}, {}) durationMs={} mode={} preserveY={} gravity={} collision={}",
            entity.uuid,
            dx.fmt(), dy.fmt(), dz.fmt(),
            duration, task.mode, preserveY, applyGravity, checkCollision
        )
        true
    }()

    /**
     * Advances pending and active server movements.
     */
    @JvmStatic
    fun updateMovements(level: ServerLevel) {
        val now = System.currentTimeMillis()
        val pendingToRemove = mutableListOf<UUID>()
        for ((entityUuid, pending) in pendingMovements) {
            // The entry is kept until the delay expires, and it is also kept while the entity
            // cannot be found in this level.
            if (now - pending.scheduleTime < pending.delay) continue
            val entity = entityByUuid(level, entityUuid) ?: continue
            // Any running move for this entity is replaced. Velocity is zeroed before the start is
            // captured so that leftover motion does not skew the path.
            activeMovements.remove(entity.uuid)
            entity.deltaMovement = Vec3.ZERO
            val start = entity.position()
            activeMovements[entityUuid] = MovementTask(
                entityUuid,
                start,
                start.add(pending.relativeOffset),
                now,
                pending.duration,
                pending.mode,
                pending.preserveY,
                pending.checkCollision,
                pending.stopOnCollision,
                pending.applyGravity,
                pending.initialVelocityY,
                pending.gravityAcceleration,
                pending.airResistance
            )
            logger.info(
                "[PrecisionMovement] started entity={} level={} start=({}, {}, {}) target=({}, {}, {}) durationMs={}",
                entity.uuid, level.dimension().location(), start.x.fmt(), start.y.fmt(), start.z.fmt(),
                start.add(pending.relativeOffset).x.fmt(), start.add(pending.relativeOffset).y.fmt(), start.add(pending.relativeOffset).z.fmt(),
                pending.duration
            )
            pendingToRemove += entityUuid
        }
        // Removal is deferred until after the loop, so a task queued again during iteration is
        // only dropped if it belongs to a processed UUID.
        pendingToRemove.forEach(pendingMovements::remove)

        val activeToRemove = mutableListOf<UUID>()
        for (entityUuid in activeMovements.keys) {
            // Entities that are not in this level are skipped but not dropped, so another level's
            // update can still advance them.
            val entity = entityByUuid(level, entityUuid) ?: continue
            if (entity.isRemoved) {
                activeToRemove += entityUuid
                continue
            }
            applyMovement(entity, now)
        }
        activeToRemove.forEach(activeMovements::remove)
    }

    /**
     * Applies the next server movement step for one entity. Returns false on the client
     * or when the entity has no active movement.
     */
    @JvmStatic
    fun applyMovement(entity: Entity): Boolean = !entity.level().isClientSide && applyMovement(entity, System.currentTimeMillis())

    private fun applyMovement(entity: Entity, now: Long): Boolean {
        val task = activeMovements[entity.uuid] ?: return false
        // The position is computed from wall-clock time rather than a tick count, so the move
        // finishes on time even when ticks are late.
        var next = task.currentPosition(entity, now)
        var forceSyncPlayer = false
        if (task.checkCollision) {
            val current = entity.position()
            val validated = validatePath(entity, current, next)
            if (validated == null) {
                activeMovements.remove(entity.uuid)
                val position = entity.position()
                // The player is snapped back to the server position so the client does not drift
                // ahead of a blocked move.
                syncPlayerPosition(entity, position)
                logger.info("[PrecisionMovement] collision-blocked entity={} pos=({}, {}, {})", entity.uuid, position.x.fmt(), position.y.fmt(), position.z.fmt())
                return true
            }
            // When `stopOnCollision` is false, a partly blocked path is ignored and the entity
            // still moves to the full interpolated point.
            if (validated != next && task.stopOnCollision) {
                next = validated
                activeMovements.remove(entity.uuid)
                forceSyncPlayer = true
                logger.info("[PrecisionMovement] collision-stop entity={} pos=({}, {}, {})", entity.uuid, next.x.fmt(), next.y.fmt(), next.z.fmt())
            }
        }

        // Players are only teleported at the end or on a stop, not on every step, which avoids a
        // teleport packet each tick.
        val shouldSyncPlayer = forceSyncPlayer || task.isComplete(now)
        applyPosition(entity, next, shouldSyncPlayer)
        // Force server-to-client sync so relative movement is visible by default.
        entity.hasImpulse = true
        // Airborne gravity moves carry the simulated vertical velocity; everything else is stopped.
        entity.deltaMovement = if (!task.applyGravity || task.preserveY || entity.onGround()) Vec3.ZERO else Vec3(0.0, task.currentVerticalVelocity(now), 0.0)
        if (task.isComplete(now)) {
            activeMovements.remove(entity.uuid)
            logger.info("[PrecisionMovement] completed entity={} pos=({}, {}, {})", entity.uuid, next.x.fmt(), next.y.fmt(), next.z.fmt())
        }
        return true
    }

    private fun applyPosition(entity: Entity, position: Vec3, forceSyncPlayer: Boolean) {
        entity.setPos(position.x, position.y, position.z)
        if (forceSyncPlayer) syncPlayerPosition(entity, position)
    }

    private fun syncPlayerPosition(entity: Entity, position: Vec3) {
        if (entity is ServerPlayer) entity.connection.teleport(position.x, position.y, position.z, entity.yRot, entity.xRot)
    }

    /**
     * Starts a client-side movement task for an entity in a client level.
     */
    @JvmStatic
    fun startClientMovement(
        entity: Entity?,
        dx: Double,
        dy: Double,
        dz: Double,
        durationMillis: Long,
        mode: String = "SMOOTH",
        preserveY: Boolean = false,
        checkCollision: Boolean = true,
        applyGravity: Boolean = true
    ) = entity != null && entity.level().isClientSide && !entity.isRemoved && {
        val start = entity.position()
        // Client tasks are keyed by UUID but resolved by network id. They always stop on collision
        // and use the default gravity and drag.
        clientMovements[entity.uuid] = ClientMovementTask(
            entity.id,
            MovementTask(entity.uuid, start, start.add(dx, dy, dz), System.currentTimeMillis(), durationMillis.coerceAtLeast(1), parseMode(mode), preserveY, checkCollision, true, applyGravity, entity.deltaMovement.y, 0.08, 0.98)
        )
        true
    }()

    /**
     * Advances client-side movement tasks, resolving entities by network id.
     * Tasks whose entity is missing, removed or not client-side are dropped.
     */
    @JvmStatic
    fun updateClientMovements(entityLookup: (Int) -> Entity?) {
        val now = System.currentTimeMillis()
        val toRemove = mutableListOf<UUID>()
        for ((entityUuid, client) in clientMovements) {
            val entity = entityLookup(client.entityId)
            if (entity == null || entity.isRemoved || !entity.level().isClientSide) {
                toRemove += entityUuid
                continue
            }
            applyClientMovement(entity, client.task, now)
        }
        toRemove.forEach(clientMovements::remove)
    }

    /** Clears all client-side movement tasks. */
    @JvmStatic
    fun clearClientMovements() {
        clientMovements.clear()
    }

    private fun applyClientMovement(entity: Entity, task: MovementTask, now: Long): Boolean {
        val next = task.currentPosition(entity, now)
        val validated = if (task.checkCollision) {
            val collision = validatePath(entity, entity.position(), next)
            if (collision == null) {
                // A blocked first sample ends the client task without moving the entity.
                clientMovements.remove(entity.uuid)
                return true
            }
            if (collision != next && task.stopOnCollision) {
                clientMovements.remove(entity.uuid)
                collision
            } else {
                next
            }
        } else {
            next
        }
        entity.setPos(validated.x, validated.y, validated.z)
        entity.hasImpulse = true
        // Airborne gravity moves carry the simulated vertical velocity; everything else is stopped.
        entity.deltaMovement = if (!task.applyGravity || task.preserveY || entity.onGround()) Vec3.ZERO else Vec3(0.0, task.currentVerticalVelocity(now), 0.0)
        // The completion check uses the same `now` as the position, so the final step lands
        // exactly on the eased endpoint before the task is removed.
        if (task.isComplete(now)) clientMovements.remove(entity.uuid)
        return true
    }

    @JvmStatic
    fun stopMovement(entity: Entity?) {
        if (entity == null) return
        // All three maps are cleared because an entity can have a pending move and an active move
        // at the same time.
        activeMovements.remove(entity.uuid)
        pendingMovements.remove(entity.uuid)
        clientMovements.remove(entity.uuid)
        entity.deltaMovement = Vec3.ZERO
    }

    /**
     * Clears every queued, active, and client movement task.
     */
    @JvmStatic
    fun clearAllMovements() {
        activeMovements.clear()
        pendingMovements.clear()
        clientMovements.clear()
    }

    /**
     * Reports whether the entity has any queued, active server, or client movement task.
     */
    @JvmStatic
    fun isMoving(entity: Entity?) = entity != null && (activeMovements.containsKey(entity.uuid) || pendingMovements.containsKey(entity.uuid) || clientMovements.containsKey(entity.uuid))

    /**
     * Samples the straight path in segments. Returns null when the first sample collides,
     * the last collision-free sample when a later one collides, and otherwise the target.
     */
    private fun validatePath(entity: Entity, from: Vec3, to: Vec3, segments: Int = 10): Vec3? {
        var lastSafe = from
        for (i in 1..segments) {
            val t = i.toDouble() / segments
            val point = Vec3(lerp(from.x, to.x, t = t.toFloat()), lerp(from.y, to.y, t = t.toFloat()), lerp(from.z, to.z, t = t.toFloat()))
            // The bounding box is shifted from the entity's current position to the sample point,
            // so each check tests the box as it would sit at that point.
            val collisionBox = entity.boundingBox.move(point.subtract(entity.position()))
            // A collision on the first sample means there is no safe point past the start, so the
            // caller treats the whole move as blocked.
            if (!entity.level().noCollision(entity, collisionBox)) return if (i == 1) null else lastSafe
            lastSafe = point
            // Returning `to` exactly lets callers detect a clear path by comparing against `next`.
            if (i == segments) return to
        }
        return to
    }

    /**
     * Trims the input, turns dashes into underscores and upper-cases it, so {@code "ease-in"}
     * matches EASE_IN. Missing or unknown names fall back to SMOOTH.
     */
    private fun parseMode(raw: String?) =
        runCatching { InterpolationMode.valueOf(raw?.trim()?.replace('-', '_')?.uppercase(Locale.ROOT).orEmpty()) }.getOrDefault(InterpolationMode.SMOOTH)

    /**
     * Falls back to the player list so players can be found even when `getEntity` misses them, but
     * only if they are in this level.
     */
    private fun entityByUuid(level: ServerLevel, uuid: UUID) =
        level.getEntity(uuid) ?: level.server.playerList.getPlayer(uuid)?.takeIf { it.level() == level }

    /**
     * Linear interpolation clamped to the normalized t range [0, 1].
     */
    private fun lerp(start: Double, end: Double, t: Float) = start + (end - start) * t.coerceIn(0f, 1f)

    /**
     * `Locale.ROOT` keeps a dot as the decimal separator in log output.
     */
    private fun Double.fmt(): String = String.format(Locale.ROOT, "%.4f", this)

    private data class ClientMovementTask(val entityId: Int, val task: MovementTask)

    /**
     * Easing curves shared by server and client movement tasks.
     */
    enum class InterpolationMode { LINEAR, EASE_IN, EASE_OUT, EASE_IN_OUT, SMOOTH }

    /**
     * Holds a queued movement until {@code scheduleTime + delay} has elapsed, then converts
     * {@link #relativeOffset} into an absolute [MovementTask] at the entity position captured at activation.
     */
    data class PendingMovementTask(
        val entityUuid: UUID,
        val relativeOffset: Vec3,
        val scheduleTime: Long,
        val delay: Long,
        val duration: Long,
        val mode: InterpolationMode,
        val preserveY: Boolean,
        /**
         * Enables per-step collision sampling along the path. When false, movement can pass through blocks.
         */
        val checkCollision: Boolean,
        /**
         * Stops the task at the last collision-free sampled point when the path is partly blocked.
         */
        val stopOnCollision: Boolean,
        val applyGravity: Boolean,
        val initialVelocityY: Double,
        val gravityAcceleration: Double,
        val airResistance: Double
    )

    /**
     * An active absolute-position interpolation. {@link #currentPosition(Entity, long)} samples easing,
     * optional gravity arcs, and {@link #validateMovementDistance(Entity, Vec3, float)} before applying collision.
     */
    data class MovementTask(
        val entityUuid: UUID, val startPos: Vec3, val targetPos: Vec3, val startTime: Long, val duration: Long,
        val mode: InterpolationMode, val preserveY: Boolean,
        /**
         * Enables per-step collision sampling along the path. When false, movement can pass through blocks.
         */
        val checkCollision: Boolean,
        /**
         * Stops the task at the last collision-free sampled point when the path is partly blocked.
         */
        val stopOnCollision: Boolean,
        val applyGravity: Boolean,
        val initialVelocityY: Double,
        val gravityAcceleration: Double,
        val airResistance: Double
    ) {
        /**
         * Progress is clamped to [0, 1], so late ticks land on the target and a clock going
         * backwards holds the entity at the start.
         */
        fun progress(now: Long) = if (duration <= 0) 1f else ((now - startTime).toFloat() / duration).coerceIn(0f, 1f)
        fun isComplete(now: Long) = progress(now) >= 1f

        fun currentPosition(entity: Entity, now: Long): Vec3 {
            val p = progress(now)
            val t = interpolate(p)
            var result = Vec3(lerp(startPos.x, targetPos.x, t), lerp(startPos.y, targetPos.y, t), lerp(startPos.z, targetPos.z, t))
            // While airborne, a gravity move's Y follows the simulated arc from the start height,
            // and the target Y is ignored. Once near the ground, it keeps the entity's current Y.
            result = if (applyGravity && entity.isAboveGround(0.1)) {
                withY(result, gravityY(p))
            } else if (preserveY || applyGravity) {
                // Grounded gravity moves and Y-preserving moves keep the entity's current height.
                withY(result, entity.y)
            } else {
                result
            }
            return validateMovementDistance(entity, result, p)
        }

        fun currentVerticalVelocity(now: Long): Double {
            val p = progress(now)
            // This is the same tick count as gravityY but uses only whole ticks, so the velocity
            // can lag the position by up to one partial tick.
            val ticks = p * duration / 1000f * 20f
            var velocity = initialVelocityY
            // Each tick subtracts gravity, then applies drag. For example, starting at 0.0 with
            // the defaults gives -0.0784 after one tick.
            repeat(ticks.toInt()) { velocity = (velocity - gravityAcceleration) * airResistance }
            return velocity
        }

        private fun interpolate(t: Float) = when (mode) {
            InterpolationMode.LINEAR -> t
            InterpolationMode.EASE_IN -> t * t
            InterpolationMode.EASE_OUT -> 1 - (1 - t) * (1 - t)
            // The two halves meet at 0.5 in both value and slope.
            InterpolationMode.EASE_IN_OUT -> if (t < 0.5f) 2 * t * t else 1 - 2 * (1 - t) * (1 - t)
            // Smoothstep has zero slope at both ends. For example, t = 0.25 gives 0.15625.
            InterpolationMode.SMOOTH -> t * t * (3 - 2 * t)
        }

        private fun gravityY(p: Float): Double {
            // Simulates per-tick gravity with drag from the start height, including the partial tick.
            if (!applyGravity) return lerp(startPos.y, targetPos.y, interpolate(p))
            // Progress is converted to 20 TPS ticks. For example, p = 0.5 with duration 1000 gives
            // 10 ticks. The whole ticks step velocity and Y, and the leftover fraction adds a
            // partial step.
            val ticks = p * duration / 1000f * 20f
            var y = startPos.y
            var velocity = initialVelocityY
            repeat(ticks.toInt()) { velocity = (velocity - gravityAcceleration) * airResistance; y += velocity }
            val fraction = ticks - ticks.toInt()
            if (fraction > 0f) { velocity = (velocity - gravityAcceleration) * airResistance; y += velocity * fraction }
            return y
        }

        private fun validateMovementDistance(entity: Entity, target: Vec3, p: Float): Vec3 {
            val current = entity.position()
            // Remaining time in 50 ms ticks. For example, duration 1000 at p = 0.9 leaves 100 ms,
            // which is 2 ticks and uses the normal cap. When one tick or less is left, the larger
            // final-tick cap applies.
            val remainingTicks = if (p >= 1f) 1f else (duration * (1f - p) / 50.0).toFloat()
            val maxDistance = if (remainingTicks <= 1f) FINAL_TICK_MAX_DISTANCE else NORMAL_MAX_DISTANCE
            val maxDistanceSq = maxDistance * maxDistance
            if (current.distanceToSqr(target) <= maxDistanceSq) return target
            val direction = target.subtract(current)
            // When the target is effectively the current position, the direction cannot be
            // normalized, so the current position is returned.
            if (direction.lengthSqr() <= 1.0E-8) return current
            val clamped = current.add(direction.normalize().scale(maxDistance))
            // Y-preserving and gravity moves keep the entity's current Y; other moves keep the target Y.
            return when {
                preserveY || applyGravity -> withY(clamped, entity.y)
                else -> withY(clamped, target.y)
            }
        }

        private fun withY(v: Vec3, y: Double) = Vec3(v.x, y, v.z)
    }
}
