/*
 * Carries raw locomotion inputs, with velocities as Minecraft Vec3; only speed, input magnitude
 * and the two yaw angles must be given.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

import net.minecraft.world.phys.Vec3

/**
 * Unlike LocomotionContract, the gait fields, gaitAmount and previousVelocity default to null,
 * while velocity defaults to Vec3.ZERO.
 */
data class LocomotionContractInput(
    val speed: Float,
    val inputMagnitude: Float,
    val inputYawDeg: Float,
    val facingYawDeg: Float,
    val velocity: Vec3 = Vec3.ZERO,
    val previousVelocity: Vec3? = null,
    val deltaTimeSeconds: Float = 0.05f,
    val intentActive: Boolean = false,
    val recentlyMoving: Boolean = false,
    val rootMotionIntentActive: Boolean = false,
    val sprinting: Boolean = false,
    val crouching: Boolean = false,
    val desiredGait: LocomotionGait? = null,
    val allowedGait: LocomotionGait? = null,
    val actualGait: LocomotionGait? = null,
    val gaitAmount: Float? = null
)
