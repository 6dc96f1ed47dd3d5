package cn.velvatec.npc.ai.navigation.following

import net.minecraft.world.phys.Vec3

/**
 * The movement the path follower wants this tick, handed to the locomotion driver.
 */
data class PathMovementIntent(
    val target: Vec3,
    val speedMultiplier: Double,
    val desiredVelocity: Vec3,
    val desiredYawDeg: Float?,
    val gait: NpcLocomotionGait,
    val rootMotionPlanar: Boolean,
)
