/*
 * Stores an action's tag rules. It can normalize them, look up sections by name, and list every
 * tag they mention, which ActionTagReferenceIndex uses when scanning.
 */
package cn.velvatec.action.tag

import cn.velvatec.tag.rule.GameplayExecutionTagRules
import cn.velvatec.tag.rule.GameplayTagCondition

/**
 * Tag rules of an action: the standard execution rules plus named condition sections,
 * each using `all`, `any`, and `none`.
 */
data class ActionTagRuleAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val execution: GameplayExecutionTagRules = GameplayExecutionTagRules(),
    val sections: Map<String, GameplayTagCondition> = emptyMap(),
) {
    /**
     * Resets the schema version, trims section names, and drops blank names and empty conditions.
     * It then orders sections by name. If two names trim to the same key, associate keeps the one
     * that comes last.
     */
    fun normalized(): ActionTagRuleAsset = copy(
        schemaVersion = CURRENT_SCHEMA_VERSION,
        execution = execution.normalized(),
        sections = sections.entries
            .asSequence()
            .map { it.key.trim() to it.value.normalized() }
            .filter { (name, condition) -> name.isNotEmpty() && !condition.isEmpty() }
            .sortedBy { it.first }
            .associate { it },
    )

    /** Returns the section whose name matches ignoring case and surrounding whitespace, otherwise an empty condition. */
    fun section(name: String): GameplayTagCondition = sections.entries
        .firstOrNull { it.key.equals(name.trim(), ignoreCase = true) }
        ?.value
        ?: GameplayTagCondition()

    /**
     * Sections are not normalized here, so a map holding only empty conditions still counts as
     * non-empty.
     */
    val isEmpty: Boolean get() = execution.isEmpty() && sections.isEmpty()

    /**
     * Returns raw names without resolving them through the registry. The scan in
     * ActionTagReferenceIndex resolves them before comparing.
     */
    fun referencedTags(): Set<String> = buildSet {
        addAll(execution.identityTags)
        addAll(execution.activation.all)
        addAll(execution.activation.any)
        addAll(execution.activation.none)
        addAll(execution.grantedWhileActive)
        addAll(execution.blockedExecutionTags)
        addAll(execution.cancelledExecutionTags)
        addAll(execution.interruptibleByTags)
        // Every section contributes tags, whatever its name.
        sections.values.forEach { condition ->
            addAll(condition.all)
            addAll(condition.any)
            addAll(condition.none)
        }
    }

    companion object {
        /**
         * normalized writes this value whatever version was stored.
         */
        const val CURRENT_SCHEMA_VERSION = 1
    }
}
