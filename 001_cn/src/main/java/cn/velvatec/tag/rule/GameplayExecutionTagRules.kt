/*
 * Bundles an execution's tag rules: tag sets plus an activation condition and interrupt settings.
 */
package cn.velvatec.tag.rule

data class GameplayExecutionTagRules(
    val identityTags: Set<String> = emptySet(),
    val activation: GameplayTagCondition = GameplayTagCondition(),
    val grantedWhileActive: Set<String> = emptySet(),
    val blockedExecutionTags: Set<String> = emptySet(),
    val cancelledExecutionTags: Set<String> = emptySet(),
    val interruptible: Boolean = true,
    val interruptibleByTags: Set<String> = emptySet()
) {
    /**
     * Returns a copy. Every tag set is cleaned, resolved and re-collected case-insensitively, and
     * the activation condition normalizes itself. Names that differ only in case after resolution
     * collapse into one entry. The interruptible flag is carried over unchanged.
     */
    fun normalized(): GameplayExecutionTagRules {
        return copy(
            identityTags = normalizeTags(identityTags),
            activation = activation.normalized(),
            grantedWhileActive = normalizeTags(grantedWhileActive),
            blockedExecutionTags = normalizeTags(blockedExecutionTags),
            cancelledExecutionTags = normalizeTags(cancelledExecutionTags),
            interruptibleByTags = normalizeTags(interruptibleByTags)
        )
    }

    /**
     * True only when every set and the condition are empty and interruptible keeps its default of
     * true. Setting interruptible to false on its own makes the rules non-empty.
     */
    fun isEmpty(): Boolean {
        return identityTags.isEmpty() &&
            activation.isEmpty() &&
            grantedWhileActive.isEmpty() &&
            blockedExecutionTags.isEmpty() &&
            cancelledExecutionTags.isEmpty() &&
            interruptible &&
            interruptibleByTags.isEmpty()
    }
}
