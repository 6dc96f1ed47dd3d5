/*
 * Keeps a per-target search score that rises while the target is seen and falls while it is
 * blocked or left idle, and reports when the score reaches a threshold. The caller owns a State
 * and passes it to update on each tick, together with a Config (usually from defaultConfig) and an
 * Input. Each update first removes idle decay for skipped ticks. It then either subtracts
 * blockedDecay or adds a distance-tier gain scaled by visibility, and clamps the score to [0,
 * maxScore]. lastEvalTick carries the link between calls; its Long.MIN_VALUE sentinel turns idle
 * decay off until the next evaluation.
 */
package cn.velvatec.npc.ai.searching.score

/**
 * 轻量搜索积分工具：将“视线积累准备追击”抽象为可复用的积分模型。
 */
object NpcSearchScore {
    /**
     * The distances are upper bounds checked in order close, mid, far, with anything beyond far
     * using longGain. Each gain is the amount added per call at full visibility.
     */
    data class Config(
        val threshold: Int,
        val maxScore: Int,
        val blockedDecay: Double,
        val idleDecayPerTick: Int,
        val closeDistance: Double,
        val midDistance: Double,
        val farDistance: Double,
        val closeGain: Double,
        val midGain: Double,
        val farGain: Double,
        val longGain: Double
    )

    data class Input(
        val visibleRayCount: Int,
        val distanceCorrection: Int,
        val targetDistance: Double,
        val worldTick: Long
    )

    /**
     * allowed and blocked are never both true, and waiting means neither is set.
     */
    data class Result(
        val allowed: Boolean,
        val blocked: Boolean,
        val score: Double
    ) {
        companion object {
            fun allowed(score: Double): Result = Result(true, false, score)
            fun blocked(score: Double): Result = Result(false, true, score)
            fun waiting(score: Double): Result = Result(false, false, score)
        }
    }

    /**
     * These defaults are read once, when the object is initialized. The coercions keep threshold
     * at least 1 and maxScore at least threshold, so the threshold can always be reached. For
     * example, a threshold of 80 with maxScore at its default of 60 raises maxScore to 80.
     */
    private val defaultThreshold: Int = Integer.getInteger("dbes.search.threshold", 40).coerceAtLeast(1)
    private val defaultMaxScore: Int = Integer.getInteger("dbes.search.maxScore", 60).coerceAtLeast(defaultThreshold)
    private val defaultBlockedDecay: Double = System.getProperty("dbes.search.blockedDecay", "0.5").toDouble().coerceAtLeast(0.0)
    private val defaultIdleDecayPerTick: Int = Integer.getInteger("dbes.search.idleDecayPerTick", 0)
        .coerceAtLeast(0)
    private val defaultCloseDistance: Double = System.getProperty("dbes.search.closeDistance", "5.0").toDouble().coerceAtLeast(0.0)
    /**
     * Each distance is coerced up to the one before it, so the tiers stay ordered.
     */
    private val defaultMidDistance: Double = System.getProperty("dbes.search.midDistance", "12.0").toDouble().coerceAtLeast(defaultCloseDistance)
    private val defaultFarDistance: Double = System.getProperty("dbes.search.farDistance", "20.0").toDouble().coerceAtLeast(defaultMidDistance)
    private val defaultCloseGain: Double = System.getProperty("dbes.search.closeGain", "8.0").toDouble().coerceAtLeast(0.0)
    private val defaultMidGain: Double = System.getProperty("dbes.search.midGain", "1.5").toDouble().coerceAtLeast(0.0)
    private val defaultFarGain: Double = System.getProperty("dbes.search.farGain", "0.4").toDouble().coerceAtLeast(0.0)
    private val defaultLongGain: Double = System.getProperty("dbes.search.longGain", "0.25").toDouble().coerceAtLeast(0.0)

