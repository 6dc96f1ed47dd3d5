/*
 * Covers the solver side of IK on plain Caliko chains. It tests the CCD solver on reachable and
 * unreachable targets, the turning of a parsed constraint file into a chain definition, and pole
 * target placement. Each test builds its own chain through straightChain, so no state is shared
 * between tests. The pole tests check that the knee moves while the foot and the joints between
 * bones stay where they were.
 */
package cn.tallenia.spark_core.animation.ik

import au.edu.federation.caliko.FabrikBone3D
import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.tallenia.spark_core.animation.ik.origin.OIKConstraint
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IkChainTest {

    /**
     * Bone i runs from pivots[i] to pivots[i + 1], so n pivots give n − 1 bones joined end to
     * start.
     */
    private fun straightChain(vararg pivots: Vec3f): FabrikChain3D {
        val chain = FabrikChain3D("leg")
        for (i in 0 until pivots.size - 1) chain.addBone(FabrikBone3D(pivots[i], pivots[i + 1]))
        return chain
    }

    private fun distance(a: Vec3f, b: Vec3f) = a.minus(b).length()

    @Test
    fun ccdSolverBringsTheEffectorOntoAReachableTarget() {
        // Three unit bones reach 3. The target lies about 2.12 from the base, so it can be
        // reached.
        val chain = straightChain(Vec3f(0f, 0f, 0f), Vec3f(0f, 1f, 0f), Vec3f(0f, 2f, 0f), Vec3f(0f, 3f, 0f))
        val target = Vec3f(1.5f, 1.5f, 0f)

        val remaining = CcdIkSolver.solve(chain, target, maxIterations = 50, solveDistanceThreshold = 0.01f)

        assertTrue(remaining <= 0.01f, "remaining distance $remaining")
        assertTrue(distance(chain.effectorLocation, target) <= 0.01f)
        // Rotations only: every bone keeps its length and the base stays put.
        for (i in 0 until chain.numBones) {
            val bone = chain.getBone(i)
            assertEquals(1f, distance(bone.startLocation, bone.endLocation), 1.0e-3f)
        }
        assertEquals(0f, chain.baseLocation.length(), 1.0e-6f)
    }

    @Test
    fun unreachableTargetLeavesTheChainStretchedTowardIt() {
        val chain = straightChain(Vec3f(0f, 0f, 0f), Vec3f(0f, 1f, 0f), Vec3f(0f, 2f, 0f))
        val remaining = CcdIkSolver.solve(chain, Vec3f(5f, 0f, 0f), maxIterations = 50, solveDistanceThreshold = 0.01f)
        // Two unit bones reach at most 2 along x, so the remaining distance is 5 − 2 = 3.
        assertEquals(3f, remaining, 0.05f)
        assertEquals(2f, chain.effectorLocation.x, 0.05f)
    }

    @Test
    fun constraintFileBecomesAChainDefinitionWithItsKneeHinge() {
        val json = JsonParser.parseString(
            """{"name":"leg_left","pole_target_bone":"knee_pole","pole_angle":1.5708,"iterations":12,"influence":0.5,
               "use_stretch":true,"bones":[{"name":"thigh"},{"name":"shin","hinge_axis":[1,0,0],"cw_limit":5,"acw_limit":135},
               {"name":"foot","cone_angle":30}]}"""
        )
        val constraint = OIKConstraint.CODEC.parse(JsonOps.INSTANCE, json).result().orElseThrow()
        assertEquals("foot", constraint.getConstraintTargetBone())

        val definition = IKChainDefinition.fromOIKConstraint("leg_left", constraint, listOf("thigh", "shin", "foot"))

        assertEquals("knee_pole", definition.poleTargetBone)
        // pole_angle is given in radians in the file, and 1.5708 becomes 90 degrees.
        assertEquals(90f, definition.poleAngleDeg!!, 0.01f)
        assertEquals(12, definition.maxIterationAttempts)
        assertEquals(0.5f, definition.influence)
        assertTrue(definition.allowStretching)
        val knee = definition.jointConstraints["shin"] as JointConstraint.Hinge
        assertEquals(1f, knee.rotationAxis.x)
        assertEquals(135f, knee.acwLimitDegs)
        assertEquals(JointConstraint.BallSocket(30f), definition.jointConstraints["foot"])
        // The thigh has no hinge or cone fields in the file, so it gets no constraint entry at
        // all.
        assertTrue("thigh" !in definition.jointConstraints)
    }

    @Test
    fun poleTargetTurnsTheKneeTowardThePole() {
        // A bent two-bone leg whose knee points to -Z; the pole sits in front (+Z).
        val chain = straightChain(Vec3f(0f, 2f, 0f), Vec3f(0f, 1f, -0.5f), Vec3f(0f, 0.2f, 0f))
        val effectorBefore = Vec3f(chain.effectorLocation)

        // A pole angle of 0 places the knee straight toward the pole.
        PoleTargetHelper.applyPoleTarget(chain, Vec3f(0f, 1f, 3f), 0f)

        assertTrue(chain.getBone(0).endLocation.z > 0f, "knee moved to the pole side")
        assertTrue(distance(chain.effectorLocation, effectorBefore) < 1.0e-3f, "the foot stays where it was")
        assertEquals(chain.getBone(0).endLocation.z, chain.getBone(1).startLocation.z, 1.0e-6f)
    }

    @Test
    fun aPoleAngleOverNinetyDegreesKeepsTheKneeStillFromFrameToFrame() {
        val chain = straightChain(Vec3f(0f, 2f, 0f), Vec3f(0f, 1f, -0.5f), Vec3f(0f, 0.2f, 0f))
        PoleTargetHelper.applyPoleTarget(chain, Vec3f(0f, 1f, 3f), 120f)
        val knee = Vec3f(chain.getBone(0).endLocation)
        PoleTargetHelper.applyPoleTarget(chain, Vec3f(0f, 1f, 3f), 120f)
        assertTrue(distance(chain.getBone(0).endLocation, knee) < 1.0e-4f, "the knee stays where the steady pole put it")
    }

    @Test
    fun poleTargetOnALongerChainKeepsItsJointsJoined() {
        // Three bones whose middle joints both sit at z −0.3. After the pole moves them, each
        // bone's end must still meet the next bone's start.
        val chain = straightChain(Vec3f(0f, 3f, 0f), Vec3f(0f, 2f, -0.3f), Vec3f(0f, 1f, -0.3f), Vec3f(0f, 0f, 0f))
        PoleTargetHelper.applyPoleTarget(chain, Vec3f(0f, 1.5f, 3f), 0f)
        for (i in 1 until chain.numBones) {
            assertTrue(distance(chain.getBone(i - 1).endLocation, chain.getBone(i).startLocation) < 1.0e-6f, "joint $i")
        }
    }
}
