/*
 * Runs a single forward trace for living targets in front of the owning entity as soon as it
 * activates, then finishes at once. It passes the filtered hits on as an entity list payload, or
 * cancels when the owner is not a living entity.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTargetData
import cn.tallenia.spark_core.gas.AbilityTargetQueries

import net.minecraft.world.entity.LivingEntity

class TraceHitTargetsTask(
    spec: AbilitySpec<*>,
    private val range: Double,
    private val radius: Double,
    private val maxTargets: Int = Int.MAX_VALUE,
    private val includeOwner: Boolean = false,
    private val filterTargets: (List<AbilityTargetData.EntityTarget>) -> List<AbilityTargetData.EntityTarget> = { it },
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    override fun activate() {
        val owner = spec.asc.owner as? LivingEntity
        if (owner == null) {
            finish(AbilityTaskResult.cancelled("owner_not_living"))
            return
        }
        // The maxTargets cap and includeOwner apply to the trace result, before filterTargets sees
        // the list.
        val targets = AbilityTargetQueries.traceForwardLivingTargets(owner, range, radius, maxTargets, includeOwner).targets
        finish(AbilityTaskResult.completed(payload = AbilityTargetData.EntityList(filterTargets(targets))))
    }
}
