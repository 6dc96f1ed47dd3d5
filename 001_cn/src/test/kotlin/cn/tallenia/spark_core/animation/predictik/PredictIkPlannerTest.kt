/*
 * Tests foot-placement planning. It covers choosing a support segment ahead of a swinging foot,
 * the disabled mode, the support-polygon lift check, and path length and progress measures. A
 * planner runtime receives its supports through refreshPredictIkSupportSnapshot before
 * PredictIkPlanner wraps it. A single step call then plans one leg, with the other legs passed
 * alongside.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PredictIkPlannerTest {
    /**
     * Forward is +x, and stair places each segment's centre on the x axis at the middle of its s
     * range. Distance along s therefore matches world x here.
     */
    private val forward = Vec3(1.0, 0.0, 0.0)

    /**
     * stair("step1", 0.4, 0.7, 0.5) spans s 0.4..0.7 at height 0.5, with its point at (0.55, 0.5,
     * 0).
     */
    private fun stair(id: String, startS: Double, endS: Double, y: Double) =
        SupportSegment(id, startS, endS, y, Vec3((startS + endS) / 2.0, y, 0.0))

    /**
     * The support snapshot has to be loaded into the runtime before the planner can choose among
     * these segments.
     */
    private fun plannerWith(vararg supports: SupportSegment): PredictIkPlannerRuntime {
        val planner = PredictIkPlannerRuntime()
        refreshPredictIkSupportSnapshot(planner, supports.toList(), Vec3.ZERO, 0L, 0.5)
        return planner
    }

    @Test
    fun swingingFootIsPlannedOntoTheNextStepAhead() {
        // A preferred distance of 0.55 lies inside step1 (0.4..0.7). So step1 is expected: start
        // 0.4, target height 0.5, and target x within the step.
        val planner = plannerWith(stair("step1", 0.4, 0.7, 0.5), stair("step2", 0.7, 1.0, 1.0))
        val left = LegRuntime(LegSide.LEFT)
        val right = LegRuntime(LegSide.RIGHT)

        val result = PredictIkPlanner(planner).step(
            PredictIkPlannerFrameInput(
                runtime = left,
                startGround = Vec3.ZERO,
                currentFootWorld = Vec3.ZERO,
                forwardDirWorld = forward,
                preferredForwardDistance = 0.55,
                wantsSwing = true,
                otherRuntimes = listOf(right),
            )
        )

        // Results are keyed per effector, and the left leg's entry is EffectorId("left").
        val planned = result.resultsByEffector.getValue(EffectorId("left"))
        assertTrue(planned.canLift)
        assertEquals(0.4, planned.support?.startS)
        val target = planned.targetGround ?: error("no target planned")
        assertEquals(0.5, target.y, 1.0e-9)
        assertTrue(target.x in 0.4..0.7, "target x ${target.x} lies on the chosen step")
    }

    @Test
    fun disabledPlannerLiftsNothing() {
        val planner = plannerWith(stair("step1", 0.4, 0.7, 0.5))
        // Every input not named keeps its default. Even with wantsSwing set, DISABLED must plan no
        // lift and no support.
        val result = PredictIkPlanner(planner).step(
            PredictIkPlannerFrameInput(
                runtime = LegRuntime(LegSide.LEFT),
                forwardDirWorld = forward,
                wantsSwing = true,
                mode = PredictIkPlannerMode.DISABLED,
            )
        )
        assertFalse(result.canLift)
        assertNull(result.support)
    }

    @Test
    fun supportPolygonBlocksALiftThatWouldTipTheBody() {
        val evaluator = SupportPolygonStabilityEvaluator()
        // Four contacts sit at the corners of a square of side 2 centred on the origin.
        val contacts = listOf(
            PredictIkSupportContact(EffectorId("fl"), Vec3(1.0, 0.0, 1.0)),
            PredictIkSupportContact(EffectorId("fr"), Vec3(1.0, 0.0, -1.0)),
            PredictIkSupportContact(EffectorId("hl"), Vec3(-1.0, 0.0, 1.0)),
            PredictIkSupportContact(EffectorId("hr"), Vec3(-1.0, 0.0, -1.0)),
        )
        // Lifting a front foot leaves the triangle fr/hl/hr; a centre of mass near fl is outside it.
        val tipping = evaluator.evaluate(contacts, EffectorId("fl"), Vec3(0.8, 0.0, 0.8))
        assertEquals(PredictIkStabilityState.UNSTABLE, tipping.state)
        assertFalse(tipping.canLift)
        // The remaining triangle's edge from fr to hl is the line x + z = 0. (-0.2, -0.2) gives
        // -0.4, the same side as hr, so the point is inside. (0.8, 0.8) gives 1.6, so it is
        // outside.
        val centred = evaluator.evaluate(contacts, EffectorId("fl"), Vec3(-0.2, 0.0, -0.2))
        assertEquals(PredictIkStabilityState.STABLE, centred.state)
        assertTrue(centred.canLift)
    }

    @Test
    fun pathProgressFollowsTheProjectedPoint() {
        // The path runs 1 along x, then rises 1 in y.
        val path = listOf(
            FootPathPoint(0f, Vec3(0.0, 0.0, 0.0)),
            FootPathPoint(0.5f, Vec3(1.0, 0.0, 0.0)),
            FootPathPoint(1f, Vec3(1.0, 1.0, 0.0)),
        )
        // The full length is 1 + 1 = 2. The planar length counts only x/z movement, so the
        // vertical leg adds 0 and it is 1.
        assertEquals(2.0, PredictIkSampleReplica.measurePathLength(path), 1.0e-9)
        assertEquals(1.0, PredictIkSampleReplica.measurePlanarPathLength(path), 1.0e-9)
        // (0.5, 0.2, 0) projects to (0.5, 0, 0), which is 0.5 of length 2 along the path, giving
        // progress 0.25.
        assertEquals(0.25f, PredictIkSampleReplica.projectProgress(path, Vec3(0.5, 0.2, 0.0)), 1.0e-6f)
        // In the plane the point lies beyond x = 1, where the whole planar length is covered, so
        // progress is 1.
        assertEquals(1f, PredictIkSampleReplica.projectPlanarProgress(path, Vec3(2.0, 0.0, 0.0)), 1.0e-6f)
    }
}
