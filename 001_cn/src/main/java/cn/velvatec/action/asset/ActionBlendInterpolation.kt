package cn.velvatec.action.asset

enum class ActionBlendInterpolation {
    LINEAR,
    SMOOTH,
}
