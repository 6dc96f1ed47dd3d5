/*
 * Keeps a per-entity camera override state and pushes each change to the owning player. Every
 * public operation reads the cached state, or a blank one, and builds a modified copy stamped with
 * a fresh per-entity version. It hands that copy to publish, which stores it, optionally logs it
 * and sends a sync payload. Versions come from a separate counter map, so they keep rising even
 * after reset. Operations return false only when the player or target is null, and redundant
 * changes return true without publishing.
 */
package cn.velvatec.npc.camera

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.camera.CameraControlSyncPayload
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor

object CameraControlService {
    /**
     * Per-entity counters behind nextVersion; nothing here clears them, so a reset state still
     * gets a higher version than the one it replaces.
     */
    private val versions = ConcurrentHashMap<Int, AtomicLong>()
    private val states = ConcurrentHashMap<Int, CameraControlState>()
    private const val MIN_ACTION_FACING_SYNC_DEGREES = 0.5f

    /**
     * Returns the last published state, or null if nothing has been published for this entity.
     */
    @JvmStatic
    fun cachedState(entityId: Int): CameraControlState? = states[entityId]

    @JvmStatic
    fun reset(player: Player?): Boolean {
        if (player == null) return false
        // Clears every lock and view override but leaves yaw, pitch and actionFacingYaw as they
        // were, since the copy does not touch them.
        val next = nextState(player).copy(
            directionLocked = false,
            actionFacingLocked = false,
            shoulderView = false,
            fov = 0.0f,
            offsetX = 0.0f,
            offsetY = 0.0f,
            offsetZ = 0.0f,
            targetLocked = false,
            targetEntityId = -1,
            maxDistance = 0.0
        )
        publish(player, next, "reset")
        return true
    }

    @JvmStatic
    fun lockDirection(player: Player?, yaw: Float, pitch: Float, fov: Float = 0.0f): Boolean {
        if (player == null) return false
        // Direction and target locks are exclusive, so locking a direction drops any target lock;
        // unlike setFov, fov here has no upper clamp.
        val next = nextState(player).copy(
            directionLocked = true,
            yaw = yaw,
            pitch = pitch.coerceIn(-90.0f, 90.0f),
            fov = fov.coerceAtLeast(0.0f),
            targetLocked = false,
            targetEntityId = -1,
            maxDistance = 0.0
        )
        publish(player, next, "lock_direction")
        return true
    }


    @JvmStatic
    fun lockActionFacing(player: Player?, yaw: Float): Boolean {
        if (player == null) return false
        val current = states[player.id] ?: nextState(player)
        // abs() keeps NaN, so a NaN or infinite yaw fails isFinite and the player's current yRot
        // is used instead.
        val nextYaw = if (abs(yaw).isFinite()) yaw else player.yRot
        // Changes under MIN_ACTION_FACING_SYNC_DEGREES are skipped with no new version or packet,
        // yet still count as success.
        if (!shouldSyncActionFacing(current.actionFacingLocked, current.actionFacingYaw, nextYaw)) {
            return true
        }
        // Only the first lock is logged at info level, so small follow-up facing updates stay
        // quiet.
        val firstLock = !current.actionFacingLocked
        val next = current.copy(
            version = nextVersion(player.id),
            actionFacingLocked = true,
            actionFacingYaw = nextYaw
        )
        publish(player, next, "lock_action_facing", firstLock)
        return true
    }

    @JvmStatic
    fun unlockActionFacing(player: Player?): Boolean {
        if (player == null) return false
        // With no cached state there is nothing to unlock, so nothing is published.
        val current = states[player.id] ?: return true
        if (!current.actionFacingLocked) return true
        val next = current.copy(
            version = nextVersion(player.id),
            actionFacingLocked = false
        )
        publish(player, next, "unlock_action_facing")
        return true
    }

