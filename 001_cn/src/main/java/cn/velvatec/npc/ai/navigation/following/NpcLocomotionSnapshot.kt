package cn.velvatec.npc.ai.navigation.following

import net.minecraft.world.phys.Vec3

/**
 * What the locomotion driver wants this tick; the defaults describe an idle NPC.
 */
data class NpcLocomotionSnapshot(
    val desiredVelocity: Vec3 = Vec3.ZERO,
    val desiredYawDeg: Float? = null,
    val gait: NpcLocomotionGait = NpcLocomotionGait.WALK,
    val wantsMove: Boolean = false,
    val recentlyMoving: Boolean = false,
    val releaseAgeTicks: Int = 0,
    val speedMultiplier: Double = 0.0,
    val rootMotionPlanar: Boolean = false,
    val reason: String = "idle",
) {
    /** Ticks left of the release hold; 0 while the move is live or nothing is held. */
    val releaseTicks: Int
        get() = if (wantsMove || !recentlyMoving) 0
        else (NpcLocomotionReleasePolicy.pathReleaseHoldTicks(rootMotionPlanar) - releaseAgeTicks).coerceAtLeast(0L).toInt()
}
