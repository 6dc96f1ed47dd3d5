/*
 * Holds mutable pelvis height-offset, transition and velocity state across builds; reset restores
 * every field to the same default it is declared with.
 */
package cn.tallenia.spark_core.animation.predictik

/**
 * PredictIK 骨盆运行时状态，用于平滑重心轨迹。
 */
internal class PelvisRuntime {
    var startHeightOffset: Double = 0.0
    var targetHeightOffset: Double = 0.0
    var currentHeightOffset: Double = 0.0
    /**
     * Null at construction; reset sets it back to null.
     */
    var lastLeadingFoot: LegSide? = null
    var transitionProgress: Float = 0f
    var lastBuildTick: Long = -1L
    var smoothVelocity: Double = 0.0

    fun reset() {
        startHeightOffset = 0.0
        targetHeightOffset = 0.0
        currentHeightOffset = 0.0
        lastLeadingFoot = null
        transitionProgress = 0f
        lastBuildTick = -1L
        smoothVelocity = 0.0
    }
}
