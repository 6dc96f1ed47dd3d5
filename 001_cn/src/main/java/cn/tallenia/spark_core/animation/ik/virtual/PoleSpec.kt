package cn.tallenia.spark_core.animation.ik.virtual

import net.minecraft.world.phys.Vec3

/**
 * 极向量规范：控制双骨约束的平面参考。
 */
data class PoleSpec(
    val mode: PoleMode,
    val point: LandmarkSpec? = null,
    val directionLocal: Vec3? = null,
    val referenceBoneName: String? = null,
    val distance: Float = 1.0f,
    val fallback: PoleFallback = PoleFallback.BIND_POSE_THEN_PREVIOUS,
)
