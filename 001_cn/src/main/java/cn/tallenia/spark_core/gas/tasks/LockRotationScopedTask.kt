/*
 * Adds the loose tag state.rotation.locked, or a caller-given tag, through AddLooseTagScopedTask.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayTag

class LockRotationScopedTask(
    spec: AbilitySpec<*>,
    private val tag: GameplayTag = GameplayTag("state.rotation.locked"),
) : AddLooseTagScopedTask(spec, setOf(tag))
