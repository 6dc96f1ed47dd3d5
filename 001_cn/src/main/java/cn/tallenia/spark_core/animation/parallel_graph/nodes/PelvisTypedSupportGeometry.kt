/*
 * Immutable snapshot of support: grounded effector ids, contact point and normal per effector,
 * stability state with reason, and whether a pelvis vertical offset is allowed.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3

data class PelvisTypedSupportGeometry(
    val groundedEffectorIds: Set<String>,
    val contactByEffectorId: Map<String, Vec3>,
    val normalByEffectorId: Map<String, Vec3>,
    val stabilityState: String,
    val stabilityReason: String,
    val allowsPelvisVerticalOffset: Boolean
)
