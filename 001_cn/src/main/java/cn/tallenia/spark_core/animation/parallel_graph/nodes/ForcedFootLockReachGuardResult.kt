/*
 * Holds the result of limiting a forced foot lock's target by distance: target, requested and root
 * components, both distances, slack, and a clamped flag.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3

internal data class ForcedFootLockReachGuardResult(
    val targetComponent: Vec3,
    val requestedComponent: Vec3,
    val rootComponent: Vec3?,
    val requestedDistance: Double,
    val maxDistance: Double,
    val reachSlack: Double = 0.0,
    val clamped: Boolean
)
