/*
 * Deals a fixed damage amount to a list of living targets on activation, then finishes at once
 * with the hit count from the combat helper.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityCombatEffects
import cn.tallenia.spark_core.gas.AbilitySpec
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

class ApplyDamageEffectTask(
    spec: AbilitySpec<*>,
    private val targets: List<LivingEntity>,
    private val amount: Float,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(
    spec,
    onFinished
) {
    override fun activate() {
        // The safe cast passes a null source when the owner is not an Entity, instead of throwing.
        val result = AbilityCombatEffects.applyDamage(spec.asc.owner as? Entity, targets, amount)
        finish(AbilityTaskResult.completed(mapOf("hit_count" to result.hitCount)))
    }
}
