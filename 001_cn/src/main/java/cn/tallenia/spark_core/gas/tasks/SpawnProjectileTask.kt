/*
 * Invokes the spawn callback once during activation and finishes within the same call. It cancels
 * with "spawn_failed" on null. Otherwise it completes with one EntityTarget stored under both
 * "target_data" and "entity". Unlike SpawnActorTask, the map carries no entity id or UUID.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTargetData
import net.minecraft.world.entity.Entity

class SpawnProjectileTask(
    spec: AbilitySpec<*>,
    private val spawn: () -> Entity?,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    override fun activate() {
        val entity = spawn()
        finish(
            if (entity == null) {
                AbilityTaskResult.cancelled("spawn_failed")
            } else {
                val targetData = AbilityTargetData.EntityTarget(entity)
                AbilityTaskResult.completed(
                    targetData = mapOf(
                        "target_data" to targetData,
                        "entity" to targetData
                    )
                )
            }
        )
    }
}
