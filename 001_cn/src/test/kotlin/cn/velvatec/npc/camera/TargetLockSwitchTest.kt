/*
 * Checks three rules of target-lock switching, each called with plain values and no game running.
 * The rules are which side a Tab press asks for, which candidate on that side lies nearest in
 * angle, and whether enough ticks have passed since the last switch.
 */
package cn.velvatec.npc.camera

import cn.velvatec.npc.client.camera.targetLockTabDirection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TargetLockSwitchTest {
    // Player at the origin looking at the current target due south (+z); east is +x, so the player's right is -x.
    private val candidates = listOf(
        TargetLockDirectionCandidate(id = 1, vectorX = -4.0, vectorZ = 4.0, distanceSq = 32.0),  // right, 45 deg
        TargetLockDirectionCandidate(id = 2, vectorX = -6.0, vectorZ = 1.0, distanceSq = 37.0),  // right, ~80 deg
        TargetLockDirectionCandidate(id = 3, vectorX = 3.0, vectorZ = 3.0, distanceSq = 18.0),   // left, 45 deg
    )

    @Test
    fun `tab picks right, shift tab left, other keys nothing`() {
        assertEquals(TargetLockSwitchDirection.RIGHT, targetLockTabDirection(258, 1, 0))
        // Only the last argument differs from the line above, and a 1 there turns RIGHT into LEFT,
        // the shift-tab case.
        assertEquals(TargetLockSwitchDirection.LEFT, targetLockTabDirection(258, 1, 1))
        // A 0 in the middle argument gives no direction even for the same key, and another key
        // code gives none either.
        assertNull(targetLockTabDirection(258, 0, 0))
        assertNull(targetLockTabDirection(65, 1, 0))
    }

    @Test
    fun `switch picks the closest angle on the asked side`() {
        // Candidate 3 is the nearest by squared distance, yet it lies on the left, so a RIGHT
        // request passes it over.
        assertEquals(1, selectDirectionalTargetId(0.0, 5.0, candidates, TargetLockSwitchDirection.RIGHT))
        assertEquals(3, selectDirectionalTargetId(0.0, 5.0, candidates, TargetLockSwitchDirection.LEFT))
        // Without candidate 3 nothing lies on the left, and the result is null rather than a pick
        // from the right.
        assertNull(selectDirectionalTargetId(0.0, 5.0, candidates.take(2), TargetLockSwitchDirection.LEFT))
    }

    @Test
    fun `switch cooldown`() {
        assertTrue(canAcceptTargetSwitch(null, 100))
        // The boundary is inclusive: one tick short of the cooldown is refused, while exactly the
        // cooldown is accepted.
        assertFalse(canAcceptTargetSwitch(100, 100 + TARGET_LOCK_SWITCH_COOLDOWN_TICKS - 1))
        assertTrue(canAcceptTargetSwitch(100, 100 + TARGET_LOCK_SWITCH_COOLDOWN_TICKS))
    }
}
