package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3

/**
 * The stair target chosen for one frame, where it came from, and the latch to carry into the next
 * frame.
 */
data class StairTargetSelection(
    val stairsDetected: Boolean,
    val targetGround: Vec3?,
    val edgeWorld: Vec3?,
    val edgeDistance: Double,
    val heightDelta: Double,
    val source: StairTargetSource,
    val heldTargetActive: Boolean,
    val nextLatch: StairTargetLatch,
)
