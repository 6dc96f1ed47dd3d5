package cn.tallenia.spark_core.animation.anim.play.root

import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

/**
 * Root Motion 计算所需的上下文快照。
 */
data class RootMotionContext(
    val entity: Entity,
    val currentPosWorld: Vec3,
    val currentVelocity: Vec3,
    val bodyYawRad: Double,
    val isInAir: Boolean,
    val deltaTime: Double
)
