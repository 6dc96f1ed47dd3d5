/*
 * Tests RootMotionData's weighted blending. accumulateWithBlend adds each branch at a weight, and
 * makeUpToFullWeight fills any weight short of 1 with no motion. Translation is summed with
 * scaling by weight while rotation is blended, and yaw is read back in degrees from YXZ Euler
 * angles.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.math.PI

class RootMotionDataTest {

    private fun yawDeg(q: Quaternionf): Double = Math.toDegrees(q.getEulerAnglesYXZ(Vector3f()).y.toDouble())

    @Test
    fun `weighted branches sum their translation and blend their rotation`() {
        val a = RootMotionData(Vec3(1.0, 0.0, 0.0), Quaternionf())
        val b = RootMotionData(Vec3(0.0, 0.0, 2.0), Quaternionf().rotateY((PI / 2).toFloat()))
        val blended = RootMotionData.IDENTITY
            .accumulateWithBlend(a, 0.5f)
            .accumulateWithBlend(b, 0.5f)
            .makeUpToFullWeight()
        // 0.5·(1, 0, 0) + 0.5·(0, 0, 2) gives (0.5, 0, 1). Blending an identity rotation and a 90
        // degree turn at equal weight gives 45.
        assertEquals(0.5, blended.translation.x, 1e-6)
        assertEquals(1.0, blended.translation.z, 1e-6)
        assertEquals(45.0, yawDeg(blended.rotation), 1e-3)
        assertEquals(1f, blended.weight)
    }

    @Test
    fun `missing weight is made up with no motion`() {
        val turn = RootMotionData(Vec3(0.0, 0.0, 4.0), Quaternionf().rotateY((PI / 2).toFloat()))
        // Half of z 4 is 2. The other half is filled with no rotation, which halves the 90 degree
        // turn to 45.
        val half = RootMotionData.IDENTITY.accumulateWithBlend(turn, 0.5f).makeUpToFullWeight()
        assertEquals(2.0, half.translation.z, 1e-6)
        assertEquals(45.0, yawDeg(half.rotation), 1e-3)
        // Nothing accumulated at all leaves zero motion.
        val none = RootMotionData.IDENTITY.accumulateWithBlend(turn, 0f).makeUpToFullWeight()
        assertEquals(0.0, none.translation.length(), 1e-9)
        assertEquals(0.0, yawDeg(none.rotation), 1e-6)
    }

    @Test
    fun `the same rotation written with opposite sign blends as one rotation`() {
        val q = Quaternionf().rotateY((PI / 3).toFloat())
        // q and −q stand for the same rotation. A plain component sum of the two at equal weight
        // would be zero, yet the blend must still give 60 degrees.
        val negated = Quaternionf(-q.x, -q.y, -q.z, -q.w)
        val blended = RootMotionData.IDENTITY
            .accumulateWithBlend(RootMotionData(Vec3.ZERO, q), 0.5f)
            .accumulateWithBlend(RootMotionData(Vec3.ZERO, negated), 0.5f)
            .makeUpToFullWeight()
        assertEquals(60.0, yawDeg(blended.rotation), 1e-3)
    }
}
