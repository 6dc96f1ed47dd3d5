/*
 * Turns a stream of locomotion contracts, one per update, into a transition (start, stop, pivot or
 * quick stop) with a direction, play rate and age. Each update compares the new contract with the
 * one from the previous call, so contracts must arrive in frame order. Call reset when that stream
 * breaks. The previous contract and last transition are mutable state, so one instance follows one
 * stream.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

import cn.tallenia.spark_core.animation.parallel_graph.input.LocomotionTransitionResolver.Config
import net.minecraft.util.Mth
import kotlin.math.abs
import kotlin.math.max

class LocomotionTransitionResolver(
    private val config: Config = Config(),
) {
    /**
     * The pivot threshold is in degrees between input yaw and velocity yaw. The default step is
     * used when a delta is negative or not finite.
     */
    data class Config(
        val pivotAngleThresholdDeg: Float = 135.0f,
        val quickStopSpeedThreshold: Float = 0.65f,
        val stopSpeedThreshold: Float = 0.05f,
        val defaultDeltaTimeSeconds: Float = 0.05f,
    )

    private var previous: LocomotionContract? = null
    private var lastTransition = LocomotionTransition()

    fun reset() {
        previous = null
        lastTransition = LocomotionTransition()
    }

    fun update(
        contract: LocomotionContract,
        deltaTimeSeconds: Float = config.defaultDeltaTimeSeconds,
    ): LocomotionTransition {
        val previousContract = previous
        val type = resolveType(previousContract, contract)
        val transition = if (type == LocomotionTransitionType.NONE) {
            LocomotionTransition()
        } else {
            LocomotionTransition(
                active = true,
                type = type,
                directionYawDeg = resolveDirectionYaw(type, previousContract, contract),
                playRate = resolvePlayRate(type, contract),
                ageSeconds = if (lastTransition.active && lastTransition.type == type) {
                    lastTransition.ageSeconds + deltaTimeSeconds.finiteDeltaTime()
                } else {
                    0.0f
                },
            )
        }
        previous = contract
        lastTransition = transition
        return transition
    }

    private fun resolveType(previousContract: LocomotionContract?, contract: LocomotionContract): LocomotionTransitionType {
        // The first update after construction or reset has nothing to compare with, so it never
        // reports a transition.
        if (previousContract == null) return LocomotionTransitionType.NONE
        // The checks run in priority order, so a pivot wins over quick stop, start and stop.
        if (isPivot(contract)) return LocomotionTransitionType.PIVOT
        if (previousContract.hasInput && !contract.hasInput && contract.speed > config.quickStopSpeedThreshold) {
            return LocomotionTransitionType.QUICK_STOP
        }
        if (!previousContract.shouldMove && contract.shouldMove && contract.hasInput) {
            return LocomotionTransitionType.START
        }
        // STOP matches only the update where movement intent ends, not every idle update. Moving
        // implies shouldMove, so the later STOP test can only match when this one already has.
        if (previousContract.shouldMove && !contract.hasInput && !contract.shouldMove) return LocomotionTransitionType.STOP
        if (previousContract.moving && !contract.hasInput && !contract.moving && !contract.shouldMove && contract.speed <= config.stopSpeedThreshold) {
            return LocomotionTransitionType.STOP
        }
        return LocomotionTransitionType.NONE
    }

    private fun isPivot(contract: LocomotionContract): Boolean {
        val velocityYaw = contract.velocityYawDeg ?: return false
        if (!contract.hasInput || !contract.hasVelocity) return false
        // wrapDegrees folds the difference into one turn. For example, input 170 and velocity -170
        // differ by 340, which wraps to -20, giving 20 degrees and no pivot.
        val angle = abs(Mth.wrapDegrees(contract.inputYawDeg - velocityYaw))
        return angle > config.pivotAngleThresholdDeg
    }

    private fun resolveDirectionYaw(
        type: LocomotionTransitionType,
        previousContract: LocomotionContract?,
        contract: LocomotionContract,
    ): Float = when (type) {
        LocomotionTransitionType.START, LocomotionTransitionType.PIVOT -> contract.inputYawDeg
        LocomotionTransitionType.STOP, LocomotionTransitionType.QUICK_STOP ->
            contract.velocityYawDeg ?: previousContract?.velocityYawDeg ?: contract.inputYawDeg
        LocomotionTransitionType.NONE -> 0.0f
    }.let(Mth::wrapDegrees)

    private fun resolvePlayRate(type: LocomotionTransitionType, contract: LocomotionContract): Float = when (type) {
        LocomotionTransitionType.START,
        LocomotionTransitionType.PIVOT,
        LocomotionTransitionType.STOP,
        LocomotionTransitionType.NONE -> 1.0f
        // Speed maps to a rate clamped to 1.0 through 1.5. For example, 0.8 gives 1.0, 1.2 gives
        // 1.2 and 2.0 gives 1.5.
        LocomotionTransitionType.QUICK_STOP -> max(1.0f, contract.speed).coerceIn(1.0f, 1.5f)
    }

    // Falls back to the configured step for non-finite or negative deltas.
    private fun Float.finiteDeltaTime(): Float = if (!isFinite() || this < 0.0f) config.defaultDeltaTimeSeconds else this
}
