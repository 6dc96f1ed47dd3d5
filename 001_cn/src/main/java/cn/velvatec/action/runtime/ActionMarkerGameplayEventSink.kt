/*
 * A single-method callback, usable as a lambda, that takes planned ability events.
 */
package cn.velvatec.action.runtime

import cn.tallenia.spark_core.gas.AbilityEvent

/**
 * 消费已规划的游戏事件。
 */
public fun interface ActionMarkerGameplayEventSink {
    public fun emit(event: AbilityEvent)
}
