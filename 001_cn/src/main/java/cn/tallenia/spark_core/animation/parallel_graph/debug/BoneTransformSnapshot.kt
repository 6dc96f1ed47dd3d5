package cn.tallenia.spark_core.animation.parallel_graph.debug

import net.minecraft.world.phys.Vec3

/**
 * 骨骼变换快照（简化版）
 */
data class BoneTransformSnapshot(
    val position: Vec3,
    val rotation: Vec3,
    val scale: Vec3
)
