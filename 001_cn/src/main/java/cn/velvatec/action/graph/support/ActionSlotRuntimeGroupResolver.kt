package cn.velvatec.action.graph.support

import cn.velvatec.action.asset.ActionSlotConfiguration
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData

/**
 * Action 专属的组合冲突归档点。
 *
 * 根据 action slot 解析其所属的运行时图组 id，未归属任何图组时返回空串。
 */
fun resolveActionSlotRuntimeGroupId(
    configuration: ActionSlotConfiguration,
    action: ActiveAnimationData,
): String = configuration.runtimeGroupForSlot(action.actionSlotId)?.id.orEmpty()
