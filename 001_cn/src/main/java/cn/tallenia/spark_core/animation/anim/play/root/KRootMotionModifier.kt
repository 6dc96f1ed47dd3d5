/*
 * Tracks the lifecycle of a root motion modifier across a playback time window, for subclasses to
 * build on. Each `update` copies the frame's values from the context and, based on
 * `previousPosition`, either marks the modifier for removal or activates it. `setState` turns a
 * requested state into an event for a private KStateMachine. The entry action of each machine
 * state writes `state` and calls `onStateChanged` with the prior value. Declared transitions only
 * move forward: WAITING to ACTIVE, DISABLED or MARKED_FOR_REMOVAL; ACTIVE to DISABLED or
 * MARKED_FOR_REMOVAL; DISABLED to MARKED_FOR_REMOVAL.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import ru.nsk.kstatemachine.event.Event
import ru.nsk.kstatemachine.state.initialState
import ru.nsk.kstatemachine.state.invoke
import ru.nsk.kstatemachine.state.onEntry
import ru.nsk.kstatemachine.state.state
import ru.nsk.kstatemachine.state.transition
import ru.nsk.kstatemachine.statemachine.createStdLibStateMachine
import ru.nsk.kstatemachine.statemachine.processEventBlocking

abstract class KRootMotionModifier : RootMotionModifier {

    /**
     * The window is half-open, from start up to but not including end, and is compared against
     * `previousPosition`. If both bounds stay 0, a first update with a previous position of 0
     * marks the modifier for removal at once.
     */
    var windowStartTime: Float = 0f
    var windowEndTime: Float = 0f

    var previousPosition: Float = 0f
    var currentPosition: Float = 0f
    var weight: Float = 0f
    var playRate: Float = 1f
    var deltaSeconds: Float = 0f

    // Declared before the state machine, whose start already enters the initial state
    final override var state: RootMotionModifierState = RootMotionModifierState.WAITING
        private set

    private val stateMachine = createStdLibStateMachine {

        val waiting = initialState("WAITING") {
            onEntry {
                // At machine start `state` is already WAITING, so this hook call is skipped then.
                val lastOwnState = state
                state = RootMotionModifierState.WAITING
                if (lastOwnState != state) {
                    onStateChanged(lastOwnState)
                }
            }
        }
        val active = state("ACTIVE") {
            onEntry {
                val lastOwnState = state
                state = RootMotionModifierState.ACTIVE
                if (lastOwnState != state) {
                    onStateChanged(lastOwnState)
                }
            }
        }
        val disabled = state("DISABLED") {
            onEntry {
                val lastOwnState = state
                state = RootMotionModifierState.DISABLED
                if (lastOwnState != state) {
                    onStateChanged(lastOwnState)
                }
            }
        }
        val markedForRemoval = state("MARKED_FOR_REMOVAL") {
            onEntry {
                val lastOwnState = state
                state = RootMotionModifierState.MARKED_FOR_REMOVAL
                if (lastOwnState != state) {
                    onStateChanged(lastOwnState)
                }
            }
        }

        waiting {
            // MARKED_FOR_REMOVAL declares no outgoing transitions, and no state declares one back
            // to WAITING.
            transition<ActivateEvent> { targetState = active }
            transition<DisableEvent> { targetState = disabled }
            transition<MarkForRemovalEvent> { targetState = markedForRemoval }
        }

        active {
            transition<DisableEvent> { targetState = disabled }
            transition<MarkForRemovalEvent> { targetState = markedForRemoval }
        }

        disabled {
            transition<MarkForRemovalEvent> { targetState = markedForRemoval }
        }

    }

    override fun update(context: RootMotionUpdateContext) {
        previousPosition = context.previousPosition
        currentPosition = context.currentPosition
        weight = context.weight
        playRate = context.playRate
        deltaSeconds = context.deltaSeconds

        // This check runs before activation. With a window of 1 to 2, a previous position of 2.0
        // goes straight to removal and never activates.
        if (previousPosition >= windowEndTime) {
            setState(RootMotionModifierState.MARKED_FOR_REMOVAL)
            return
        }
        // The modifier activates only from WAITING, so a DISABLED modifier stays disabled inside
        // the window.
        if (previousPosition in windowStartTime..<windowEndTime && state == RootMotionModifierState.WAITING) {
            setState(RootMotionModifierState.ACTIVE)
        }
    }

    /**
     * Runs from the entry action, after `state` already holds the new value.
     */
    protected open fun onStateChanged(lastState: RootMotionModifierState) {}

    final override fun setState(newState: RootMotionModifierState) {
        if (state == newState) {
            return
        }
        when (newState) {
            // WAITING is never re-entered, so a request for it is ignored.
            RootMotionModifierState.WAITING -> Unit
            RootMotionModifierState.ACTIVE -> stateMachine.processEventBlocking(ActivateEvent)
            RootMotionModifierState.DISABLED -> stateMachine.processEventBlocking(DisableEvent)
            RootMotionModifierState.MARKED_FOR_REMOVAL -> stateMachine.processEventBlocking(MarkForRemovalEvent)
        }
    }

    /**
     * These events are private, so only `setState` can drive the machine.
     */
    private interface ModifierEvent : Event
    private object ActivateEvent : ModifierEvent
    private object DisableEvent : ModifierEvent
    private object MarkForRemovalEvent : ModifierEvent

}
