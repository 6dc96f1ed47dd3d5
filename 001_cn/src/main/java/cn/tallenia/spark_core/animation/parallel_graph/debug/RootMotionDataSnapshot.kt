package cn.tallenia.spark_core.animation.parallel_graph.debug

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * 根运动数据快照
 */
data class RootMotionDataSnapshot(
    val translation: Vec3,
    val rotation: Quaternionf
)
