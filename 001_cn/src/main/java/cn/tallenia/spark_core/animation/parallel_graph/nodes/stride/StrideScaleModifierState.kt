/*
 * Clamps a target scale value if enabled, then, if interpolation is enabled and time has advanced,
 * eases the kept currentValue toward it at separate rising and falling speeds, returning the value
 * to use this frame. The state persists across calls, and reset puts it back to 1.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes.stride

/**
 * StrideScaleModifier 的运行时状态
 */
class StrideScaleModifierState {
    var currentValue: Float = 1.0f
        private set
    
    fun apply(modifier: StrideScaleModifier, targetValue: Float, deltaTime: Float): Float {
        var result = targetValue

        // 1. 夹紧
        if (modifier.clampEnabled) {
            result = result.coerceIn(modifier.clampMin, modifier.clampMax)
        }

        // 2. 插值平滑
        if (modifier.interpEnabled && deltaTime > 0f) {
            val speed = if (result > currentValue) modifier.interpSpeedIncreasing
                        else modifier.interpSpeedDecreasing
            // The factor is clamped to 0..1 so a large step lands exactly on the target without
            // overshooting, e.g. speed 10 and deltaTime 0.05 give 0.5, moving currentValue from
            // 1.0 toward 2.0 to 1.5.
            val interpFactor = (speed * deltaTime).coerceIn(0f, 1f)
            currentValue += (result - currentValue) * interpFactor
            result = currentValue
        } else {
            // Without smoothing, or when deltaTime is zero or negative, the state snaps to the
            // result so later smoothing starts from the last output.
            currentValue = result
        }

        return result
    }
    
    fun reset() {
        currentValue = 1.0f
    }
}
