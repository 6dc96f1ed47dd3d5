/*
 * Configures root motion for an action and its optional weight curve. sampledControlWeight reads
 * that curve as a control weight clamped to 0..1, or 1.0 when there is no curve. The two timeline
 * methods rebuild the curve for a new animation length.
 */
package cn.velvatec.action.asset

import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import kotlin.ranges.coerceIn

data class ActionRootMotionConfig(
    val enabled: Boolean = false,
    val rootBoneName: String = "root",
    val axisMask: AxisMask = AxisMask(true, false, true, false),
    val rootMotionWeight: Double = 1.0,
    val weightCurve: ActionBlendConfig? = null,
    val rootYawScale: Double = 1.0,
    val vanillaMovementRetention: Double = 0.0
) {
    // The weight curve is always evaluated with its flag switched off.
    fun sampledControlWeight(time: Double, animationLength: Double): Double =
        weightCurve?.copy(enabled = false)?.sample(time, animationLength)?.coerceIn(0.0, 1.0) ?: 1.0

    fun withRetimedTimeline(
        previousAnimationLength: Double,
        animationLength: Double
    ): ActionRootMotionConfig {
        // A curve with no keys becomes null here, so later sampling falls back to full weight 1.0.
        // A kept curve is stored with enabled set to false.
        val retimedCurve = weightCurve
            ?.takeIf { it.keys.isNotEmpty() }
            ?.copy(enabled = false)
            ?.withRetimedTimeline(previousAnimationLength, animationLength)
        return copy(weightCurve = retimedCurve)
    }

    fun withReconciledTimelineLength(animationLength: Double): ActionRootMotionConfig {
        val normalizedCurve = weightCurve
            ?.takeIf { it.keys.isNotEmpty() }
            ?.copy(enabled = false)
            ?.withReconciledTimelineLength(animationLength)
        return copy(weightCurve = normalizedCurve)
    }
}
