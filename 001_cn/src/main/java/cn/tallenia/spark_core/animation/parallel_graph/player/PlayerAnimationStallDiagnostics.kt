/*
 * Opt-in timing diagnostics for player animation graphs. Callers either measure a block or pass a
 * start time or duration, and any stage taking 50 ms or more is logged with the player's side, id
 * and game tick. The switch is read once from a system property when the object initializes, so
 * changing it afterwards has no effect. Null and non-player contexts are ignored, and the detail
 * text is built only when a line is actually logged.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import org.slf4j.LoggerFactory

private const val STALL_TRACE_PROPERTY = "spark.debug.player_animation_stall"

/**
 * Per-node timing is worth collecting only for player graphs while the stall trace is on.
 */
fun shouldCollectPlayerAnimationNodeDurations(context: GraphContext?): Boolean =
    PlayerAnimationStallDiagnostics.enabled() && context?.animatable?.animatable is Player

/**
 * Logs graph stages of player animation that take at least [SLOW_NANOS] (50 ms). Turned on with
 * the system property `spark.debug.player_animation_stall`; other entities are never reported.
 */
object PlayerAnimationStallDiagnostics {
    const val SLOW_NANOS = 50_000_000L
    private val logger = LoggerFactory.getLogger("PlayerAnimationStall")
    private val enabled = java.lang.Boolean.getBoolean(STALL_TRACE_PROPERTY)

    fun enabled(): Boolean = enabled

    fun recordDurationGraphContext(
        context: GraphContext?,
        graph: ResourceLocation,
        stage: String,
        durationNanos: Long,
        detail: String,
    ) = recordDurationGraphContext(context, graph, stage, durationNanos) { detail }

    fun recordDurationGraphContext(
        context: GraphContext?,
        graph: ResourceLocation,
        stage: String,
        durationNanos: Long,
        detail: () -> String,
    ) {
        // Both checks run before the player lookup and before detail() is called, so a fast stage
        // costs only the comparison.
        if (!enabled || durationNanos < SLOW_NANOS) return
        val player = context?.animatable?.animatable as? Player ?: return
        // Duration is logged in whole milliseconds by truncating division, so 59.9 ms shows as
        // 59ms.
        logger.info(
            "[PlayerAnimationStall] side={} player={} tick={} graph={} stage={} duration={}ms {}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            player.id,
            player.level().gameTime,
            graph,
            stage,
            durationNanos / 1_000_000L,
            detail(),
        )
    }

    /** Records the time elapsed since [startNanos]. */
    fun recordSlowGraphContext(
        context: GraphContext?,
        graph: ResourceLocation,
        stage: String,
        startNanos: Long,
        detail: () -> String,
    ) = recordDurationGraphContext(context, graph, stage, System.nanoTime() - startNanos, detail)

    fun <T> measureGraphContext(
        context: UpdateContext,
        graph: ResourceLocation,
        stage: String,
        detail: () -> String,
        block: () -> T,
    ): T {
        val startNanos = System.nanoTime()
        // The finally block records the elapsed time even when block throws, and the exception
        // still propagates.
        try {
            return block()
        } finally {
            recordSlowGraphContext(context.graphContext, graph, stage, startNanos, detail)
        }
    }
}
