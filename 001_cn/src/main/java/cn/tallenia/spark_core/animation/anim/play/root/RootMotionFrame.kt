package cn.tallenia.spark_core.animation.anim.play.root

import net.minecraft.world.phys.Vec3

/**
 * 本 tick 的 root motion 意图（世界坐标）。
 *
 * **注意**：
 * - deltaPosWorld 是世界空间位移
 * - deltaYaw 是朝向增量
 */
data class RootMotionFrame(
    val deltaPosWorld: Vec3,
    val deltaYaw: Double
) {
    /**
     * A frame with no displacement and no yaw change.
     */
    companion object {
        val ZERO = RootMotionFrame(Vec3.ZERO, 0.0)
    }
}
