package cn.velvatec.npc.control.combat_spacing

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Keeps horizontal movement from closing inside the required distance around a target. Movement
 * sideways or away is never changed; an owner already inside is not pushed out here, only kept
 * from closing further.
 */
object CombatSpacingMovementLimiter {
    private const val EPSILON = 1.0e-9

    /** Cuts the part of [desiredDx]/[desiredDz] that points at the target beyond what the gap allows. */
    fun limitApproach(
        currentX: Double,
        currentZ: Double,
        targetX: Double,
        targetZ: Double,
        requiredDistance: Double?,
        desiredDx: Double,
        desiredDz: Double,
    ): HorizontalMovement {
        val unchanged = HorizontalMovement(desiredDx, desiredDz)
        // A null, infinite, NaN or non-positive distance leaves the movement unchanged.
        if (requiredDistance == null || !requiredDistance.isFinite() || requiredDistance <= 0.0) return unchanged
        val offsetX = currentX - targetX
        val offsetZ = currentZ - targetZ
        val distance = hypot(offsetX, offsetZ)
        // Standing on the target gives no direction to measure approach by.
        if (distance <= EPSILON) return unchanged
        val awayX = offsetX / distance
        val awayZ = offsetZ / distance
        // The step's component along the away direction. A negative value closes on the target.
        val radial = desiredDx * awayX + desiredDz * awayZ
        if (radial >= 0.0) return unchanged
        // Example: 5 away with 3 required, a step closing by 4 is cut to closing by 2. Already
        // inside, nothing may close, but the sideways part stays.
        val allowedApproach = max(0.0, distance - requiredDistance)
        val limitedRadial = -min(-radial, allowedApproach)
        val correction = limitedRadial - radial
        return HorizontalMovement(desiredDx + awayX * correction, desiredDz + awayZ * correction)
    }

    /**
     * Moves the end of a step from (startX, startZ) back to where the path first reaches the
     * required distance (or the start distance, when starting inside).
     */
    fun correctApproach(
        startX: Double,
        startZ: Double,
        endX: Double,
        endZ: Double,
        targetX: Double,
        targetZ: Double,
        requiredDistance: Double,
    ): CombatSpacingPosition {
        val end = CombatSpacingPosition(endX, endZ)
        if (!requiredDistance.isFinite() || requiredDistance <= 0.0) return end
        val offsetX = startX - targetX
        val offsetZ = startZ - targetZ
        // Starting inside, the start distance is the floor, so the owner may not close further but
        // is not pushed out.
        val minimumDistance = min(hypot(offsetX, offsetZ), requiredDistance)
        val moveX = endX - startX
        val moveZ = endZ - startZ
        val a = moveX * moveX + moveZ * moveZ
        if (a <= 1.0e-12) return end
        // tClosest is the fraction of the step nearest the target. When even that point keeps the
        // floor, the step stands.
        val tClosest = (-(offsetX * moveX + offsetZ * moveZ) / a).coerceIn(0.0, 1.0)
        if (hypot(offsetX + moveX * tClosest, offsetZ + moveZ * tClosest) + EPSILON >= minimumDistance) return end
        val b = 2.0 * (offsetX * moveX + offsetZ * moveZ)
        val c = offsetX * offsetX + offsetZ * offsetZ - minimumDistance * minimumDistance
        // The smaller root of |offset + t·move|² = minimumDistance² is the first point where the
        // path reaches the floor.
        val t = ((-b - sqrt((b * b - 4.0 * a * c).coerceAtLeast(0.0))) / (2.0 * a)).coerceIn(0.0, 1.0)
        return CombatSpacingPosition(startX + moveX * t, startZ + moveZ * t)
    }

    /** Pushes a position inside the required distance outward, by at most [maxStep]. */
    fun recoverMinimumDistance(
        x: Double,
        z: Double,
        targetX: Double,
        targetZ: Double,
        requiredDistance: Double,
        maxStep: Double,
    ): CombatSpacingPosition {
        val position = CombatSpacingPosition(x, z)
        if (!requiredDistance.isFinite() || requiredDistance <= 0.0) return position
        val offsetX = x - targetX
        val offsetZ = z - targetZ
        val distance = hypot(offsetX, offsetZ)
        if (distance <= EPSILON || distance >= requiredDistance) return position
        // Example: 1 away with 3 required and maxStep 0.5 moves out to 1.5.
        val push = min(requiredDistance - distance, maxStep)
        return CombatSpacingPosition(x + offsetX / distance * push, z + offsetZ / distance * push)
    }
}
