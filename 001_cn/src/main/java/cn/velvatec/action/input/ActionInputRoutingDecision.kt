/*
 * The four final outcomes a handled input can end in.
 */
package cn.velvatec.action.input

/**
 * 输入处理的最终结果。
 */
enum class ActionInputRoutingDecision {
    WINDOW_CONSUMED,
    ACTION_SUBMITTED,
    NO_ROUTE,
    REJECTED
}
