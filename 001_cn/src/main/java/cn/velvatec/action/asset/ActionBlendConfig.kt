package cn.velvatec.action.asset

/**
 * Weight of an action over its timeline. Authored keys win; without keys an enabled config ramps in
 * over [enterTime] and out over the last [exitTime] seconds, and a disabled one stays at full weight.
 */
data class ActionBlendConfig(
    val enterTime: Double = DEFAULT_ENTER_TIME,
    val exitTime: Double = DEFAULT_EXIT_TIME,
    val interpolation: ActionBlendInterpolation = ActionBlendInterpolation.SMOOTH,
    val keys: List<ActionBlendCurveKey> = emptyList(),
    val boneCurves: List<ActionBoneBlendCurve> = emptyList(),
    val enabled: Boolean = true,
) {
    fun sample(time: Double, animationLength: Double): Double {
        if (keys.isNotEmpty()) return sampleKeys(time)
        if (!enabled) return 1.0
        val enter = if (enterTime > 0.0) (time / enterTime).coerceIn(0.0, 1.0) else 1.0
        val exit = if (exitTime > 0.0) ((animationLength - time) / exitTime).coerceIn(0.0, 1.0) else 1.0
        return shape(minOf(enter, exit))
    }

    /**
     * Scales key times, the bone curves' too, from the previous length onto the new one.
     */
    fun withRetimedTimeline(previousAnimationLength: Double, animationLength: Double): ActionBlendConfig {
        if (previousAnimationLength <= 0.0 || !previousAnimationLength.isFinite()) return withReconciledTimelineLength(animationLength)
        val scale = animationLength / previousAnimationLength
        return copy(
            keys = keys.map { it.copy(time = it.time * scale) },
            boneCurves = boneCurves.map { curve -> curve.copy(keys = curve.keys.map { it.copy(time = it.time * scale) }) },
        )
    }

    /**
     * Keeps key times, dropping keys past the new end and moving the last key onto it; the bone curves' keys alike.
     */
    fun withReconciledTimelineLength(animationLength: Double): ActionBlendConfig {
        val curves = boneCurves.map { it.copy(keys = it.toBlendConfig().withReconciledTimelineLength(animationLength).keys) }
        if (keys.isEmpty()) return copy(boneCurves = curves)
        val kept = keys.filter { it.time < animationLength }
        val terminal = keys.last().copy(time = animationLength)
        return copy(keys = kept + terminal, boneCurves = curves)
    }

    private fun sampleKeys(time: Double): Double {
        if (time <= keys.first().time) return keys.first().weight
        if (time >= keys.last().time) return keys.last().weight
        val upper = keys.indexOfFirst { it.time >= time }
        val from = keys[upper - 1]
        val to = keys[upper]
        val span = to.time - from.time
        val progress = if (span > 0.0) (time - from.time) / span else 1.0
        return from.weight + (to.weight - from.weight) * shape(progress)
    }

    private fun shape(progress: Double): Double = when (interpolation) {
        ActionBlendInterpolation.LINEAR -> progress
        ActionBlendInterpolation.SMOOTH -> progress * progress * (3.0 - 2.0 * progress)
    }

    companion object {
        const val DEFAULT_ENTER_TIME = 0.2
        const val DEFAULT_EXIT_TIME = 0.2
    }
}
