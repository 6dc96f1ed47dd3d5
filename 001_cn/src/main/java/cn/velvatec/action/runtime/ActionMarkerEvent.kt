package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionMarker

/**
 * marker 被本 step 的动画切片触达。
 */
public data class ActionMarkerEvent(
    val marker: ActionMarker,
    override val time: Double,
    override val cycle: Long,
) : ActionRuntimeEvent
