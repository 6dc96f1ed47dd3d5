package cn.tallenia.spark_core.animation.parallel_graph.data

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * 变换数据（位置/旋转/缩放）。
 */
data class TransformData(
    val position: Vec3 = Vec3.ZERO,
    val rotation: Quaternionf = Quaternionf(),
    val scale: Vec3 = Vec3(1.0, 1.0, 1.0),
    val space: String = "component"
)
