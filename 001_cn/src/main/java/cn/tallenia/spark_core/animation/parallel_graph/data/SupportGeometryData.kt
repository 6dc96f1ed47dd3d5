package cn.tallenia.spark_core.animation.parallel_graph.data

import net.minecraft.world.phys.Vec3

/**
 * 支持域几何快照数据载体。
 */
data class SupportGeometryData(
    val contacts: List<SupportContactData> = emptyList(),
    val stabilityState: String = "unknown",
    val stabilityReason: String = "",
    val contactPolygon: List<Vec3> = emptyList(),
    val bodyCenterOfMassWorld: Vec3? = null,
    val verticalOwner: String = "pelvis",
    val metadata: Map<String, Any> = emptyMap()
)
