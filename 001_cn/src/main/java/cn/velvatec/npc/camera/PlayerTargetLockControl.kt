/*
 * Keeps a server-side target lock per player UUID and reports when that lock should end. Locking
 * and switching pick from living entities within a radius, store the target's UUID, and push the
 * lock to CombatSpacingNetworkSync and CameraControlService through setLockedTarget. unlock and
 * discard clear the three per-player maps, and unlock also clears the sync and the camera.
 * pollTargetLoss reports a loss once, then stays silent until a new lock or a clear removes the
 * player from pendingTargetLoss.
 */
package cn.velvatec.npc.camera

import cn.velvatec.npc.control.combat_spacing.CombatSpacingNetworkSync
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

object PlayerTargetLockControl {
    /**
     * Player UUID to locked entity UUID. Entities are resolved again from the server level on each
     * read, so a stale UUID yields null rather than a dead reference.
     */
    private val lockedTargets = ConcurrentHashMap<UUID, UUID>()
    // Players whose target loss has already been reported and not yet cleared
    private val pendingTargetLoss = ConcurrentHashMap.newKeySet<UUID>()
    /**
     * Game tick of each player's last accepted switch, passed with the current tick to
     * canAcceptTargetSwitch.
     */
    private val lastTargetSwitchTick = ConcurrentHashMap<UUID, Long>()

    @JvmStatic
    fun lockNearest(player: Player?, radius: Double): LockResult {
        if (player == null) {
            return LockResult(false, null, "missing_player")
        }
        val target = findNearestTarget(player, radius) ?: return LockResult(false, null, "no_target")
        setLockedTarget(player, target, radius)
        return LockResult(true, target, "")
    }

    @JvmStatic
    fun unlock(player: Player?): Boolean {
        if (player == null) {
            return false
        }
        lockedTargets.remove(player.uuid)
        pendingTargetLoss.remove(player.uuid)
        lastTargetSwitchTick.remove(player.uuid)
        CombatSpacingNetworkSync.clear(player)
        CameraControlService.unlockTarget(player)
        return true
    }

    @JvmStatic
    fun switchTarget(player: Player?, direction: TargetLockSwitchDirection): SwitchResult {
        if (player == null || player.level().isClientSide) {
            return SwitchResult(false, null, "missing_server_player")
        }

        val current = getLockedTarget(player) ?: return SwitchResult(false, null, "target_lock_inactive")
        val state = CameraControlService.cachedState(player.id)
        // A missing state or a maxDistance of zero or less fails. A positive value is clamped, so
        // 200.0 becomes 128.0 and 0.5 becomes 1.0.
        val radius = state?.maxDistance?.takeIf { it > 0.0 }?.coerceIn(1.0, 128.0)
            ?: return SwitchResult(false, null, "camera_state_missing")
        val currentTick = player.level().gameTime
        // The tick is stored as soon as the cooldown passes, before any candidate is found, so a
        // search that finds no alternate target still starts the cooldown.
        if (!canAcceptTargetSwitch(lastTargetSwitchTick[player.uuid], currentTick)) {
            return SwitchResult(false, null, "switch_cooldown")
        }
        lastTargetSwitchTick[player.uuid] = currentTick
        val radiusSquared = radius * radius
        // Uses the same filter as findNearestTarget but also excludes the current target, so a
        // successful switch always changes entity. The inflated box is a coarse prefilter, and the
        // squared-distance test trims it to a sphere.
        val candidates = player.level().getEntitiesOfClass(
            LivingEntity::class.java,
            player.boundingBox.inflate(radius),
            { candidate ->
                candidate !== player &&
                    candidate !== current &&
                    candidate.isAlive &&
                    !candidate.isRemoved &&
                    !candidate.isSpectator &&
                    player.distanceToSqr(candidate) <= radiusSquared
            }
        )
        val candidatesById = candidates.associateBy { it.id }
        // Candidates are reduced to X/Z offsets from the player plus squared distance. The
        // returned entity id is mapped back through candidatesById.
        val selectedId = selectDirectionalTargetId(
            currentVectorX = current.x - player.x,
            currentVectorZ = current.z - player.z,
            candidates = candidates.map { candidate ->
                TargetLockDirectionCandidate(
                    id = candidate.id,
                    vectorX = candidate.x - player.x,
                    vectorZ = candidate.z - player.z,
                    distanceSq = player.distanceToSqr(candidate)
                )
            },
            direction = direction
        ) ?: return SwitchResult(false, null, "no_alternate_target")
        val next = candidatesById[selectedId] ?: return SwitchResult(false, null, "target_missing")
        setLockedTarget(player, next, radius)
        return SwitchResult(true, next, "")
    }

