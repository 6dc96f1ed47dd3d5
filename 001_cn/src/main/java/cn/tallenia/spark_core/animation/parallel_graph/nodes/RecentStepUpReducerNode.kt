/*
 * Tracks a short-lived "recent step-up" episode for stair climbing, one physics tick at a time.
 * Each update reads the sensor map from the "sensor" input and the node's previous state from the
 * memory store. It then decides whether a valid step-up triggers, decays the episode otherwise,
 * and separately keeps a continuous-stair latch with a miss counter. The resulting state map is
 * written back under "stair_episode:state", emitted as a snapshot parameter plus one parameter per
 * field, and returned as the node's output. Only the update path carries state; plain evaluation
 * yields an empty map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import kotlin.math.ceil

/**
 * 最近台阶响应状态机：
 * - 起步触发：有台阶上下文 + 上台时进入激活。
 * - 保持策略：无台阶时按窗口衰减回落，连续台阶短暂 miss 时短保持。
 * - 输出：生成稳定状态 + 参数写回。
 */
class RecentStepUpReducerNode : NodeInstance() {
    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("sensor", DataType.ANY, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("state", DataType.ANY, false)
        )
    }

    /**
     * Declares the two update-side behaviours this node uses: reading and writing its own
     * memory-store entry, and emitting parameter commands through the command sink.
     */
    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.UPDATE_STATEFUL,
        NodeCapability.UPDATE_COMMAND
    )

    /**
     * Plain evaluation does no state tracking and returns an empty map; all episode logic lives in
     * onUpdateEvaluate.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(emptyMap<String, Any>())
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val sensor = UpdateNodeSupport.asMap(getInputOrNull("sensor"))
        // Previous state is the map this method wrote on its last update. Keys are normalised to
        // strings, and a missing or non-map entry becomes an empty map, so every lookup below
        // falls back to its default.
        val previous = (updateContext.memoryStore.read(id, "stair_episode:state") as? Map<*, *>)
            ?.mapKeys { it.key.toString() }
            ?: emptyMap()

        // The stored tick of the last update detects repeat evaluations within one physics tick.
        // With no previous state the default parses to Long.MIN_VALUE, so a first update counts as
        // a new tick.
        val previousTick = UpdateNodeSupport.coerceString(
            previous["last_sync_game_time"],
            "${Long.MIN_VALUE}"
        ).toLongOrNull()
        val currentTick = updateContext.physicsTick
        // When true, triggering is suppressed, progress is held and the latch miss counter does
        // not advance, so evaluating several times in one tick does not speed up the decay.
        val sameMcTick = previousTick == currentTick

        val enabled = UpdateNodeSupport.coerceBoolean(sensor["enabled"], true)
        val stairsDetected = UpdateNodeSupport.coerceBoolean(sensor["stairs_detected"], false)
        val verticalDelta = UpdateNodeSupport.coerceFloat(sensor["vertical_delta"], 0f)
        val onGround = UpdateNodeSupport.coerceBoolean(sensor["on_ground"], false)
        val jumping = UpdateNodeSupport.coerceBoolean(sensor["jumping"], false)
        val wantsMove = UpdateNodeSupport.coerceFloat(sensor["wants_move"], 0f)
        val minStepHeight = UpdateNodeSupport.coerceFloat(sensor["min_step_height"], 0.1f)
        val maxStepHeight = UpdateNodeSupport.coerceFloat(sensor["max_step_height"], 0.6f)
        // Step height must be finite and within [min, max], with a 1e-4 tolerance on the upper
        // bound. With the defaults 0.1 and 0.6, a delta of 0.35 passes while 0.05, 0.8 and NaN
        // fail.
        val validStepHeight =
            !sameMcTick &&
                verticalDelta.isFinite() &&
                verticalDelta >= minStepHeight &&
                verticalDelta <= (maxStepHeight + 1.0e-4f)

        // Stair context also counts if the previous update saw stairs, so a step-up on the first
        // tick after detection drops still triggers.
        val hasStairContext =
            stairsDetected || UpdateNodeSupport.coerceBoolean(previous["stairs_detected"], false)
        // A trigger needs all of these: a new tick, enabled, grounded, not jumping, a move intent
        // of at least 0.05, a valid step height and stair context.
        val shouldTriggerRecentStepUp =
            !sameMcTick &&
                enabled &&
                onGround &&
                !jumping &&
                wantsMove >= 0.05f &&
                validStepHeight &&
                hasStairContext

        val recentWindowTicks = UpdateNodeSupport.coerceInt(sensor["recent_window_ticks"], 4).coerceAtLeast(1)
        val previousWindow = UpdateNodeSupport.coerceInt(previous["recent_step_up_window_ticks"], recentWindowTicks)
        // A trigger takes the sensor's window. Otherwise the window stored at the last trigger is
        // kept, so a decay already under way is not rescaled; a non-positive stored value falls
        // back to the sensor's window.
        val recentWindow = if (shouldTriggerRecentStepUp) {
            recentWindowTicks
        } else {
            previousWindow.takeIf { it > 0 } ?: recentWindowTicks
        }.coerceAtLeast(1)

        // recentWindow is at least 1, so the decay step lies in (0, 1].
        val decayPerTick = (1f / recentWindow.toFloat()).coerceAtLeast(0f)
        val previousProgress = UpdateNodeSupport.coerceFloat(previous["recent_step_up_progress"], 0f)
        // A trigger resets progress to 1; otherwise it falls by 1/window per physics tick. With a 4-tick
        // window: 1, 0.75, 0.5, 0.25, 0.
        val progress = if (shouldTriggerRecentStepUp) {
            1f
        } else if (sameMcTick) {
            previousProgress
        } else if (previousProgress > 0f) {
            (previousProgress - decayPerTick).coerceAtLeast(0f)
        } else {
            0f
        }.coerceIn(0f, 1f)

        // The small threshold treats float residue from repeated subtraction as zero; with a
        // 3-tick window, three steps of 1/3 may not land exactly on 0.
        val active = progress > 1.0e-4f
        val alpha = if (active) progress else 0f

        val continuousCandidate = UpdateNodeSupport.coerceBoolean(sensor["continuous_stair_candidate"], false)
        val stairPathContinuationActive = UpdateNodeSupport.coerceBoolean(sensor["stair_path_continuation_active"], false)
        // Sets how many consecutive new ticks without a continuous-stair candidate the latch
        // tolerates before it releases.
        val releaseTicks = UpdateNodeSupport.coerceInt(sensor["continuous_release_ticks"], 3).coerceAtLeast(1)

        val previousActive = UpdateNodeSupport.coerceBoolean(previous["active"], false)
        val previousRecentStepUp = UpdateNodeSupport.coerceBoolean(previous["recent_step_up"], false)
        val previousLatched = UpdateNodeSupport.coerceBoolean(previous["continuous_latched"], false)
        val previousMissTicks = UpdateNodeSupport.coerceInt(previous["continuous_stair_miss_ticks"], 0)

        // When this is false, the latch and its miss counter are cleared outright, whatever the
        // candidate flags say.
        val canKeepLatch = shouldKeepContinuousStairProbeLatch(
            enabled = enabled,
            onGround = onGround,
            jumping = jumping,
            wantsMove = wantsMove,
            minMoveIntent = 0.05f,
            previousActive = previousActive,
            previousRecent = previousRecentStepUp,
            previousLatched = previousLatched,
            continuousCandidate = continuousCandidate,
            stairPathContinuationActive = stairPathContinuationActive
        )

        // Miss ticks reset whenever a candidate is seen and grow by one per new tick while latched
        // without one; a repeat evaluation in the same tick keeps the count.
        val continuousMissTicks = when {
            !canKeepLatch -> 0
            continuousCandidate -> 0
            previousLatched && !sameMcTick -> previousMissTicks + 1
            previousLatched -> previousMissTicks
            else -> 0
        }
        // With releaseTicks 3, the latch survives miss counts 1 and 2 and releases when the count
        // reaches 3; a candidate re-latches at once.
        val continuousLatched = when {
            !canKeepLatch -> false
            continuousCandidate -> true
            previousLatched -> continuousMissTicks < releaseTicks
            else -> false
        }

        // Height comes from the triggering delta and is carried forward while the previous state
        // still reported a recent step-up; the output zeroes it once the episode is inactive.
        val recentStepUpHeight = when {
            shouldTriggerRecentStepUp -> verticalDelta.coerceAtLeast(0f)
            UpdateNodeSupport.coerceBoolean(previous["recent_step_up"], false) ->
                UpdateNodeSupport.coerceFloat(previous["recent_step_up_height"], 0f)
            else -> 0f
        }
        // Gives the remaining ticks, rounded up: with window 4, progress 0.75 gives 3 and 0.25
        // gives 1, and any active progress reports at least 1.
        val timerTicks = if (!active) {
            0
        } else {
            ceil(progress.toDouble() * recentWindow).toInt().coerceAtLeast(1)
        }

        // A positive sensor value wins; otherwise the last value is held while latched or active,
        // then drops to 0.
        val forwardProbeUsed = when {
            UpdateNodeSupport.coerceFloat(sensor["forward_probe_used"], 0f) > 1.0e-4f ->
                UpdateNodeSupport.coerceFloat(sensor["forward_probe_used"], 0f)
            continuousLatched -> UpdateNodeSupport.coerceFloat(previous["forward_probe_used"], 0f)
            active -> UpdateNodeSupport.coerceFloat(previous["forward_probe_used"], 0f)
            else -> 0f
        }

        // Follows the same rule as the probe value above, except that stair detection also holds
        // the previous lock value.
        val forwardProbeLockUsed = when {
            UpdateNodeSupport.coerceFloat(sensor["forward_probe_lock_used"], 0f) > 1.0e-4f ->
                UpdateNodeSupport.coerceFloat(sensor["forward_probe_lock_used"], 0f)
            stairsDetected -> UpdateNodeSupport.coerceFloat(previous["forward_probe_lock_used"], 0f)
            continuousLatched -> UpdateNodeSupport.coerceFloat(previous["forward_probe_lock_used"], 0f)
            active -> UpdateNodeSupport.coerceFloat(previous["forward_probe_lock_used"], 0f)
            else -> 0f
        }

        val phase = if (active) "recent_step_up" else "idle"
        // The first match wins: a trigger, then decay with or without the latch, then the latch
        // alone. Only when nothing is active does it report why, checking disabled, jumping,
        // airborne, stairs and move intent in that order.
        val debugReason = when {
            shouldTriggerRecentStepUp -> "recent_step_up"
            continuousLatched && active -> "recent_step_up:decay:continuous"
            active -> "recent_step_up:decay"
            continuousLatched -> "continuous_stair_latched"
            else -> when {
                !enabled -> "disabled"
                jumping -> "jumping"
                !onGround -> if (canKeepLatch) "airborne:continuous_window" else "airborne"
                stairsDetected -> "stairs_detected"
                wantsMove < 0.05f -> "idle:no_move"
                else -> "idle"
            }
        }

        // The map keeps insertion order, and the same instance is stored, emitted as the snapshot
        // and returned. Inactive fields are zeroed and recent_step_up mirrors active.
        // last_sync_game_time feeds the same-tick check on the next update.
        val state = linkedMapOf<String, Any?>(
            "active" to active,
            "phase" to phase,
            "alpha" to alpha,
            "step_height" to if (active) recentStepUpHeight else 0f,
            "forward_probe_used" to forwardProbeUsed,
            "forward_probe_lock_used" to forwardProbeLockUsed,
            "continuous_latched" to continuousLatched,
            "continuous_stair_miss_ticks" to if (continuousLatched) continuousMissTicks else 0,
            "recent_step_up" to active,
            "recent_step_up_progress" to if (active) progress else 0f,
            "recent_step_up_height" to if (active) recentStepUpHeight else 0f,
            "recent_step_up_timer" to timerTicks.toFloat(),
            "recent_step_up_window_ticks" to recentWindow,
            "stairs_detected" to stairsDetected,
            "debug_reason" to debugReason,
            "last_sync_game_time" to updateContext.physicsTick,
            "ik_override" to if (active || stairsDetected) 1.0f else 0.0f
        )

        // The next update reads this entry as its previous state.
        updateContext.memoryStore.write(id, "stair_episode:state", state)
        updateContext.commandSink.emit(GraphCommand.WriteParameter("spark.stair_episode_state_snapshot", state))
        // Per-field parameters encode booleans as 1 or 0 floats. Height, timer and IK override are
        // read back from the state map so they match the zeroed values stored there.
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_active", if (active) 1f else 0f))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_phase", phase))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_alpha", alpha))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_step_height", state["step_height"]))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_forward_probe_used", forwardProbeUsed))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_forward_probe_lock_used", forwardProbeLockUsed))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_continuous_latched", if (continuousLatched) 1f else 0f))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_recent_step_up", if (active) 1f else 0f))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_recent_step_up_height", state["recent_step_up_height"]))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_recent_step_up_timer", state["recent_step_up_timer"]))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_stairs_detected", if (stairsDetected) 1f else 0f))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_debug_reason", debugReason))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_ik_override", state["ik_override"]))
        return NodeOutput.fromAny(state)
    }
}
