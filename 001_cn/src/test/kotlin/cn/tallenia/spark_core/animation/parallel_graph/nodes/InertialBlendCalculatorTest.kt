/*
 * Checks InertialBlendCalculator on single-bone poses and on root motion. applyPose takes the
 * interrupted pose, an optional earlier pose for its velocity, the new pose and a blend fraction.
 * The tests sample the blend at fractions 0, 0.25, 0.5 and 1.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InertialBlendCalculatorTest {
    /**
     * One bone "arm", offset only along x; armX reads that offset back and throws if the bone is
     * absent.
     */
    private fun pose(x: Double) = PoseData(boneTransforms = mapOf("arm" to KeyAnimData(position = Vec3(x, 0.0, 0.0))))
    private fun PoseData.armX() = boneTransforms.getValue("arm").position.x

    @Test
    fun `the old pose's offset decays smoothly to the new pose`() {
        val old = pose(1.0)
        val current = pose(0.0)
        // With no earlier pose there is no velocity: at 0 the old offset of 1 is kept whole, and
        // at 1 it is gone.
        assertEquals(1.0, InertialBlendCalculator.applyPose(old, null, current, 0f, 0.2f).armX(), 1e-9)
        // The quintic decay is symmetric: half the offset remains halfway through.
        assertEquals(0.5, InertialBlendCalculator.applyPose(old, null, current, 0.5f, 0.2f).armX(), 1e-6)
        assertEquals(0.0, InertialBlendCalculator.applyPose(old, null, current, 1f, 0.2f).armX(), 1e-9)
    }

    @Test
    fun `the old pose's velocity carries on only while it moves toward the new pose`() {
        val current = pose(0.0)
        val alpha = 0.25f
        // An earlier pose equal to the old one means zero velocity; this is the baseline the other
        // two cases are measured against.
        val still = InertialBlendCalculator.applyPose(pose(1.0), pose(1.0), current, alpha, 0.2f).armX()
        // Moving toward the target (from 1.1 to 1.0) bends the curve by the velocity term...
        val approaching = InertialBlendCalculator.applyPose(pose(1.0), pose(1.1), current, alpha, 0.2f).armX()
        assertEquals(true, approaching < still)
        // ...moving away (0.9 to 1.0) would overshoot, so only the offset decays.
        val receding = InertialBlendCalculator.applyPose(pose(1.0), pose(0.9), current, alpha, 0.2f).armX()
        assertEquals(still, receding, 1e-9)
    }

    @Test
    fun `root motion hands over from the interrupted clip on the same curve`() {
        // Old root motion moves along z, new along x, both with identity rotation.
        val old = RootMotionData(Vec3(0.0, 0.0, 1.0), Quaternionf())
        val current = RootMotionData(Vec3(1.0, 0.0, 0.0), Quaternionf())
        assertEquals(1.0, InertialBlendCalculator.applyRootMotion(current, old, 0f).translation.z, 1e-6)
        val half = InertialBlendCalculator.applyRootMotion(current, old, 0.5f).translation
        assertEquals(0.5, half.x, 1e-6)
        assertEquals(0.5, half.z, 1e-6)
        // At 1 the result equals the new root motion as a whole value.
        assertEquals(current, InertialBlendCalculator.applyRootMotion(current, old, 1f))
    }
}
