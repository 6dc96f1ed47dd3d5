/*
 * Override applies when the graph owns vertical motion, or when both root motion and its Y axis
 * are enabled; composeRootMotionVertical then replaces the current vertical value, otherwise it
 * adds to it.
 */
package cn.tallenia.spark_core.animation.anim

/**
 * 决定 root-motion 的 Y 是覆盖当前垂直分量还是叠加在其上。
 */
internal fun shouldOverrideRootMotionVertical(
    graphOwnsVertical: Boolean,
    rootMotionEnabled: Boolean,
    yAxisEnabled: Boolean,
): Boolean {
    return graphOwnsVertical || (rootMotionEnabled && yAxisEnabled)
}

internal fun composeRootMotionVertical(
    currentVertical: Double,
    rootMotionVertical: Double,
    overrideVertical: Boolean,
): Double {
    return if (overrideVertical) {
        rootMotionVertical
    } else {
        currentVertical + rootMotionVertical
    }
}
