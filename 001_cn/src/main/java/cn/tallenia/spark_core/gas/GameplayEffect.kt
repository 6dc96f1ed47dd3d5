package cn.tallenia.spark_core.gas

/**
 * An effect: [modifiers] are added to attributes. A duration of 0 is instant (the base values
 * change once); a positive duration (ticks) or -1 (until removed) keeps the effect active, its
 * modifiers counted once per stack. An owner holding any of [immunityTags] blocks it.
 */
data class GameplayEffectSpec(
    val id: String,
    val modifiers: Map<AbilityAttributeId, Double> = emptyMap(),
    val durationTicks: Int = 0,
    val maxStacks: Int = 1,
    val grantedTags: Set<GameplayTag> = emptySet(),
    val immunityTags: Set<GameplayTag> = emptySet(),
)

/**
 * Effect handles count from 1, so NONE is only returned for an immunity block.
 */
data class GameplayEffectHandle(val id: Long) {
    companion object {
        @JvmField
        val NONE = GameplayEffectHandle(0L)
    }
}

/**
 * BLOCKED_IMMUNITY carries no handle; REMOVED reports the stacks held before removal.
 */
enum class GameplayEffectEventType {
    APPLIED,
    REMOVED,
    STACK_CHANGED,
    BLOCKED_IMMUNITY,
}

data class GameplayEffectEvent(
    val type: GameplayEffectEventType,
    val spec: GameplayEffectSpec?,
    val handle: GameplayEffectHandle?,
    val oldStackCount: Int = 0,
    val newStackCount: Int = 0,
    val reason: String? = null,
)
