/*
 * Drives a state graph runtime for as long as an ability task lives. Activation builds and starts
 * the runtime, registers one listener for each distinct tag path among the listen, completed and
 * cancelled tags, and arms an optional tick countdown. Each tick advances the runtime by 0.05
 * seconds and counts down. A failed start, a matching completed or cancelled event, or the
 * countdown reaching zero reports a result through onFinished and ends the task. Destruction
 * unregisters the same listeners and stops the runtime.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.Ability
import cn.tallenia.spark_core.gas.AbilityEvent
import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTask
import cn.tallenia.spark_core.gas.ActivationContext
import cn.tallenia.spark_core.gas.GameplayTag
import net.minecraft.resources.ResourceLocation

class RunStateGraphAbilityTask(
    spec: AbilitySpec<*>,
    private val ability: Ability,
    private val activationContext: ActivationContext,
    private val stateGraphId: ResourceLocation,
    private val graphInstanceId: String?,
    private val autoTagPrefix: String?,
    private val listenTag: GameplayTag?,
    private val listenGraphEvent: String?,
    private val completedTag: GameplayTag?,
    private val cancelledTag: GameplayTag?,
    timeoutTicks: Int,
    private val onFinished: (AbilityTaskResult) -> Unit
) : AbilityTask(spec) {
    private var runtime: AbilityStateGraphRuntime? = null
    // A negative value disables the timeout
    private var remainingTicks = timeoutTicks
    /**
     * Set by finish so that onFinished runs at most once, even when more than one finishing path
     * fires.
     */
    private var signalled = false

    override fun activate() {
        val runtime = AbilityStateGraphRuntime(
            stateGraphId = stateGraphId,
            graphInstanceId = graphInstanceId,
            autoTagPrefix = autoTagPrefix,
            spec = spec,
            ability = ability,
            activationContext = activationContext
        )
        this.runtime = runtime
        // If start returns false, the task ends before any listener is registered, with a
        // cancelled result that carries the graph id.
        if (!runtime.start()) {
            finish(
                AbilityTaskResult.cancelled(
                    reason = "missing_state_graph"
                ).copy(stateGraphId = stateGraphId.toString())
            )
            return
        }

        // distinctBy on path gives tags that share a path a single registration. onDestroy filters
        // the tags the same way, so it unregisters the same set.
        listOfNotNull(listenTag, completedTag, cancelledTag)
            .distinctBy { it.path }
            .forEach { tag ->
                spec.asc.registerListener(tag, spec, listener)
            }

        // A timeout of zero ends the task during activation, after the graph has already started
        // and the listeners are in place.
        if (remainingTicks == 0) {
            finish(AbilityTaskResult.timeout().copy(
                stateName = runtime.currentStateName.orEmpty(),
                stateGraphId = stateGraphId.toString()
            ))
        }
    }

    override fun tick() {
        if (isFinished()) return
        // One game tick in seconds
        runtime?.tick(0.05)
        // A negative countdown never times out. With timeoutTicks 3, the count drops to 2, 1 and
        // then 0, so the task times out on the third tick.
        if (remainingTicks < 0) return
        remainingTicks--
        if (remainingTicks <= 0) {
            finish(
                AbilityTaskResult.timeout().copy(
                    stateName = runtime?.currentStateName.orEmpty(),
                    stateGraphId = stateGraphId.toString()
                )
            )
        }
    }

    override fun onDestroy(ownerFinished: Boolean) {
        listOfNotNull(listenTag, completedTag, cancelledTag)
            .distinctBy { it.path }
            .forEach { tag ->
                spec.asc.unregisterListener(tag, spec, listener)
            }
        runtime?.stop()
        runtime = null
    }

    /**
     * The completed tag is checked first, so an event that matches both tags finishes as
     * completed. Any other event, including one for listenTag, only forwards listenGraphEvent to
     * the runtime, and only when that is set.
     */
    private val listener: (AbilityEvent) -> Unit = { event ->
        when {
            completedTag != null && event.tag.matches(completedTag) -> {
                finish(
                    AbilityTaskResult.completed(event).copy(
                        stateName = runtime?.currentStateName.orEmpty(),
                        stateGraphId = stateGraphId.toString()
                    )
                )
            }

            cancelledTag != null && event.tag.matches(cancelledTag) -> {
                finish(
                    AbilityTaskResult.cancelled(
                        reason = "cancel_event",
                        targetData = event.payload
                    ).copy(
                        event = event,
                        stateName = runtime?.currentStateName.orEmpty(),
                        stateGraphId = stateGraphId.toString()
                    )
                )
            }

            else -> {
                if (listenGraphEvent != null) {
                    runtime?.triggerEvent(listenGraphEvent)
                }
            }
        }
    }

    /**
     * The result is delivered before end(false), so the callback still sees the runtime alive.
     */
    private fun finish(result: AbilityTaskResult) {
        if (signalled) return
        signalled = true
        onFinished(result)
        end(false)
    }
}
