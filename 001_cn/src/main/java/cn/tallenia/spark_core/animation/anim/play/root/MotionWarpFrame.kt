package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.animation.anim.AnimInstance
import net.minecraft.world.phys.Vec3

/**
 * Input and output local deltas of one Motion Warp frame.
 */
data class MotionWarpFrame(
    val animInstance: AnimInstance,
    val targetName: String,
    val rawDeltaPos: Vec3,
    val warpedDeltaPos: Vec3
)
