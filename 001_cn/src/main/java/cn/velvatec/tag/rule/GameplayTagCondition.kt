/*
 * Describes a tag requirement checked against a runtime container. Every tag in all must be
 * present, at least one tag in any must be present when any is non-empty, and no tag in none may
 * be present.
 */
package cn.velvatec.tag.rule

import cn.velvatec.tag.runtime.GameplayTagRuntimeContainer

data class GameplayTagCondition(
    val all: Set<String> = emptySet(),
    val any: Set<String> = emptySet(),
    val none: Set<String> = emptySet()
) {
    fun matches(container: GameplayTagRuntimeContainer): Boolean {
        if (!all.all(container::has)) return false
        // An empty any set adds no requirement instead of failing every check.
        if (any.isNotEmpty() && any.none(container::has)) return false
        return none.none(container::has)
    }

    fun normalized(): GameplayTagCondition = copy(
        all = normalizeTags(all),
        any = normalizeTags(any),
        none = normalizeTags(none)
    )

    fun isEmpty(): Boolean = all.isEmpty() && any.isEmpty() && none.isEmpty()

    fun isNotEmpty(): Boolean = !isEmpty()
}
