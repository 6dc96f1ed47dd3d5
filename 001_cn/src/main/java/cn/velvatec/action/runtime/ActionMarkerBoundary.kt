package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionMarker

/**
 * 一个 marker 穿过配置权威端步进边界。
 */
public data class ActionMarkerBoundary(
    val time: Double,
    val marker: ActionMarker,
)
