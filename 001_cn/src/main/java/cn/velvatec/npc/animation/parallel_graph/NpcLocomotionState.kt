package cn.velvatec.npc.animation.parallel_graph

import cn.velvatec.npc.ai.navigation.following.NpcLocomotionGait
import cn.tallenia.spark_core.animation.parallel_graph.input.LocalLocomotionAxes
import cn.tallenia.spark_core.animation.parallel_graph.input.LocomotionGait

/**
 * NPC 输入驱动层内部状态。
 *
 * [gait]              运动步态原语。
 * [contractGait]      契约步态：冲刺 → SPRINT、潜行 → WALK、其余 → RUN。
 * [speed]             归一化速度驱动值。
 * [inputMagnitude]    方向权重。
 * [intentActive]      当前 tick 是否有移动意图。
 * [recentlyMoving]    是否仍处于移动过渡态。
 * [shouldUseMovingRotation] 有移动意图或仍处于移动过渡态。
 * [releaseTicks]      惯量倒计时。
 * [intentMagnitude]   意图模长。
 */
data class NpcLocomotionState(
    val gait: NpcLocomotionGait,
    val contractGait: LocomotionGait,
    val desiredYawDeg: Float,
    val inputYawDeg: Float,
    val blendBaseYawDeg: Float,
    val blendAxes: LocalLocomotionAxes,
    val speed: Float,
    val inputMagnitude: Float,
    val intentActive: Boolean,
    val recentlyMoving: Boolean,
    val shouldUseMovingRotation: Boolean,
    val releaseTicks: Int,
    val intentMagnitude: Float,
)
