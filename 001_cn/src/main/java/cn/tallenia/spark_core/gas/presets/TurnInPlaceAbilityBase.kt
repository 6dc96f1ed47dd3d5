/*
 * Base class for in-place turn abilities, which lock movement and rotation and add the
 * turn_in_place state tag to the inherited tags.
 */
package cn.tallenia.spark_core.gas.presets

import cn.tallenia.spark_core.gas.GameplayTag

/**
 * 原地旋转 Ability 基类
 */
abstract class TurnInPlaceAbilityBase : AnimationAbilityBase() {
    override val lockMovement: Boolean get() = true
    override val lockRotation: Boolean get() = true

    // 添加特定标签
    override val abilityTags: Set<GameplayTag>
        get() = super.abilityTags + GameplayTag("state.rotation.turn_in_place")
}
