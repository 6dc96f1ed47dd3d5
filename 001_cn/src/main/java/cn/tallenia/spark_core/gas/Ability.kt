package cn.tallenia.spark_core.gas

/**
 * What an ability does when it is activated. One instance serves one [AbilitySpec]; the ability
 * queues its tasks through [readyForActivation] and ends through [AbilitySpec.endAbility].
 */
abstract class Ability {
    /**
     * Asked after the component's own checks. Returning false refuses activation before any
     * lifecycle event is fired.
     */
    open fun canActivate(spec: AbilitySpec<*>, context: ActivationContext): Boolean = true

    open fun activate(spec: AbilitySpec<*>, context: ActivationContext) {}

    /** Starts [task] on its spec; a spec that is no longer active ends it at once. */
    protected fun readyForActivation(task: AbilityTask) {
        task.spec.startTask(task)
    }
}
