/*
 * Extends the animation preset so each attack adds attackingTag to the parent's tags and always
 * locks rotation, while the hit-window open and close tags are exposed as overridable properties.
 */
package cn.tallenia.spark_core.gas.presets

import cn.tallenia.spark_core.gas.GameplayTag

/**
 * 攻击能力预设基类：
 * - 提供攻击状态标签以及伤害窗口开启/关闭的标签。
 * - 始终锁定朝向。
 */
abstract class AttackAbilityBase : AnimationAbilityBase() {

    protected open val attackingTag: GameplayTag = GameplayTag("state.combat.attacking")

    protected open val hitWindowOpenTag: GameplayTag = GameplayTag("ability.attack.hit_window.open")

    protected open val hitWindowCloseTag: GameplayTag = GameplayTag("ability.attack.hit_window.close")

    override val abilityTags: Set<GameplayTag>
        get() = super.abilityTags + attackingTag

    override val lockRotation: Boolean
        get() = true
}
