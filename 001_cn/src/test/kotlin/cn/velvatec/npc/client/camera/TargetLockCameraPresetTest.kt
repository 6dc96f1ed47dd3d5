package cn.velvatec.npc.client.camera

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.math.exp

/** The framing and smoothing rules the lock camera turns and zooms by. */
class TargetLockCameraPresetTest {
    private val preset = TargetLockCameraPreset.DEFAULT

    @Test
    fun `the camera distance and shoulder offset ease from near to far between 3 and 14 blocks`() {
        // 1 block is below the near end (3) and 30 above the far end (14), so both clamp.
        assertEquals(preset.shoulderOffsetZ, targetLockCameraDistance(1.0))
        assertEquals(preset.farShoulderOffsetZ, targetLockCameraDistance(30.0))
        // Halfway (8.5 blocks) the smoothstep is at one half.
        assertEquals((preset.shoulderOffsetZ + preset.farShoulderOffsetZ) / 2, targetLockCameraDistance(8.5), 1.0e-9)
        assertEquals((preset.shoulderOffsetX + preset.farShoulderOffsetX) / 2, targetLockShoulderOffsetX(8.5), 1.0e-9)
    }

    @Test
    fun `smoothing holds still without time and caps a long frame`() {
        // With no time passed the distance stays at 2. A 1 s frame is capped at 0.25 s, giving 2 +
        // 4 × (1 − e^−1.25) ≈ 4.85 rather than nearly 6.
        assertEquals(2.0, approachTargetLockCameraDistance(2.0, 6.0, 0.0, 0.2))
        // A one second hitch moves only as far as a quarter second would.
        assertEquals(2.0 + 4.0 * (1 - exp(-0.25 / 0.2)), approachTargetLockCameraDistance(2.0, 6.0, 1.0, 0.2), 1.0e-9)
        val angles = approachTargetLockCameraAngles(170f to 0f, -170f to 10f, 1.0, 0.06)
        // The yaw goes the short way over the seam (+20 degrees), capped at a tenth of a second.
        val alpha = (1 - exp(-0.1 / 0.06)).toFloat()
        assertEquals(170f + 20f * alpha, angles.first, 1.0e-3f)
        assertEquals(10f * alpha, angles.second, 1.0e-3f)
    }

    @Test
    fun `a yaw wound up over several turns still takes the short way`() {
        // 730 degrees faces as 10 does, so the target at 20 is 10 degrees on, not 350 back.
        val alpha = (1 - exp(-0.1 / 0.06)).toFloat()
        // About 738.1; the result stays in the wound-up range.
        assertEquals(730f + 10f * alpha, approachTargetLockCameraAngles(730f to 0f, 20f to 0f, 1.0, 0.06).first, 1.0e-3f)
        // At 0.05 s the sideways limit is 9 degrees, so 730 goes to 739.
        assertEquals(739f, limitTargetLockCameraAngleStep(730f to 0f, 20f to 0f, 0.05).first, 1.0e-3f)
    }

    @Test
    fun `one frame turns at most 180 degrees a second sideways and 120 up or down`() {
        val step = limitTargetLockCameraAngleStep(170f to 0f, -170f to 40f, 0.05)
        // 180 degrees a second over 0.05 s is 9, so 170 + 9 = 179; up or down, 120 × 0.05 = 6.
        assertEquals(179f, step.first, 1.0e-3f)
        assertEquals(6f, step.second, 1.0e-3f)
        // With no time passed, the angles don't move.
        assertEquals(170f to 0f, limitTargetLockCameraAngleStep(170f to 0f, -170f to 40f, 0.0))
        assertEquals(0.5f, interpolateShoulderPresetProgress(0f, 1f, 0.5f))
        // Progress beyond the end is clamped to 1.
        assertEquals(1f, interpolateShoulderPresetProgress(0f, 1f, 3f))
    }
}