    @JvmStatic
    fun pollTargetLoss(player: Player?): TargetLoss? {
        if (player == null || player.level().isClientSide) {
            return null
        }

        // With no lock there is nothing to report. A loss already reported is suppressed until the
        // lock is replaced or cleared.
        val targetUuid = lockedTargets[player.uuid] ?: return null
        if (pendingTargetLoss.contains(player.uuid)) {
            return null
        }

        val state = CameraControlService.cachedState(player.id)
        val target = (player.level() as? ServerLevel)?.getEntity(targetUuid) as? LivingEntity
        // -1.0 marks an unresolved target, so TargetLoss still carries a distance that can never
        // exceed maxDistance.
        val distance = target?.let { player.distanceTo(it).toDouble() } ?: -1.0
        // Unlike switchTarget, a missing or non-positive range falls back to 128.0, and a positive
        // range is not clamped.
        val maxDistance = state?.maxDistance?.takeIf { it > 0.0 } ?: 128.0
        // The first matching reason wins, so a dead player with a missing target reports
        // player_invalid. A healthy lock returns null without marking anything pending.
        val reason = when {
            !player.isAlive || player.isRemoved -> "player_invalid"
            state?.targetLocked != true -> "camera_state_lost"
            target == null -> "target_missing"
            !target.isAlive || target.isRemoved -> "target_invalid"
            distance > maxDistance -> "out_of_range"
            else -> return null
        }

        // add returns false if a concurrent poll marked the player after the contains check, so
        // only one caller gets the report.
        if (!pendingTargetLoss.add(player.uuid)) {
            return null
        }

        return TargetLoss(
            targetUuid = targetUuid,
            reason = reason,
            distance = distance,
            maxDistance = maxDistance
        )
    }

    @JvmStatic
    fun hasActiveLock(player: Player?): Boolean {
        // True while a UUID is stored, even if that entity no longer resolves.
        return player != null && lockedTargets.containsKey(player.uuid)
    }

    @JvmStatic
    fun discard(player: Player?) {
        if (player == null) {
            return
        }

        // Unlike unlock, this leaves the network sync and camera untouched and drops only the
        // bookkeeping here.
        lockedTargets.remove(player.uuid)
        pendingTargetLoss.remove(player.uuid)
        lastTargetSwitchTick.remove(player.uuid)
    }

    @JvmStatic
    fun getLockedTarget(player: Player?): LivingEntity? {
        if (player == null) {
            return null
        }

        val targetUuid = lockedTargets[player.uuid] ?: return null
        // Only a ServerLevel resolves the entity. Dead or removed targets also give null, but the
        // stored UUID is kept.
        val target = (player.level() as? ServerLevel)?.getEntity(targetUuid) as? LivingEntity ?: return null
        return target.takeIf { it.isAlive && !it.isRemoved }
    }

    /**
     * Clearing the pending loss lets pollTargetLoss watch the new lock from scratch.
     */
    private fun setLockedTarget(player: Player, target: LivingEntity, radius: Double) {
        lockedTargets[player.uuid] = target.uuid
        pendingTargetLoss.remove(player.uuid)
        CombatSpacingNetworkSync.publish(player, target)
        CameraControlService.lockTarget(player, target, radius)
    }

    private fun findNearestTarget(player: Player, radius: Double): LivingEntity? {
        // For example, a radius of 0.2 becomes 1.0, giving a squared radius of 1.0.
        val safeRadius = radius.coerceIn(1.0, 128.0)
        val radiusSq = safeRadius * safeRadius
        return player.level().getEntitiesOfClass(
            LivingEntity::class.java,
            player.boundingBox.inflate(safeRadius),
            { candidate ->
                candidate !== player &&
                    candidate.isAlive &&
                    !candidate.isRemoved &&
                    !candidate.isSpectator &&
                    player.distanceToSqr(candidate) <= radiusSq
            }
        ).minByOrNull { player.distanceToSqr(it) }
    }

    /**
     * failureReason is empty on success. Otherwise it is a short code such as no_target.
     */
    data class LockResult(
        val success: Boolean,
        val target: LivingEntity?,
        val failureReason: String
    )

    data class SwitchResult(
        val success: Boolean,
        val target: LivingEntity?,
        val failureReason: String
    )

    data class TargetLoss(
        val targetUuid: UUID,
        val reason: String,
        val distance: Double,
        val maxDistance: Double
    )
}
