/*
 * Turns a player's movement input into a horizontal world direction, stores skill control-lock
 * flags on a player, and applies server-side dashes, velocity changes and invulnerability ticks.
 * Both movementInput and dash rotate local (strafe, forward) values by the entity's yaw through
 * localDirection. Dash queues a PrecisionMovement on the server and, for server players, sends the
 * owning client a matching start payload. The only state the object writes is the lock compound in
 * the player's persistentData, which each enabling call replaces whole.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.velvatec.blueprint.mgmc.wukong

import cn.velvatec.npc.control.movement.PrecisionMovement
import cn.velvatec.npc.network.movement.S2CStartPrecisionMovementPayload
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerInputSyncPayload
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor

object PlayerSkillMovementService {
    /**
     * The lock flags and the optional owner UUID all live in one compound under this key, so
     * removing this key clears every lock at once.
     */
    private const val CONTROL_LOCK_TAG = "dbe_wukong_control_lock"
    private const val LOCK_MOVE = "lock_move"
    private const val LOCK_JUMP = "lock_jump"
    private const val LOCK_ATTACK = "lock_attack"
    private const val LOCK_USE = "lock_use"
    private const val LOCK_CAMERA = "lock_camera"
    private const val LOCK_OWNER = "owner"

    /**
     * worldX and worldZ are the yaw-rotated input vector before normalization, and hasInput is
     * true only when its squared horizontal length exceeds 1.0E-6.
     */
    data class MovementInput(
        @JvmField val forward: Float,
        @JvmField val strafe: Float,
        @JvmField val hasInput: Boolean,
        @JvmField val yaw: Float,
        @JvmField val worldX: Double,
        @JvmField val worldZ: Double,
    )

    /**
     * failureReason stays empty on success and holds a short code such as "client_side" on
     * failure.
     */
    data class SkillActionResult(
        @JvmField val success: Boolean,
        @JvmField val failureReason: String = "",
    )

    @JvmStatic
    fun movementInput(player: Player?): MovementInput {
        if (player == null) {
            return MovementInput(0.0f, 0.0f, false, 0.0f, 0.0, 0.0)
        }
        /**
         * Synced client input is preferred, and the player's own zza/xxa impulses are used only
         * when no synced input resolves.
         */
        val syncedInput = PlayerInputSyncPayload.resolveCurrentServerInput(player)
        val forward = syncedInput?.forwardImpulse ?: player.zza
        val strafe = syncedInput?.leftImpulse ?: player.xxa
        val yaw = player.yRot
        val world = localDirection(player, strafe.toDouble(), forward.toDouble())
        val hasInput = world.horizontalDistanceSqr() > 1.0E-6
        return MovementInput(forward, strafe, hasInput, yaw, world.x, world.z)
    }

    @JvmStatic
    fun setControlLock(
        player: Player?,
        owner: Entity?,
        lockMove: Boolean,
        lockJump: Boolean,
        lockAttack: Boolean,
        lockUse: Boolean,
        lockCamera: Boolean,
        enabled: Boolean,
    ): Boolean {
        if (player == null) {
            return false
        }
        val root = player.persistentData
        // Disabling ignores every flag argument and removes the lock and owner entirely.
        if (!enabled) {
            root.remove(CONTROL_LOCK_TAG)
            return true
        }
        val tag = CompoundTag().apply {
            putBoolean(LOCK_MOVE, lockMove)
            putBoolean(LOCK_JUMP, lockJump)
            putBoolean(LOCK_ATTACK, lockAttack)
            putBoolean(LOCK_USE, lockUse)
            putBoolean(LOCK_CAMERA, lockCamera)
            // With no owner the compound simply has no owner key.
            if (owner != null) {
                putUUID(LOCK_OWNER, owner.uuid)
            }
        }
        root.put(CONTROL_LOCK_TAG, tag)
        return true
    }

    @JvmStatic
    fun dash(
        entity: Entity?,
        worldX: Double,
        worldZ: Double,
        localX: Double,
        localZ: Double,
        distance: Double,
        durationMs: Long,
        easing: String?,
        applyGravity: Boolean,
        checkCollision: Boolean,
    ): SkillActionResult {
        if (entity == null) {
            return SkillActionResult(false, "missing_entity")
        }
        if (entity.level().isClientSide) {
            return SkillActionResult(false, "client_side")
        }
        // A negative distance clamps to 0 and is then rejected, so only positive distances reach
        // the move.
        val normalizedDistance = distance.coerceAtLeast(0.0)
        if (normalizedDistance <= 0.0) {
            return SkillActionResult(false, "non_positive_distance")
        }
        // The direction is normalized, so the offset's length equals the distance. For example,
        // worldX=3, worldZ=4 and distance=10 give a direction of (0.6, 0, 0.8) and an offset of
        // (6, 0, 8).
        val direction = resolveDirection(entity, worldX, worldZ, localX, localZ)
            ?: return SkillActionResult(false, "missing_direction")
        val offset = direction.scale(normalizedDistance)
        // The vertical offset is always 0, and durations under 50 ms are raised to 50.
        val queued = PrecisionMovement.moveRelative(
            entity,
            offset.x,
            0.0,
            offset.z,
            durationMs.coerceAtLeast(50L),
            easing.orEmpty(),
            true,
            checkCollision = checkCollision,
            applyGravity = applyGravity,
        )
        // The client payload is sent only when the server accepted the move, so a rejected dash is
        // never started on the client.
        if (queued && entity is ServerPlayer) {
            // Mirror the movement on the owning client so it can predict it locally
            PacketDistributor.sendToPlayer(
                entity,
                S2CStartPrecisionMovementPayload(
                    entity.id,
                    offset.x,
                    0.0,
                    offset.z,
                    durationMs.coerceAtLeast(50L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    easing.orEmpty(),
                    true,
                    checkCollision,
                    applyGravity,
                ),
            )
        }
        return if (queued) SkillActionResult(true) else SkillActionResult(false, "movement_rejected")
    }

    @JvmStatic
    fun setVelocity(
        entity: Entity?,
        x: Double,
        y: Double,
        z: Double,
        mode: String?,
        hasImpulse: Boolean,
    ): Boolean {
        if (entity == null) {
            return false
        }
        val requested = Vec3(x, y, z)
        // The mode is trimmed and case-insensitive. "add" adds to the current motion, "clear"
        // discards x, y and z, and null or any other value replaces the motion.
        val next = when (mode?.trim()?.lowercase(Locale.ROOT)) {
            "add" -> entity.deltaMovement.add(requested)
            "clear" -> Vec3.ZERO
            else -> requested
        }
        entity.deltaMovement = next
        entity.hasImpulse = hasImpulse
        return true
    }

    @JvmStatic
    fun setInvulnerableTicks(entity: Entity?, ticks: Int): Boolean {
        // Entities that are not living are rejected with false, and negative ticks become 0.
        val living = entity as? LivingEntity ?: return false
        living.invulnerableTime = ticks.coerceAtLeast(0)
        return true
    }

    private fun resolveDirection(
        entity: Entity,
        worldX: Double,
        worldZ: Double,
        localX: Double,
        localZ: Double,
    ): Vec3? {
        val world = Vec3(worldX, 0.0, worldZ)
        // A nonzero world vector always wins, and the local vector is consulted only otherwise. If
        // both are below the threshold, the method returns null.
        val chosen = if (world.horizontalDistanceSqr() > 1.0E-6) world else localDirection(entity, localX, localZ)
        return chosen.takeIf { it.horizontalDistanceSqr() > 1.0E-6 }?.normalize()
    }

    // Converts a local (strafe, forward) pair into a horizontal world vector using the entity's yaw
    private fun localDirection(entity: Entity, localX: Double, localZ: Double): Vec3 {
        if (localX == 0.0 && localZ == 0.0) {
            return Vec3.ZERO
        }
        val yawRad = Math.toRadians(entity.yRot.toDouble())
        // At yaw 0 the forward vector is (0, 0, 1) and left is (1, 0, 0). At yaw 90 forward is
        // (-1, 0, 0) and left is (0, 0, 1). The result is scaled by the inputs and not normalized.
        val forwardDir = Vec3(-sin(yawRad), 0.0, cos(yawRad))
        val leftDir = Vec3(forwardDir.z, 0.0, -forwardDir.x)
        return forwardDir.scale(localZ).add(leftDir.scale(localX))
    }
}
