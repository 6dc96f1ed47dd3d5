/*
 * Runs a spawn callback once at activation and finishes right away. It cancels with "spawn_failed"
 * when the callback returns null. Otherwise it completes with a map that exposes the entity as
 * target data, along with its numeric id and its UUID string.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTargetData
import net.minecraft.world.entity.Entity

class SpawnActorTask(
    spec: AbilitySpec<*>,
    private val spawn: () -> Entity?,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    override fun activate() {
        val entity = spawn()
        if (entity == null) {
            finish(AbilityTaskResult.cancelled("spawn_failed"))
            return
        }
        val targetData = AbilityTargetData.EntityTarget(entity)
        // "target_data" and "entity" hold the same EntityTarget, so readers of either key get the
        // same target.
        finish(
            AbilityTaskResult.completed(
                targetData = mapOf(
                    "target_data" to targetData,
                    "entity" to targetData,
                    "entity_id" to entity.id,
                    "uuid" to entity.uuid.toString()
                )
            )
        )
    }
}
