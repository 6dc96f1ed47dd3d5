package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionMarker
import java.util.UUID

/**
 * Graph 执行边界接收的直接当前 marker 事实。
 */
public data class ActionMarkerGraphFrame(
    val action: ActionAsset,
    val marker: ActionMarker,
    val markerExecutionId: UUID,
    val animationTime: Double,
    val cycle: Long,
)
