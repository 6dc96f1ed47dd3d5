/*
 * Holds a stair-descent phase name with its progress and distance figures. inPressPhase and
 * inSlopePhase compare phase against the two constants, so any other string makes both false.
 */
package cn.tallenia.spark_core.animation.anim.play.root

/**
 * 下楼梯接管当前所处阶段。
 *
 * 该类型是纯数据表示，只描述当前处于 press 还是 slope 阶段及相关距离与进度，
 * 不携带任何楼梯事件 profile、动画 ID 等业务配置。
 */
data class GenericStairDescentTakeoverPhase(
    val phase: String,
    val phaseProgress: Float,
    val slopeProgress: Float,
    val upperSegmentDistance: Double,
    val slopeSegmentDistance: Double,
    val totalDropY: Double,
    val sampledDropY: Double
) {
    val inPressPhase: Boolean
        get() = phase == PHASE_PRESS

    val inSlopePhase: Boolean
        get() = phase == PHASE_SLOPE

    companion object {
        const val PHASE_PRESS = "descent_press"
        const val PHASE_SLOPE = "descent_slope"
    }
}
