package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3

/**
 * A stair target kept for a few ticks after the probes lose it. The default latch holds nothing.
 */
data class StairTargetLatch(
    val targetGround: Vec3? = null,
    val edgeWorld: Vec3? = null,
    val edgeDistance: Double = Double.NaN,
    val heightDelta: Double = Double.NaN,
    val holdTicksRemaining: Int = 0,
) {
    /**
     * The latch stands in for the probes while it holds a target with ticks left, on the ground and
     * not jumping, or in the air when airborne continuation is allowed.
     */
    fun isActive(onGround: Boolean, jumping: Boolean, allowAirborneContinuation: Boolean): Boolean =
        targetGround != null &&
            holdTicksRemaining > 0 &&
            ((onGround && !jumping) || allowAirborneContinuation)
}
