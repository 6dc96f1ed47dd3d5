package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionWindow
import java.util.UUID

/**
 * prepare 阶段发现的一个 window。
 *
 * @property action 当前执行的 action。
 * @property window prepare 发现的 window。
 * @property windowExecutionId 当前 window execution 的执行 ID。
 * @property cycle 当前 prepare 所属的 cycle 编号。
 */
data class ActionNotifyGraphPreparation(
    val action: ActionAsset,
    val window: ActionWindow,
    val windowExecutionId: UUID,
    val cycle: Long,
)