    @JvmStatic
    fun setShoulderView(player: Player?, enabled: Boolean): Boolean {
        if (player == null) return false
        val current = states[player.id] ?: nextState(player)
        // An unchanged value gets no version bump and no packet.
        if (current.shoulderView == enabled) return true
        val next = current.copy(version = nextVersion(player.id), shoulderView = enabled)
        publish(player, next, if (enabled) "shoulder_view_on" else "shoulder_view_off")
        return true
    }

    @JvmStatic
    fun setFov(player: Player?, fov: Float): Boolean {
        if (player == null) return false
        val current = states[player.id] ?: nextState(player)
        val next = current.copy(version = nextVersion(player.id), fov = fov.coerceIn(0.0f, 170.0f))
        publish(player, next, "set_fov")
        return true
    }

    @JvmStatic
    fun setOffset(player: Player?, x: Float, y: Float, z: Float): Boolean {
        if (player == null) return false
        val current = states[player.id] ?: nextState(player)
        val next = current.copy(version = nextVersion(player.id), offsetX = x, offsetY = y, offsetZ = z)
        publish(player, next, "set_offset")
        return true
    }

    @JvmStatic
    fun lockTarget(player: Player?, target: LivingEntity?, radius: Double): Boolean {
        if (player == null || target == null) return false
        // Clears the direction lock and clamps the radius to 1..128, so a radius of 0.5 becomes
        // 1.0.
        val next = nextState(player).copy(
            directionLocked = false,
            targetLocked = true,
            targetEntityId = target.id,
            maxDistance = radius.coerceIn(1.0, 128.0)
        )
        publish(player, next, "lock_target")
        return true
    }

    @JvmStatic
    fun unlockTarget(player: Player?): Boolean {
        if (player == null) return false
        val current = states[player.id] ?: nextState(player)
        val next = current.copy(version = nextVersion(player.id), targetLocked = false, targetEntityId = -1, maxDistance = 0.0)
        publish(player, next, "unlock_target")
        return true
    }



    private fun nextState(player: Player): CameraControlState {
        val current = states[player.id] ?: CameraControlState(player.id, 0L)
        return current.copy(version = nextVersion(player.id))
    }

    private fun nextVersion(entityId: Int): Long {
        return versions.computeIfAbsent(entityId) { AtomicLong(0L) }.incrementAndGet()
    }

    internal fun shouldSyncActionFacing(currentLocked: Boolean, currentYaw: Float, nextYaw: Float): Boolean {
        // An unlocked state or a non-finite yaw always forces a sync.
        if (!currentLocked || !abs(currentYaw).isFinite() || !abs(nextYaw).isFinite()) {
            return true
        }
        // Wraps the difference into [-180, 180) so crossing 0/360 is measured the short way:
        // current 359.8 and next 0.1 give (-179.7 % 360 + 360) % 360 - 180 = 0.3, below the 0.5
        // threshold.
        val delta = ((nextYaw - currentYaw + 180.0f) % 360.0f + 360.0f) % 360.0f - 180.0f
        return abs(delta) >= MIN_ACTION_FACING_SYNC_DEGREES
    }

    private fun publish(player: Player, state: CameraControlState, reason: String, logAtInfo: Boolean = true) {
        // Stored before sending, so cachedState reflects the change even when no packet goes out.
        states[player.id] = state
        // 仅在 logAtInfo 为真且开启调试属性时才用 info 级别打印。
        if (logAtInfo && java.lang.Boolean.getBoolean("dbe_npc.camera_control_trace")) {
            DbeNpc.LOGGER.info(
                "[CameraControl] publish: reason={}, player={}, entityId={}, version={}, directionLocked={}, targetLocked={}, targetId={}, fov={}",
                reason, player.name.string, state.entityId, state.version, state.directionLocked,
                state.targetLocked, state.targetEntityId, state.fov
            )
        }
        // Only a server-side ServerPlayer gets the payload; calls on the client just update the
        // local cache.
        if (!player.level().isClientSide && player is ServerPlayer) {
            PacketDistributor.sendToPlayer(player, CameraControlSyncPayload(state))
        }
    }
}