    /**
     * 创建默认配置（来自 JVM 参数），便于简化调用。
     */
    fun defaultConfig(): Config = Config(
        defaultThreshold,
        defaultMaxScore,
        defaultBlockedDecay,
        defaultIdleDecayPerTick,
        defaultCloseDistance,
        defaultMidDistance,
        defaultFarDistance,
        defaultCloseGain,
        defaultMidGain,
        defaultFarGain,
        defaultLongGain
    )

    /**
     * 根据可见度/距离更新积分，并返回是否满足追击条件。
     */
    fun update(state: State?, config: Config?, input: Input?): Result {
        // Null arguments return waiting(0.0) and leave the state untouched.
        if (state == null || config == null || input == null) {
            return Result.waiting(0.0)
        }

        applyIdleDecay(state, config, input.worldTick)

        if (input.visibleRayCount <= 0) {
            // With no visible rays, the score only falls; for example, 1.2 minus 0.5 gives 0.7.
            state.score = (state.score - config.blockedDecay).coerceIn(0.0, config.maxScore.toDouble())
            state.lastEvalTick = input.worldTick
            return Result.blocked(state.score)
        }

        val gain = resolveDistanceGain(input.targetDistance, config)
        // 可见射线数按 12 条归一化为可见度系数
        val visibilityFactor = (input.visibleRayCount / 12.0).coerceIn(0.0, 1.0)
        state.score = (state.score + gain * visibilityFactor).coerceIn(0.0, config.maxScore.toDouble())
        state.lastEvalTick = input.worldTick

        return if (state.score >= config.threshold) {
            Result.allowed(state.score)
        } else {
            Result.waiting(state.score)
        }
    }

    /**
     * 外部可调用的衰减接口：主动减分。
     */
    fun decay(state: State?, config: Config?, worldTick: Long): Result {
        if (state == null || config == null) {
            return Result.waiting(0.0)
        }
        state.score = (state.score - config.blockedDecay).coerceIn(0.0, config.maxScore.toDouble())
        state.lastEvalTick = worldTick
        // decay reports blocked only once the score has dropped to zero.
        return if (state.score <= 0.0) {
            Result.blocked(state.score)
        } else {
            Result.waiting(state.score)
        }
    }

    private fun applyIdleDecay(state: State, config: Config, worldTick: Long) {
        // A sentinel on either side means there has been no earlier evaluation to measure a gap
        // from.
        if (worldTick == Long.MIN_VALUE || state.lastEvalTick == Long.MIN_VALUE) {
            return
        }
        if (worldTick <= state.lastEvalTick || config.idleDecayPerTick <= 0) {
            return
        }
        val gap = worldTick - state.lastEvalTick
        if (gap <= 1) {
            return
        }
        // The tick right after the last evaluation is not penalized. For example, last 100, now
        // 105 and a rate of 2 give 4 steps and a loss of 8.
        val steps = gap - 1
        state.score = (state.score - config.idleDecayPerTick * steps).coerceIn(0.0, config.maxScore.toDouble())
    }

    private fun resolveDistanceGain(targetDistance: Double, config: Config): Double {
        // A NaN or infinite distance adds nothing, but it does not count as blocked either.
        if (!targetDistance.isFinite()) {
            return 0.0
        }
        return when {
            targetDistance <= config.closeDistance -> config.closeGain
            targetDistance <= config.midDistance -> config.midGain
            targetDistance <= config.farDistance -> config.farGain
            else -> config.longGain
        }
    }

    class State {
        internal var score = 0.0
        internal var lastEvalTick = Long.MIN_VALUE

        fun score(): Double = score

        /**
         * This raises the floor without clamping to maxScore and without touching lastEvalTick, so
         * the next update's clamp applies the upper limit.
         */
        fun keepAtLeast(minScore: Double) {
            score = score.coerceAtLeast(minScore)
        }

        fun reset() {
            score = 0.0
            lastEvalTick = Long.MIN_VALUE
        }
    }
}
