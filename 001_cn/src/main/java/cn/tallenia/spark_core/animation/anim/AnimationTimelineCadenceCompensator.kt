/*
 * Turns each update's physics frame count into a timeline step count that drifts toward a fixed
 * number of frames per game tick. resolve compares the incoming tick with the stored one, queues
 * frames the previous tick missed in a capped pool, then pays part of the pool out per call within
 * a budget. The private counters carry this between calls; reset clears them and can mute catch-up
 * for some later forward ticks.
 */
package cn.tallenia.spark_core.animation.anim

/**
 * 根据游戏逻辑Tick补偿下一段动画时间线.
 */
class AnimationTimelineCadenceCompensator(
    private val expectedFramesPerGameTick: Int = 3,
    private val maxFramesPerUpdate: Int = expectedFramesPerGameTick,
    private val maxCatchUpFramesPerUpdate: Int = 1,
    private val maxPendingCatchUpFrames: Int = expectedFramesPerGameTick * 2
) {

    /**
     * Null until the first valid tick arrives, and again after reset.
     */
    private var currentGameTick: Long? = null
    /**
     * Frames counted toward the stored tick, capped at expectedFramesPerGameTick.
     */
    private var producedFramesInCurrentGameTick = 0
    private var pendingCatchUpFrames = 0
    private var suppressCatchUpGameTicks = 0

    fun resolve(gameTick: Long?, physicsFrameSteps: Int): AnimationTimelineDeltaSample {
        // Clamped to 1..maxFramesPerUpdate, so zero or negative input still advances one frame.
        val safePhysicsFrames = physicsFrameSteps.coerceIn(1, maxFramesPerUpdate.coerceAtLeast(1))
        // Long.MIN_VALUE counts as missing; stored state is left as is and no catch-up is paid.
        if (gameTick == null || gameTick == Long.MIN_VALUE) {
            return AnimationTimelineDeltaSample(
                frameSteps = safePhysicsFrames,
                catchUpFrames = 0,
                currentGameTick = null,
                previousGameTick = currentGameTick,
                rawElapsedGameTicks = null,
                reason = "missing_game_tick"
            )
        }

        val previous = currentGameTick
        val rawElapsedGameTicks: Long?
        val reason: String
        when {
            previous == null -> {
                currentGameTick = gameTick
                producedFramesInCurrentGameTick = 0
                pendingCatchUpFrames = 0
                rawElapsedGameTicks = null
                reason = "first_game_sample"
            }
            gameTick > previous -> {
                rawElapsedGameTicks = gameTick - previous
                // Gaps over 20 ticks are capped before the Int conversion; e.g. defaults, 1
                // physics frame per call, ticks 10 then 11: expected 3, produced 1, missing 2.
                val elapsed = rawElapsedGameTicks.coerceAtMost(MAX_CATCH_UP_GAME_TICKS.toLong()).toInt()
                val expectedFrames = elapsed.coerceAtLeast(1) * expectedFramesPerGameTick
                val missingFrames = (expectedFrames - producedFramesInCurrentGameTick).coerceAtLeast(0)
                val suppressCatchUp = suppressCatchUpGameTicks > 0
                if (suppressCatchUp) {
                    // Warm-up ticks set by reset drop their missing frames instead of queueing
                    // them.
                    suppressCatchUpGameTicks--
                } else {
                    pendingCatchUpFrames = (pendingCatchUpFrames + missingFrames).coerceAtMost(maxPendingCatchUpFrames)
                }
                currentGameTick = gameTick
                producedFramesInCurrentGameTick = 0
                reason = when {
                    suppressCatchUp && missingFrames > 0 -> "game_tick_warmup"
                    missingFrames > 0 -> "game_tick_catch_up"
                    else -> "game_tick_aligned"
                }
            }
            // A backward tick clears every counter, including warm-up.
            gameTick < previous -> {
                currentGameTick = gameTick
                producedFramesInCurrentGameTick = 0
                pendingCatchUpFrames = 0
                suppressCatchUpGameTicks = 0
                rawElapsedGameTicks = gameTick - previous
                reason = "game_tick_rewind"
            }
            else -> {
                rawElapsedGameTicks = null
                reason = "same_game_tick"
            }
        }

        // Catch-up only fills room left under maxFramesPerUpdate, at most
        // maxCatchUpFramesPerUpdate; continuing the example, budget is min(3-1, 1) = 1, so
        // frameSteps is 2 and 1 frame stays pending.
        val availableBudget = (maxFramesPerUpdate - safePhysicsFrames)
            .coerceAtMost(maxCatchUpFramesPerUpdate.coerceAtLeast(0))
            .coerceAtLeast(0)
        val catchUpFrames = pendingCatchUpFrames.coerceAtMost(availableBudget)
        pendingCatchUpFrames -= catchUpFrames
        producedFramesInCurrentGameTick =
            (producedFramesInCurrentGameTick + safePhysicsFrames).coerceAtMost(expectedFramesPerGameTick)

        return AnimationTimelineDeltaSample(
            frameSteps = safePhysicsFrames + catchUpFrames,
            catchUpFrames = catchUpFrames,
            currentGameTick = gameTick,
            previousGameTick = previous,
            rawElapsedGameTicks = rawElapsedGameTicks,
            reason = reason
        )
    }

    /**
     * The first tick after reset takes the first-sample branch, so warm-up is spent only on later
     * forward ticks.
     */
    fun reset(suppressCatchUpGameTicks: Int = 0) {
        currentGameTick = null
        producedFramesInCurrentGameTick = 0
        pendingCatchUpFrames = 0
        this.suppressCatchUpGameTicks = suppressCatchUpGameTicks.coerceAtLeast(0)
    }

    private companion object {
        const val MAX_CATCH_UP_GAME_TICKS = 20
    }
}
