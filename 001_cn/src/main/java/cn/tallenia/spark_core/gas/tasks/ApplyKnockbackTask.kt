/*
 * Pushes a list of living targets with a given strength on activation, then finishes at once with
 * the target count reported by the combat helper.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityCombatEffects
import cn.tallenia.spark_core.gas.AbilitySpec
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

class ApplyKnockbackTask(
    spec: AbilitySpec<*>,
    private val targets: List<LivingEntity>,
    private val strength: Double,
    private val direction: Vec3? = null,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(
    spec,
    onFinished
) {
    override fun activate() {
        // As in the damage task, a non-Entity owner arrives as null.
        val result = AbilityCombatEffects.applyKnockback(spec.asc.owner as? Entity, targets, strength, direction)
        finish(AbilityTaskResult.completed(mapOf("target_count" to result.targetCount)))
    }
}
