package cn.velvatec.action.asset

/**
 * A blend curve that overrides the action weight on one bone (and its descendants when asked).
 */
data class ActionBoneBlendCurve(
    val boneName: String,
    val includeDescendants: Boolean = true,
    val enterTime: Double = ActionBlendConfig.DEFAULT_ENTER_TIME,
    val exitTime: Double = ActionBlendConfig.DEFAULT_EXIT_TIME,
    val interpolation: ActionBlendInterpolation = ActionBlendInterpolation.SMOOTH,
    val keys: List<ActionBlendCurveKey> = emptyList(),
) {
    fun toBlendConfig(): ActionBlendConfig = ActionBlendConfig(enterTime, exitTime, interpolation, keys)
}
