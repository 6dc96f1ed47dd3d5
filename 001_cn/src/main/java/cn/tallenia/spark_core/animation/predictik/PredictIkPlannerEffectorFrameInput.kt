package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

/**
 * Effector 规划输入：描述单 effector 在本 tick 需要的上下文。
 */
data class PredictIkPlannerEffectorFrameInput(
    val runtime: PredictIkEffectorRuntime,
    val startGround: Vec3,
    val currentFootWorld: Vec3,
    val liveSupportWorld: Vec3? = null,
    val preferredForwardDistance: Double? = null,
    val wantsSwing: Boolean = false,
    val keepAlive: Boolean = false,
)
