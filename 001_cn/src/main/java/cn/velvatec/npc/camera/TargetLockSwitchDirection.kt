package cn.velvatec.npc.camera

/** Side to which a target lock switches to the next target: Tab picks RIGHT, Shift+Tab LEFT. */
enum class TargetLockSwitchDirection {
    /**
     * LEFT keeps candidates with a negative cross product, RIGHT those with a positive one.
     */
    LEFT,
    RIGHT
}

/** Ticks that must pass between two target switches of a player. */
const val TARGET_LOCK_SWITCH_COOLDOWN_TICKS: Long = 4

/** A switch is accepted when the player never switched or the cooldown has passed since the last switch. */
fun canAcceptTargetSwitch(lastSwitchTick: Long?, currentTick: Long): Boolean =
    lastSwitchTick == null || currentTick - lastSwitchTick >= TARGET_LOCK_SWITCH_COOLDOWN_TICKS

/** A possible next target: its entity id and horizontal vector from the player. */
data class TargetLockDirectionCandidate(
    val id: Int,
    val vectorX: Double,
    val vectorZ: Double,
    val distanceSq: Double
)

/**
 * Picks the candidate on the asked side of the current target's direction (seen from the player, x east and
 * z south, so right of (x, z) is (-z, x)) with the smallest angle to it, the nearer one on a tie; null when no
 * candidate lies on that side.
 */
fun selectDirectionalTargetId(
    currentVectorX: Double,
    currentVectorZ: Double,
    candidates: List<TargetLockDirectionCandidate>,
    direction: TargetLockSwitchDirection
): Int? = candidates
    .map { candidate ->
        val cross = currentVectorX * candidate.vectorZ - currentVectorZ * candidate.vectorX
        val dot = currentVectorX * candidate.vectorX + currentVectorZ * candidate.vectorZ
        // The angle from atan2(|cross|, dot) lies in [0, π], so candidates ahead of the current
        // target rank before those behind it. With current (1, 0), (0, 1) gives π/2 and (-1, 0.1)
        // about 3.04. A cross of exactly 0, straight ahead or behind, is on neither side and is
        // never picked.
        Triple(candidate, cross, kotlin.math.atan2(kotlin.math.abs(cross), dot))
    }
    .filter { (_, cross, _) -> if (direction == TargetLockSwitchDirection.RIGHT) cross > 0.0 else cross < 0.0 }
    .minWithOrNull(compareBy<Triple<TargetLockDirectionCandidate, Double, Double>> { it.third }.thenBy { it.first.distanceSq })
    ?.first?.id
