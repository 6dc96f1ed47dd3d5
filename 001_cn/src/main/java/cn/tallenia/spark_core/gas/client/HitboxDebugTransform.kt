package cn.tallenia.spark_core.gas.client

import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf

/** The world transform a mirrored hitbox is drawn with: moved to [center], then turned by [rotation]. */
fun hitboxDebugTransform(center: Vec3, rotation: Quaternionf): Matrix4f =
    Matrix4f().translation(center.x.toFloat(), center.y.toFloat(), center.z.toFloat()).rotate(rotation)
