package cn.velvatec.npc.ai.navigation.following

import net.minecraft.world.phys.Vec3

/**
 * One tick's path movement request to the locomotion driver.
 */
data class NpcLocomotionRequest(
    val target: Vec3,
    val desiredVelocity: Vec3,
    val desiredYawDeg: Float?,
    val gait: NpcLocomotionGait,
    val speedMultiplier: Double,
    val rootMotionPlanar: Boolean,
)
