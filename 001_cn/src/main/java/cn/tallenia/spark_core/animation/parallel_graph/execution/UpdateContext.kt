/*
 * Holds the settings for one animation graph update as an immutable value, and its with-methods
 * return altered copies. Since copy reuses field values, the copies share one memoryStore and one
 * commandSink.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.parallel_graph.integration.AnimNotifyContext

/**
 * Unless given, animationDeltaTime takes the same value as deltaTime. A new memory store and
 * command sink are created only when no value is passed in.
 */
data class UpdateContext(
    val deltaTime: Float,
    val animationDeltaTime: Float = deltaTime,
    val weight: Float = 1.0f,
    val lodLevel: Int = 0,
    val isTeleporting: Boolean = false,
    val graphContext: GraphContext? = null,
    val notifyContext: AnimNotifyContext? = null,
    val physicsTick: Long = Long.MIN_VALUE,
    val graphInitializing: Boolean = false,
    val graphLifecycleFrame: Long = -1L,
    val updateMode: GraphUpdateMode = GraphUpdateMode.ADVANCE,
    val forceUpdate: Boolean = false,
    val warmupPreload: Boolean = false,
    val warmupDeadlineNanos: Long = 0L,
    val playbackRelease: Boolean = false,
    val memoryStore: GraphNodeMemoryStore = InMemoryGraphNodeMemoryStore(),
    val worldQueryService: GraphWorldQueryService? = null,
    val commandSink: GraphCommandSink = BufferedGraphCommandSink(),
    val playbackRestart: Boolean = false,
    val playbackRequestIdentity: PlaybackRequestIdentity? = null
) {
    fun withWeight(newWeight: Float): UpdateContext = copy(weight = newWeight)

    fun withForceUpdate(force: Boolean = true): UpdateContext = copy(forceUpdate = force)

    /**
     * When restart is false, the request identity is cleared to null, even if the context held
     * one.
     */
    fun withPlaybackRestart(
        restart: Boolean = true,
        requestIdentity: PlaybackRequestIdentity? = playbackRequestIdentity
    ): UpdateContext = copy(
        playbackRestart = restart,
        playbackRequestIdentity = if (restart) requestIdentity else null
    )

    fun withPlaybackRelease(release: Boolean = true): UpdateContext = copy(playbackRelease = release)

    /**
     * Returns Long.MAX_VALUE, meaning no limit, unless warmup preload is on with a positive
     * deadline. Otherwise it returns the time left, for example a deadline of 5000 at time 3000
     * gives 2000, and the result is negative once the deadline has passed.
     */
    fun remainingWarmupBudgetNanos(nowNanos: Long = System.nanoTime()): Long {
        if (!warmupPreload || warmupDeadlineNanos <= 0L) {
            return Long.MAX_VALUE
        }
        return warmupDeadlineNanos - nowNanos
    }

    fun withLodLevel(newLodLevel: Int): UpdateContext = copy(lodLevel = newLodLevel)
}
