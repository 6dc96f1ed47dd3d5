/*
 * kotlinx serialization marks this enum, so it is stored by constant name.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

/** 转移的触发方式：事件、立即、每 tick。 */
@Serializable
enum class StateTreeTransitionTriggerKind {
    EVENT,
    IMMEDIATE,
    TICK
}
