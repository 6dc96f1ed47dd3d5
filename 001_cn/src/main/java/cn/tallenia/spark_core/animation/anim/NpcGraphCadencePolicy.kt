/*
 * Decides how often an NPC's animation graph is re-evaluated. Eligibility is checked first, then a
 * cadence tier of 1, 2 or 3 ticks is chosen from combat, nearby players and movement. A per-entity
 * hash offsets which ticks each NPC runs on, so NPCs that share a cadence are spread across
 * different ticks.
 */
package cn.tallenia.spark_core.animation.anim

import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Both limits are squared and compared against squared inputs, so 144 means within 12 units and
 * 0.0025 means a horizontal speed of at least 0.05.
 */
private const val NPC_GRAPH_NEAR_PLAYER_DISTANCE_SQR = 12.0 * 12.0
private const val NPC_GRAPH_MOVING_SPEED_SQR = 0.0025

/**
 * Mixes the UUID's hashCode with xor-shifts and multiplications so similar hashes give well-spread
 * phase offsets; the same UUID always yields the same value.
 */
internal fun npcGraphCadenceStableHash(uuid: UUID): Int {
    var value = uuid.hashCode()
    value = value xor (value ushr 16)
    value *= -0x7a143595
    value = value xor (value ushr 13)
    value *= -0x3d4d51cb
    value = value xor (value ushr 16)
    return value
}

internal fun shouldEvaluateNpcGraphAtGameTick(
    gameTick: Long,
    cadenceTicks: Int,
    stableHash: Int,
    initialized: Boolean,
    lastExecutionGameTick: Long,
): Boolean {
    require(cadenceTicks > 0) { "cadenceTicks must be positive" }
    if (gameTick == lastExecutionGameTick) return false
    if (!initialized || cadenceTicks == 1) return true
    // Example: with cadence 3 and hash 1 this runs on ticks 2, 5 and 8; floorMod keeps negative
    // hashes in range.
    return Math.floorMod(gameTick + stableHash, cadenceTicks.toLong()) == 0L
}

internal fun resolveNpcGraphCatchUpCadenceTicks(
    previousCadenceTicks: Int,
    currentCadenceTicks: Int,
): Int {
    require(previousCadenceTicks > 0) { "previousCadenceTicks must be positive" }
    require(currentCadenceTicks > 0) { "currentCadenceTicks must be positive" }
    // Example: moving from cadence 3 to cadence 1 gives 3.
    return max(previousCadenceTicks, currentCadenceTicks)
}

internal fun isNpcGraphCombatActive(
    hurtTime: Int,
    swinging: Boolean,
    mobHasTarget: Boolean,
    activeActionCount: Int,
): Boolean {
    return hurtTime > 0 || swinging || mobHasTarget || activeActionCount > 0
}

internal fun supportsNpcGraphCadence(
    isPlayer: Boolean,
    graphAvailable: Boolean,
    ikSnapshotEnabled: Boolean,
    rigPassEnabled: Boolean,
    rootMotionActive: Boolean,
    pendingTeleportReset: Boolean,
): Boolean {
    return !isPlayer &&
        graphAvailable &&
        !ikSnapshotEnabled &&
        !rigPassEnabled &&
        !rootMotionActive &&
        !pendingTeleportReset
}

internal fun selectNpcGraphCadenceTier(
    maxCadenceTicks: Int,
    isPlayer: Boolean,
    combatActive: Boolean,
    nearestPlayerDistanceSqr: Double?,
    horizontalSpeedSqr: Double,
): Int {
    require(maxCadenceTicks > 0) { "maxCadenceTicks must be positive" }
    // Example: with max 4, an idle NPC far from players gets 3, and a nearby or moving one gets 2;
    // a null distance counts as not near.
    if (maxCadenceTicks == 1 || isPlayer || combatActive) return 1

    val nearPlayer = nearestPlayerDistanceSqr != null &&
        nearestPlayerDistanceSqr <= NPC_GRAPH_NEAR_PLAYER_DISTANCE_SQR
    val moving = horizontalSpeedSqr >= NPC_GRAPH_MOVING_SPEED_SQR
    return if (nearPlayer || moving) {
        min(maxCadenceTicks, 2)
    } else {
        min(maxCadenceTicks, 3)
    }
}
