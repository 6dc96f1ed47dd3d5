/*
 * One enter, update or exit of a window. Only updates carry the interval, and only exits carry a
 * reason.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionWindow

data class ActionWindowEvent(
    val window: ActionWindow,
    val phase: ActionWindowPhase,
    override val time: Double,
    override val cycle: Long,
    val intervalStart: Double? = null,
    val intervalEnd: Double? = null,
    val exitReason: ActionWindowExitReason? = null,
) : ActionRuntimeEvent
