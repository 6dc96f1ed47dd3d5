package cn.velvatec.npc.ai.navigation.vanilla

import cn.velvatec.npc.ai.navigation.following.NpcLocomotionGait
import net.minecraft.world.phys.Vec3

/**
 * Where vanilla navigation wants the NPC to go this tick, as root motion movement intent.
 */
data class VanillaNavigationRootMotionIntent(
    val target: Vec3,
    val desiredVelocity: Vec3,
    val desiredYawDeg: Float,
    val gait: NpcLocomotionGait,
    val speedMultiplier: Double,
)
