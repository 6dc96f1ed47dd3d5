/*
 * Adds the loose tag state.movement.locked, or a caller-given tag, through AddLooseTagScopedTask.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayTag

class LockMovementScopedTask(
    spec: AbilitySpec<*>,
    private val tag: GameplayTag = GameplayTag("state.movement.locked"),
) : AddLooseTagScopedTask(spec, setOf(tag))
