package cn.velvatec.action.runtime

/**
 * notify graph 当前 tick 的回调阶段。
 */
enum class ActionNotifyGraphPhase {
    /** 进入 window。 */
    ENTER,

    /** 当前 window 处于活动态时的逐 tick 更新。 */
    UPDATE,

    /** 退出 window。 */
    EXIT,
}
