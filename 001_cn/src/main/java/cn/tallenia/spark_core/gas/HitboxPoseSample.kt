package cn.tallenia.spark_core.gas

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/** Pose of a hitbox: center, half extents and rotation. */
data class HitboxPoseSample(
    val center: Vec3,
    val half: Vec3,
    val rotation: Quaternionf,
)
