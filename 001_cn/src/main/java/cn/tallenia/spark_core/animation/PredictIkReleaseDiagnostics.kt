/*
 * Keeps a per-player, per-side diagnostic window that buffers log lines while armed and dumps them
 * once the forward input is released. `observeForwardRelease` arms the window and watches for the
 * forward axis to drop while armed. On that drop it logs a start line, flushes the buffered
 * pre-entries, then logs the following entries as post lines and closes with an end line. `record`
 * routes other stages into the same window, or logs always-on stages at once when their flag is
 * set. `recordPathBuildChoice` keeps separate counters in the same state, and every state change
 * happens while holding that state's monitor.
 */
package cn.tallenia.spark_core.animation

import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object PredictIkReleaseDiagnostics {
    /**
     * Arming at game tick 100 sets `armedUntilGameTime` to 102, and `isArmed` is inclusive, so the
     * window stays armed through tick 102.
     */
    private const val ARM_TICKS = 2L
    private const val IDLE_RESET_TICKS = 6L
    private const val PRE_ENTRY_LIMIT = 240
    private const val POST_ENTRY_LIMIT = 320
    /**
     * The axis must exceed 0.25 to count as pressed, so a value of exactly 0.25 already counts as
     * released.
     */
    private const val FORWARD_RELEASE_THRESHOLD = 0.25f
    private const val BUILD_STATS_SUMMARY_INTERVAL = 8
    private const val BUILD_STATS_IDLE_RESET_TICKS = 80L

    private val LOGGER: Logger = LoggerFactory.getLogger(PredictIkReleaseDiagnostics::class.java)
    /**
     * Keys take the form "client:<uuid>" or "server:<uuid>", so the client and server halves of
     * one player keep separate windows.
     */
    private val STATES = ConcurrentHashMap<String, WindowState>()
    private val ALWAYS_ON_STAGES = setOf(
        "step_path_rebuild",
        "step_path_rebuild_audit",
        "step_path_build_marker_timing",
        "stair_path_build",
        "stair_path_clear",
        "controller_takeover_candidate",
        "controller_takeover_candidate_pick",
        "controller_takeover_sync",
        "controller_takeover_publish",
        "controller_takeover_clear",
    )

    fun observeForwardRelease(
        player: Player,
        armed: Boolean,
        forwardAxis: Float,
        leftAxis: Float,
        details: String,
    ) {
        val state = stateFor(player)
        val gameTime = player.level().gameTime
        synchronized(state) {
            if (armed) {
                // Stale pre-entries are dropped only when no post window is running. For example,
                // with `armedUntil` at 102, re-arming at 109 clears the buffer (109 > 108), but
                // re-arming at 108 keeps it.
                if (state.postEntriesRemaining <= 0 && gameTime > state.armedUntilGameTime + IDLE_RESET_TICKS) {
                    state.preEntries.clear()
                }
                // `maxOf` keeps an earlier, longer arming from being shortened.
                state.armedUntilGameTime = maxOf(state.armedUntilGameTime, gameTime + ARM_TICKS)
            }

            // The snapshot is built before the release check, so the input that triggers the
            // release becomes the first post entry.
            val snapshot = formatLine(
                player = player,
                stage = "player_input_watch",
                details = "forward=${formatFloat(forwardAxis)} left=${formatFloat(leftAxis)} $details"
            )

            val forwardPressed = forwardAxis > FORWARD_RELEASE_THRESHOLD
            // A release is an edge: the previous call saw forward pressed and this one does not.
            // The armed check already includes any extension made above in this same call.
            val releaseTriggered = state.lastForwardPressed && !forwardPressed && isArmed(state, gameTime)
            if (releaseTriggered) {
                state.sequence += 1
                val sequence = state.sequence
                LOGGER.info(
                    "[PredictIkReleaseDiag] seq={} phase=start side={} player={} game={} tick={} armedUntil={} preBuffered={}",
                    sequence,
                    sideOf(player),
                    player.id,
                    gameTime,
                    player.tickCount,
                    state.armedUntilGameTime,
                    state.preEntries.size,
                )
                while (state.preEntries.isNotEmpty()) {
                    LOGGER.info("[PredictIkReleaseDiag] seq={} phase=pre {}", sequence, state.preEntries.removeFirst())
                }
                // `emitActiveLocked` consumes one count at once, so the window holds the
                // triggering snapshot plus 319 further entries.
                state.postEntriesRemaining = POST_ENTRY_LIMIT
                emitActiveLocked(state, player, snapshot)
            } else {
                recordLocked(state, player, snapshot, gameTime)
            }

            // This is updated on every call, armed or not, so the edge detection carries across
            // calls.
            state.lastForwardPressed = forwardPressed
        }
    }

    fun record(entity: Entity?, stage: String, details: String) {
        if (!shouldRecord(entity, stage)) return
        // `shouldRecord` already returned false for non-players, so this check always passes; it
        // serves to smart-cast `entity` to `Player`.
        require(entity is Player)
        if (stage in ALWAYS_ON_STAGES) {
            LOGGER.info("[PredictIkReleaseDiag] seq=-1 phase=always {}", formatLine(entity, stage, details))
            return
        }
        // Non-always stages only feed an existing state and never create one.
        // `observeForwardRelease` or `recordPathBuildChoice` must have created it first.
        val state = STATES[stateKey(entity)] ?: return
        synchronized(state) {
            recordLocked(state, entity, formatLine(entity, stage, details), entity.level().gameTime)
        }
    }

    fun shouldRecord(entity: Entity?, stage: String): Boolean {
        if (entity !is Player) return false
        // The perf-only flag silences every stage, including the always-on ones.
        if (isPerfOnlyEnabled()) return false
        if (stage in ALWAYS_ON_STAGES) return alwaysOnDiagnosticsEnabled()
        return STATES.containsKey(stateKey(entity))
    }

    /**
     * The lambda builds the details string only after `shouldRecord` passes; `shouldRecord` then
     * runs a second time inside the non-inline `record`.
     */
    inline fun record(entity: Entity?, stage: String, details: () -> String) {
        if (!shouldRecord(entity, stage)) return
        record(entity, stage, details())
    }

    fun recordPathBuildChoice(
        entity: Entity?,
        effectorId: String,
        authorityReason: String?,
        rawSwingSource: String?,
        rebuildReason: String?,
        supportId: String?,
    ) {
        val player = entity as? Player ?: return
        // This creates a state even for a player who was never armed, so later `record` calls for
        // that player pass `shouldRecord`. They are still dropped unless the window is armed or a
        // post window is running.
        val state = stateFor(player)
        synchronized(state) {
            val gameTime = player.level().gameTime
            val stats = state.buildChoiceStats
            // Counters reset after more than 80 ticks without a build. The `Long.MIN_VALUE`
            // sentinel skips this check on the first build, which also avoids overflow in the
            // subtraction.
            if (stats.lastBuildGameTime != Long.MIN_VALUE && gameTime - stats.lastBuildGameTime > BUILD_STATS_IDLE_RESET_TICKS) {
                stats.totalBuilds = 0
                stats.sideCounts.clear()
                stats.authorityCounts.clear()
                stats.swingSourceCounts.clear()
                stats.rebuildCounts.clear()
            }
            stats.lastBuildGameTime = gameTime
            stats.totalBuilds += 1
            incrementCount(stats.sideCounts, effectorId.lowercase())
            incrementCount(stats.authorityCounts, authorityReason ?: "null")
            incrementCount(stats.swingSourceCounts, rawSwingSource ?: "null")
            incrementCount(stats.rebuildCounts, rebuildReason ?: "null")
            // A summary is logged on build 1, 8, 16 and so on. After a reset the count restarts at
            // 1, so a fresh summary is logged at once.
            if (stats.totalBuilds == 1 || stats.totalBuilds % BUILD_STATS_SUMMARY_INTERVAL == 0) {
                LOGGER.info(
                    "[PredictIkPathBuildStats] side={} player={} game={} tick={} total={} sideCounts={} authorityCounts={} swingSourceCounts={} rebuildCounts={} lastBuild=effector:{} authority:{} swingSource:{} rebuild:{} support:{}",
                    sideOf(player),
                    player.id,
                    gameTime,
                    player.tickCount,
                    stats.totalBuilds,
                    formatCountMap(stats.sideCounts),
                    formatCountMap(stats.authorityCounts),
                    formatCountMap(stats.swingSourceCounts),
                    formatCountMap(stats.rebuildCounts),
                    effectorId,
                    authorityReason ?: "null",
                    rawSwingSource ?: "null",
                    rebuildReason ?: "null",
                    supportId ?: "null",
                )
            }
        }
    }

    fun formatFloat(value: Number?): String {
        if (value == null) return "null"
        val number = value.toDouble()
        // NaN and infinities are printed through `toString` instead of the fixed four-decimal
        // format.
        if (!number.isFinite()) return number.toString()
        return "%.4f".format(Locale.ROOT, number)
    }

    fun formatVec3(value: Vec3?): String {
        if (value == null) return "null"
        return "(%.4f, %.4f, %.4f)".format(Locale.ROOT, value.x, value.y, value.z)
    }

    private fun recordLocked(state: WindowState, player: Player, snapshot: String, gameTime: Long) {
        // A running post window takes precedence over buffering. When neither a post window nor
        // arming is active, the snapshot is discarded.
        when {
            state.postEntriesRemaining > 0 -> emitActiveLocked(state, player, snapshot)
            isArmed(state, gameTime) -> {
                state.preEntries.addLast(snapshot)
                // The buffer is capped at 240 lines, dropping the oldest first.
                while (state.preEntries.size > PRE_ENTRY_LIMIT) {
                    state.preEntries.removeFirst()
                }
            }
        }
    }

    private fun emitActiveLocked(state: WindowState, player: Player, snapshot: String) {
        val sequence = state.sequence
        LOGGER.info("[PredictIkReleaseDiag] seq={} phase=post {}", sequence, snapshot)
        // The end line is logged once, on the call that brings the count to zero.
        state.postEntriesRemaining = (state.postEntriesRemaining - 1).coerceAtLeast(0)
        if (state.postEntriesRemaining == 0) {
            LOGGER.info(
                "[PredictIkReleaseDiag] seq={} phase=end side={} player={} game={} tick={}",
                sequence,
                sideOf(player),
                player.id,
                player.level().gameTime,
                player.tickCount,
            )
        }
    }

    private fun formatLine(player: Player, stage: String, details: String): String {
        return "stage=$stage side=${sideOf(player)} player=${player.id} game=${player.level().gameTime} " +
            "tick=${player.tickCount} $details"
    }

    private fun stateFor(player: Player): WindowState {
        return STATES.computeIfAbsent(stateKey(player)) { WindowState() }
    }

    /**
     * Removing the state ends any running window without an end line and discards the build
     * statistics.
     */
    fun clear(player: Player) {
        STATES.remove(stateKey(player))
    }

    private fun stateKey(player: Player): String {
        val side = if (player.level().isClientSide) "client" else "server"
        return "$side:${player.uuid}"
    }

    private fun sideOf(player: Player): String = if (player.level().isClientSide) "CLIENT" else "SERVER"

    private fun isPerfOnlyEnabled(): Boolean {
        return enabled("SPARK_GRAPH_PERF_ONLY", "spark.graph.perfOnly")
    }

    private fun isArmed(state: WindowState, gameTime: Long): Boolean = state.armedUntilGameTime >= gameTime

    private fun incrementCount(bucket: MutableMap<String, Int>, key: String) {
        bucket[key] = (bucket[key] ?: 0) + 1
    }

    private fun formatCountMap(bucket: Map<String, Int>): String {
        // The maps are `linkedMapOf` instances, so keys appear in the order they were first seen.
        return bucket.entries.joinToString(prefix = "{", postfix = "}") { "${it.key}=${it.value}" }
    }

    private fun alwaysOnDiagnosticsEnabled(): Boolean {
        return enabled("SPARK_PREDICT_IK_ALWAYS_DIAG", "spark.predictIk.alwaysDiag")
    }

    private fun enabled(envKey: String, propertyKey: String): Boolean {
        // The environment value must equal "true" ignoring case; `Boolean.getBoolean` likewise
        // reads the system property as true only for "true" ignoring case.
        return System.getenv(envKey)?.equals("true", ignoreCase = true) == true ||
            java.lang.Boolean.getBoolean(propertyKey)
    }

    /**
     * Mutable per-key state, changed only while holding its own monitor.
     */
    private data class WindowState(
        var lastForwardPressed: Boolean = false,
        var armedUntilGameTime: Long = Long.MIN_VALUE,
        var sequence: Long = 0L,
        var postEntriesRemaining: Int = 0,
        val preEntries: ArrayDeque<String> = ArrayDeque(),
        val buildChoiceStats: BuildChoiceStats = BuildChoiceStats(),
    )

    /**
     * Counts are keyed by the lowercased effector id and by the reason strings, with "null"
     * standing for a missing reason.
     */
    private data class BuildChoiceStats(
        var totalBuilds: Int = 0,
        var lastBuildGameTime: Long = Long.MIN_VALUE,
        val sideCounts: MutableMap<String, Int> = linkedMapOf(),
        val authorityCounts: MutableMap<String, Int> = linkedMapOf(),
        val swingSourceCounts: MutableMap<String, Int> = linkedMapOf(),
        val rebuildCounts: MutableMap<String, Int> = linkedMapOf(),
    )
}
