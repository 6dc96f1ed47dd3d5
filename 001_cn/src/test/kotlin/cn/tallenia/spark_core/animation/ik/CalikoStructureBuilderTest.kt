/*
 * Tests building a Caliko IK chain from an origin model's bone path. A three-bone leg model gives
 * a two-bone chain that solves toward a foot target. A path that is too short, or that names an
 * unknown bone, gives null.
 */
package cn.tallenia.spark_core.animation.ik

import cn.tallenia.spark_core.animation.model.origin.OBone
import cn.tallenia.spark_core.animation.model.origin.OModel
import au.edu.federation.utils.Vec3f
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CalikoStructureBuilderTest {
    /**
     * The shin pivot sits 0.05 off the thigh's vertical line in z, so the leg is not straight in
     * its bind pose.
     */
    private val leg = OModel(
        listOf(
            OBone("thigh", Vec3(0.0, 2.0, 0.0), Vec3.ZERO, null),
            OBone("shin", Vec3(0.0, 1.0, 0.05), Vec3.ZERO, "thigh"),
            OBone("foot", Vec3(0.0, 0.0, 0.0), Vec3.ZERO, "shin"),
        )
    )

    @Test
    fun legChainFromTheBindPoseReachesAFootTarget() {
        val definition = IKChainDefinition.fromParameters("leg", listOf("thigh", "shin", "foot"))
        val chain = CalikoStructureBuilder.buildChainFromPath(null, "leg", definition.bonePathNames, leg, definition.jointConstraints)!!
        // Three names make two bones, thigh and shin. Each runs from its own pivot to the next
        // pivot, so the foot pivot only ends the shin.
        assertEquals(2, chain.numBones)
        assertEquals("thigh", chain.getBone(0).name)
        chain.setMaxIterationAttempts(definition.maxIterationAttempts)
        chain.setSolveDistanceThreshold(0.01f)

        // The target lies about 1.52 from the base at (0, 2, 0). The two bones together are about
        // 2.0 long, so the target is reachable.
        val target = Vec3f(0f, 0.6f, 0.6f)
        val remaining = chain.solveForTarget(target)

        assertTrue(remaining <= 0.02f, "remaining $remaining")
        // Solving rotates the bones but leaves the chain's base on the thigh pivot.
        assertEquals(0f, chain.baseLocation.minus(Vec3f(0f, 2f, 0f)).length(), 1.0e-4f)
        assertEquals(chain.getBone(0).endLocation.z, chain.getBone(1).startLocation.z, 1.0e-6f)
    }

    @Test
    fun chainNeedsTwoKnownBones() {
        assertNull(CalikoStructureBuilder.buildChainFromPath(null, "x", listOf("thigh"), leg))
        assertNull(CalikoStructureBuilder.buildChainFromPath(null, "x", listOf("thigh", "missing"), leg))
    }
}
