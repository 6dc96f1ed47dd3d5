/*
 * Applies one gameplay effect spec to the ability's own system component and finishes at once,
 * with either the new effect's handle id or a cancellation.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayEffectHandle
import cn.tallenia.spark_core.gas.GameplayEffectSpec

class ApplyGameplayEffectTask(
    spec: AbilitySpec<*>,
    private val effect: GameplayEffectSpec,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    override fun activate() {
        val handle = spec.asc.applyGameplayEffect(effect)
        // A NONE handle means the effect was not applied (blocked by immunity)
        if (handle == GameplayEffectHandle.NONE) {
            finish(AbilityTaskResult.cancelled("blocked_immunity"))
        } else {
            // Only the handle's id goes into the result, under "effect_handle", so listeners get a
            // plain value rather than the handle object.
            finish(AbilityTaskResult.completed(mapOf("effect_handle" to handle.id)))
        }
    }
}
