package cn.velvatec.action.asset

data class ActionBlendCurveKey(
    val time: Double,
    val weight: Double,
)
