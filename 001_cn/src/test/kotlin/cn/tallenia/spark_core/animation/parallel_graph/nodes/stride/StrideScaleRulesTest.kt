package cn.tallenia.spark_core.animation.parallel_graph.nodes.stride

import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.math.sqrt

class StrideScaleRulesTest {
    /**
     * Offsets are taken along this down axis, so every drop shows up as a negative y.
     */
    private val down = Vec3(0.0, -1.0, 0.0)

    @Test
    fun `pelvis drops until every leg reaches its warped foot`() {
        val solver = PelvisIKFootSolver()
        // Leg length 1 and a foot 1.2 to the side: no drop brings it within reach, so the pelvis
        // drops to the foot's height, the closest it can get.
        val far = solver.calculateOffset(Vec3.ZERO, listOf(1f), listOf(Vec3(1.2, -0.6, 0.0)), down, 0f)
        assertEquals(-0.6, far.y, 1e-6)
        // A foot 0.6 forward and 1.0 below: drop d solves 0.36 + (1 - d)^2 = 1, so d = 1 - 0.8 = 0.2.
        val near = solver.calculateOffset(Vec3.ZERO, listOf(1f), listOf(Vec3(0.6, -1.0, 0.0)), down, 0f)
        assertEquals(-(1.0 - sqrt(1.0 - 0.36)), near.y, 1e-6)
        // A foot already within reach needs no drop; the worst leg decides for several legs.
        val both = solver.calculateOffset(
            Vec3.ZERO, listOf(1f, 1f), listOf(Vec3(0.0, -0.9, 0.0), Vec3(0.6, -1.0, 0.0)), down, 0f
        )
        // The first foot, 0.9 straight below, is already within reach, so the second foot's 0.2
        // decides.
        assertEquals(-0.2, both.y, 1e-6)
    }

    @Test
    fun `pull-down is smoothed over time and kept while no legs are given`() {
        val solver = PelvisIKFootSolver(pullDownInterpSpeed = 5f)
        val target = Vec3(0.6, -1.0, 0.0)
        // 5 per second for 0.1 s moves halfway from 0 to 0.2.
        assertEquals(-0.1, solver.calculateOffset(Vec3.ZERO, listOf(1f), listOf(target), down, 0.1f).y, 1e-6)
        // With no legs and dt 0, the pull-down held from the previous call is returned unchanged.
        assertEquals(-0.1, solver.calculateOffset(Vec3.ZERO, emptyList(), emptyList(), down, 0f).y, 1e-6)
        // reset drops the held pull-down back to zero.
        solver.reset()
        assertEquals(0.0, solver.currentPullDown.toDouble(), 1e-9)
    }

    @Test
    fun `stride scale is clamped first and then eased toward the target`() {
        val state = StrideScaleModifierState()
        val modifier = StrideScaleModifier(
            clampEnabled = true, clampMin = 0.5f, clampMax = 1.5f,
            interpEnabled = true, interpSpeedIncreasing = 5f, interpSpeedDecreasing = 10f,
        )
        // Target 3 clamps to 1.5; from 1.0 at 5/s over 0.1 s the value moves halfway.
        assertEquals(1.25f, state.apply(modifier, 3f, 0.1f), 1e-6f)
        // Falling uses the decreasing speed: 10/s over 0.1 s reaches the clamped 0.5 at once.
        assertEquals(0.5f, state.apply(modifier, 0f, 0.1f), 1e-6f)
        // The default passes the target straight through.
        assertEquals(2.7f, StrideScaleModifierState().apply(StrideScaleModifier.DEFAULT, 2.7f, 0.1f), 1e-6f)
    }
}
