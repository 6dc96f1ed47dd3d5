/*
 * Turns Minecraft Vec3 vectors and JOML quaternions into DTOs by passing their components straight
 * through.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * 扩展函数（toDto 转换使用）
 */
internal fun toDto(v: Vec3) = Vec3Dto(v.x, v.y, v.z)
/**
 * The scalar part w goes last, after x, y, z.
 */
internal fun toDto(q: Quaternionf) = QuaternionDto(q.x, q.y, q.z, q.w)
