/*
 * Keeps a hitbox window open for a number of ticks. activate builds a runtime key from the owner
 * entity, the ability scope and the optional window key, opens the window, adds the optional loose
 * tag and calls onOpen. tick counts down and finishes with a completed result at zero. onDestroy
 * removes the tag, closes the window by its key and calls onClose.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.GameplayTag
import cn.tallenia.spark_core.gas.HitboxWindowRuntime

import net.minecraft.world.entity.Entity

class OpenHitboxWindowTask(
    spec: AbilitySpec<*>,
    private val windowTag: GameplayTag?,
    private val durationTicks: Int,
    private val windowKey: String? = null,
    private val onOpen: () -> Unit = {},
    private val onClose: () -> Unit = {},
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {
    // A zero or negative duration becomes 0, so the task closes during activate.
    private var remaining = durationTicks.coerceAtLeast(0)
    private var runtimeKey: HitboxWindowRuntime.WindowKey? = null

    override fun activate() {
        val owner = spec.asc.owner
        runtimeKey = HitboxWindowRuntime.key(owner as? Entity, abilityScopeId(spec), windowKey)
        HitboxWindowRuntime.open(owner as? Entity, runtimeKey, HitboxWindowRuntime.WindowConfig(true))
        windowTag?.let { spec.asc.addLooseTag(it) }
        onOpen()
        if (remaining == 0) close(AbilityTaskResult.completed())
    }

    override fun tick() {
        if (remaining <= 0) return
        remaining--
        if (remaining <= 0) close(AbilityTaskResult.completed())
    }

    override fun onDestroy(ownerFinished: Boolean) {
        windowTag?.let { spec.asc.removeLooseTag(it) }
        HitboxWindowRuntime.close(runtimeKey)
        onClose()
    }

    private fun close(result: AbilityTaskResult) {
        finish(result)
    }
}
