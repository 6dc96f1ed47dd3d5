/*
 * Applies mesh-compensation commands to an AnimController by writing its meshCompensation fields,
 * one command per apply call, and can trace each change. apply first records which source wrote
 * during the current tick. It then snapshots the controller state, mutates fields according to the
 * command variant, snapshots again, and logs the pair only when they differ. Tracing runs only
 * while both the runtime diagnostics flag and info logging are on. writerTick and writerSources
 * are the only state kept between calls, and they exist to report ticks in which several sources
 * wrote.
 */
package cn.tallenia.spark_core.animation.ik.pause

import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import org.slf4j.Logger
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

internal class MeshCompGateway(
    private val animController: AnimController,
    private val logger: Logger
) {
    /**
     * Supplies the tick and frame that group and label trace output; the dy values are only
     * printed and default to 0.0.
     */
    data class DebugContext(
        val entity: Entity?,
        val tick: Long,
        val frameIndex: Long,
        val reqDy: Double = 0.0,
        val appliedDy: Double = 0.0,
        val targetDy: Double = 0.0
    )

    /**
     * Long.MIN_VALUE is also the tick used when no DebugContext is given, so all calls without
     * debug data share one grouping bucket.
     */
    private var writerTick: Long = Long.MIN_VALUE
    /**
     * The linked set keeps first-write order for the joined source list, and repeated writes from
     * one source collapse to a single entry.
     */
    private val writerSources = linkedSetOf<String>()

    fun apply(command: MeshCompCommand, debug: DebugContext? = null) {
        trackWriters(command, debug)
        // Taken before any mutation so logCommand can compare it against the state after the
        // command.
        val before = snapshot()
        when (command) {
            is MeshCompCommand.SetTargetOffset -> {
                animController.meshCompensationTargetOffsetY = command.offsetY
                // A NaN or infinite override becomes null, and a negative one is clamped, so -2.0
                // is stored as 0.0.
                animController.meshCompensationFollowSpeedOverride =
                    command.followSpeedOverride?.takeIf { it.isFinite() }?.coerceAtLeast(0.0)
                // Snapping moves the current offset straight to the target and zeroes its
                // velocity, so no follow motion remains.
                if (command.snapCurrent) {
                    animController.meshCompensationOffsetY = command.offsetY
                    animController.meshCompensationOffsetVelY = 0.0
                }
            }

            is MeshCompCommand.SetHoldTicks -> {
                val incoming = command.holdTicks.coerceAtLeast(0)
                // With mergeMax the longer hold wins: existing 5 and incoming 3 keeps 5, while
                // without it the value becomes 3. A negative incoming value counts as 0.
                animController.meshCompensationHoldTicks =
                    if (command.mergeMax) max(animController.meshCompensationHoldTicks, incoming) else incoming
            }

            is MeshCompCommand.SetAuthoritativeLock -> {
                animController.meshCompensationAuthoritativeLock = command.locked
            }

            is MeshCompCommand.SetActive -> {
                animController.meshCompensationActive = command.active
                // Deactivating also drops any follow-speed override, so reactivation starts
                // without one.
                if (!command.active) {
                    animController.meshCompensationFollowSpeedOverride = null
                }
            }

            is MeshCompCommand.Clear -> {
                // Clear always deactivates, zeroes the hold and removes the override, while the
                // lock and the offsets are reset only when their flags ask for it.
                animController.meshCompensationActive = false
                animController.meshCompensationHoldTicks = 0
                animController.meshCompensationFollowSpeedOverride = null
                if (command.clearLock) {
                    animController.meshCompensationAuthoritativeLock = false
                }
                if (command.clearOffset) {
                    animController.meshCompensationTargetOffsetY = 0.0
                    animController.meshCompensationOffsetY = 0.0
                }
            }

            is MeshCompCommand.HardReset -> {
                animController.resetMeshCompensation()
            }
        }
        logCommand(command, before, snapshot(), debug)
    }

    private fun snapshot(): State {
        return State(
            active = animController.meshCompensationActive,
            holdTicks = animController.meshCompensationHoldTicks,
            targetOffsetY = animController.meshCompensationTargetOffsetY,
            offsetY = animController.meshCompensationOffsetY,
            lock = animController.meshCompensationAuthoritativeLock,
            followSpeedOverride = animController.meshCompensationFollowSpeedOverride
        )
    }

    private fun trackWriters(command: MeshCompCommand, debug: DebugContext?) {
        // Writer tracking is skipped entirely when tracing is off, so writerTick and writerSources
        // stay untouched until tracing is turned on.
        if (!SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) return
        val tick = debug?.tick ?: Long.MIN_VALUE
        // Moving to a new tick empties the set: A then B at tick 10 logs "A,B", and A at tick 11
        // starts over with just A.
        if (tick != writerTick) {
            writerTick = tick
            writerSources.clear()
        }
        writerSources.add(command.sourceTag)
        // Logs on every write once two sources are present, so A, B, then A again at one tick logs
        // twice.
        if (writerSources.size > 1) {
            logger.info(
                "[MeshComp-Writer] event=multi_writer_tick tick={} frame={} sources={} latestSource={} reason={}",
                tick,
                debug?.frameIndex ?: -1L,
                writerSources.joinToString(","),
                command.sourceTag,
                command.reason
            )
        }
    }

    private fun logCommand(
        command: MeshCompCommand,
        before: State,
        after: State,
        debug: DebugContext?
    ) {
        if (!SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) return
        // This uses State's tolerant equals, so a change of 1e-9 or less in any double is not
        // logged.
        val changed = before != after
        if (!changed) return
        // Side is read from the entity's level, and it prints UNKNOWN without an entity; absent
        // debug values print as -1 or 0.0000.
        logger.info(
            "[MeshComp-Command] side={} id={} tick={} frame={} source={} reason={} cmd={} reqDy={} targetDy={} appliedDy={} before(active={},hold={},target={},off={},lock={},followOverride={}) after(active={},hold={},target={},off={},lock={},followOverride={})",
            debug?.entity?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN",
            debug?.entity?.id ?: -1,
            debug?.tick ?: -1L,
            debug?.frameIndex ?: -1L,
            command.sourceTag,
            command.reason,
            command::class.java.simpleName,
            "%.4f".format(Locale.ROOT, debug?.reqDy ?: 0.0),
            "%.4f".format(Locale.ROOT, debug?.targetDy ?: 0.0),
            "%.4f".format(Locale.ROOT, debug?.appliedDy ?: 0.0),
            before.active,
            before.holdTicks,
            "%.4f".format(Locale.ROOT, before.targetOffsetY),
            "%.4f".format(Locale.ROOT, before.offsetY),
            before.lock,
            before.followSpeedOverride?.let { "%.4f".format(Locale.ROOT, it) } ?: "null",
            after.active,
            after.holdTicks,
            "%.4f".format(Locale.ROOT, after.targetOffsetY),
            "%.4f".format(Locale.ROOT, after.offsetY),
            after.lock,
            after.followSpeedOverride?.let { "%.4f".format(Locale.ROOT, it) } ?: "null"
        )
    }

    /**
     * Holds the compensation fields that apply can change, and it is compared only to decide
     * whether a command changed anything.
     */
    data class State(
        val active: Boolean,
        val holdTicks: Int,
        val targetOffsetY: Double,
        val offsetY: Double,
        val lock: Boolean,
        val followSpeedOverride: Double?
    ) {
        // Doubles are compared with a small tolerance so float noise does not count as a change.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is State) return false
            if (active != other.active) return false
            if (holdTicks != other.holdTicks) return false
            if (abs(targetOffsetY - other.targetOffsetY) > 1.0e-9) return false
            if (abs(offsetY - other.offsetY) > 1.0e-9) return false
            if (lock != other.lock) return false
            // Two null overrides are equal; a null override against a number is not, whatever the
            // number's value.
            if (followSpeedOverride == null && other.followSpeedOverride == null) return true
            if (followSpeedOverride == null || other.followSpeedOverride == null) return false
            return abs(followSpeedOverride - other.followSpeedOverride) <= 1.0e-9
        }

        override fun hashCode(): Int {
            var result = active.hashCode()
            result = 31 * result + holdTicks
            result = 31 * result + targetOffsetY.hashCode()
            result = 31 * result + offsetY.hashCode()
            result = 31 * result + lock.hashCode()
            result = 31 * result + (followSpeedOverride?.hashCode() ?: 0)
            return result
        }
    }
}
