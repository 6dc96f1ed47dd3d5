/*
 * Builds an ability that plays one animation request and ends itself when that animation's task
 * reports back. On activate, optional scoped tasks add loose tags and lock movement or rotation,
 * then the request is resolved; a blank request ends the ability at once as cancelled. Otherwise a
 * play-and-wait task is queued whose callback goes to onAnimationFinished, which by default ends
 * the ability as cancelled unless the result is completed.
 */
package cn.tallenia.spark_core.gas.presets

import cn.tallenia.spark_core.gas.Ability
import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.ActivationContext
import cn.tallenia.spark_core.gas.GameplayTag
import cn.tallenia.spark_core.gas.tasks.AbilityTaskResult
import cn.tallenia.spark_core.gas.tasks.AddLooseTagScopedTask
import cn.tallenia.spark_core.gas.tasks.LockMovementScopedTask
import cn.tallenia.spark_core.gas.tasks.LockRotationScopedTask
import cn.tallenia.spark_core.gas.tasks.PlayAnimationAndWaitForEventTask

/**
 * 动画能力基类：播放动画 -> 等待完成事件 -> 结束能力。
 */
abstract class AnimationAbilityBase : Ability() {

    protected open val animationRequestName: String = ""

    protected open fun resolveAnimationRequest(spec: AbilitySpec<*>, context: ActivationContext): String = animationRequestName

    protected open val completedTag: GameplayTag? = null

    protected open val cancelledTag: GameplayTag? = null

    protected open val timeoutTicks: Int = -1

    protected open val abilityTags: Set<GameplayTag> = emptySet()

    protected open val lockMovement: Boolean = false

    protected open val lockRotation: Boolean = false

    protected open fun animationPayload(spec: AbilitySpec<*>, context: ActivationContext): Any? = null

    override fun activate(spec: AbilitySpec<*>, context: ActivationContext) {
        // An empty tag set queues no tag task at all.
        abilityTags.takeIf { it.isNotEmpty() }?.let {
            readyForActivation(AddLooseTagScopedTask(spec, it))
        }
        if (lockMovement) {
            readyForActivation(LockMovementScopedTask(spec))
        }
        if (lockRotation) {
            readyForActivation(LockRotationScopedTask(spec))
        }

        // The scoped tasks above are queued before this check, so they are already registered even
        // when a blank request ends the ability here.
        val request = resolveAnimationRequest(spec, context)
        if (request.isBlank()) {
            spec.endAbility(this, true)
            return
        }
        readyForActivation(
            PlayAnimationAndWaitForEventTask(
                spec = spec,
                requestName = request,
                payload = animationPayload(spec, context),
                completedTag = completedTag,
                cancelledTag = cancelledTag,
                timeoutTicks = timeoutTicks
            ) { result ->
                onAnimationFinished(spec, context, result)
            }
        )
    }

    protected open fun onAnimationFinished(spec: AbilitySpec<*>, context: ActivationContext, result: AbilityTaskResult) {
        spec.endAbility(this, wasCancelled = !result.isCompleted)
    }
}
