package cn.tallenia.spark_core.animation.parallel_graph.integration

import kotlin.collections.emptyList

/**
 * AnimNotify 的状态机上下文；[stack] 记录嵌套状态机路径。
 */
data class AnimNotifyContext(
    val stateMachineId: String? = null,
    val stateId: String? = null,
    val stack: List<Pair<String, String>> = emptyList(),
)
