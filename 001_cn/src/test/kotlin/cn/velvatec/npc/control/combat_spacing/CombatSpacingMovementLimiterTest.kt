package cn.velvatec.npc.control.combat_spacing

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CombatSpacingMovementLimiterTest {
    @Test
    fun approachStopsAtTheRequiredDistanceButSidewaysAndAwayPass() {
        // Owner 3 blocks from the target, required 2: a 2-block step toward it is cut to 1.
        val limited = CombatSpacingMovementLimiter.limitApproach(3.0, 0.0, 0.0, 0.0, 2.0, -2.0, 0.0)
        assertEquals(-1.0, limited.x, 1.0e-9)
        assertEquals(0.0, limited.z, 1.0e-9)
        // Sideways keeps its full length; with no spacing nothing changes.
        assertEquals(HorizontalMovement(0.0, 0.5), CombatSpacingMovementLimiter.limitApproach(3.0, 0.0, 0.0, 0.0, 2.0, 0.0, 0.5))
        assertEquals(HorizontalMovement(-2.0, 0.0), CombatSpacingMovementLimiter.limitApproach(3.0, 0.0, 0.0, 0.0, null, -2.0, 0.0))
    }

    @Test
    fun stepIntoTheCircleEndsOnItsEdgeAndRecoveryPushesOutByAtMostTheStep() {
        // Moving from 3 blocks onto the target itself is cut short at the 2-block circle's edge,
        // at x = 2.
        val corrected = CombatSpacingMovementLimiter.correctApproach(3.0, 0.0, 0.0, 0.0, 0.0, 0.0, 2.0)
        assertEquals(2.0, corrected.x, 1.0e-9)
        // At 1.5 the owner is 0.5 inside the circle, but recovery moves it by at most the 0.1
        // step: 1.5 + 0.1 = 1.6.
        val recovered = CombatSpacingMovementLimiter.recoverMinimumDistance(1.5, 0.0, 0.0, 0.0, 2.0, 0.1)
        assertEquals(1.6, recovered.x, 1.0e-9)
        // Evaluation: the two attack distances add up.
        assertEquals(CombatSpacingState.BLOCKED, CombatSpacingResolver.evaluate(2.0, CombatSpacingResolver.resolveRequiredDistance(1.5, 1.0)).state)
    }
}
