package cn.velvatec.action.input

/** 输入处理结果。 */
data class ActionInputRoutingResult(
    val decision: ActionInputRoutingDecision,
    val reason: String,
    val routeId: String = "",
    val targetAction: String = "",
    val requestId: String = ""
)
