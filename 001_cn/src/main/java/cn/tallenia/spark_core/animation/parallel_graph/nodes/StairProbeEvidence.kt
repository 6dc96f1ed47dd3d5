/*
 * Records what a stair probe found and decides whether that evidence is good enough to use.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3

data class StairProbeEvidence(
    val stairsDetected: Boolean = false,
    val targetGround: Vec3? = null,
    val edgeWorld: Vec3? = null,
    val edgeDistance: Double = Double.NaN,
    val heightDelta: Double = Double.NaN,
) {
    /**
     * With the default infinite minStepDrop, only rises count; for example, minStepRise 0.5
     * accepts heightDelta 0.49995 but not 0.4.
     */
    fun isUsable(minStepRise: Double, minStepDrop: Double = Double.POSITIVE_INFINITY): Boolean {
        // Small tolerance so heights exactly at the step limits still count
        val usableHeight = heightDelta >= minStepRise - 1.0E-4 ||
            kotlin.math.abs(minStepDrop).isFinite() && heightDelta <= -minStepDrop + 1.0E-4
        // NaN defaults fail the finiteness checks, so unset distance or height rejects the
        // evidence.
        return stairsDetected &&
            targetGround != null &&
            kotlin.math.abs(edgeDistance).isFinite() &&
            kotlin.math.abs(heightDelta).isFinite() &&
            usableHeight
    }
}
