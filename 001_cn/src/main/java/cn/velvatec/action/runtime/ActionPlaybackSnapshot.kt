package cn.velvatec.action.runtime

import java.util.UUID

/**
 * @property loopCycle 循环周期，默认与 [cycle] 相同。
 * @property cycle 展示周期。
 * @property terminalRemaining 终态时的剩余动画时长，默认为 null。
 */
data class ActionPlaybackSnapshot(
    val status: ActionPlaybackStatus,
    val position: Double,
    val animationLength: Double,
    val playRate: Double,
    val mode: ActionPlaybackMode,

    val cycle: Long,
    val activeWindowIds: Set<UUID>,
    val activeWindowTypeIds: Set<String>,
    val loopCycle: Long = cycle,
    val terminalRemaining: Double? = null
)
