package cn.tallenia.spark_core.animation.parallel_graph.data

import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import net.minecraft.world.phys.Vec3

/**
 * 根运动覆盖指令：本帧由图接管的根运动位移，可附带路径。
 */
data class RootMotionCommandData(
    val delta: Vec3 = Vec3.ZERO,
    val path: PathData? = null,
    val axisMask: AxisMask = AxisMask(),
    val verticalOwnership: String = "host",
    val sweepPolicy: String = "host",
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
