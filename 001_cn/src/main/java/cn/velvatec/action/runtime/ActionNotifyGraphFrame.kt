package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionWindow
import java.util.UUID

/**
 * 传递给 notify graph 的逐 tick 结构化上下文。
 *
 * @property action 当前执行的 action。
 * @property window 当前 window。
 * @property windowExecutionId 当前 window execution 的执行 ID。
 * @property phase 当前 tick 的回调阶段。
 * @property animationTime 当前动画时间。
 * @property animationDelta 相对上一帧的动画时间增量。
 * @property windowElapsed 当前 window 内的局部时间。
 * @property windowProgress 当前 window 的归一化进度。
 * @property cycle 当前 cycle 编号。
 * @property exitReason 结束原因，默认为空。
 * @property control 绑定当前 window execution 的 control handle；退出阶段默认不可控制。
 */
data class ActionNotifyGraphFrame(
    val action: ActionAsset,
    val window: ActionWindow,
    val windowExecutionId: UUID,
    val phase: ActionNotifyGraphPhase,
    val animationTime: Double,
    val animationDelta: Double,
    val windowElapsed: Double,
    val windowProgress: Double,
    val cycle: Long,
    val exitReason: ActionWindowExitReason? = null,
    val control: ActionNotifyGraphControl = ActionNotifyGraphControl(closeAllowed = phase != ActionNotifyGraphPhase.EXIT),
)
