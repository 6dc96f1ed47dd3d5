package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * 扩展函数（toDto 转换使用）
 */
private fun Vec3.toDto() = Vec3Dto(x, y, z)
/**
 * Keeps JOML component order x, y, z, w in the DTO.
 */
private fun Quaternionf.toDto() = QuaternionDto(x, y, z, w)
