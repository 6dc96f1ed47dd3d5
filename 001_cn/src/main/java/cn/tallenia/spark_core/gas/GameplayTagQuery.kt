/*
 * Checks a group of gameplay tags against three conditions: all required tags must be present, at
 * least one optional tag must be present, and no forbidden tag may be present. The exact flag
 * decides how tags are compared, either by equal path or by GameplayTag.matches.
 */
package cn.tallenia.spark_core.gas

data class GameplayTagQuery(
    val all: Set<GameplayTag> = emptySet(),
    val any: Set<GameplayTag> = emptySet(),
    val none: Set<GameplayTag> = emptySet(),
    val exact: Boolean = false
) {
    fun matches(tags: Iterable<GameplayTag>): Boolean {
        // The tags are copied into a list first, so an Iterable that can be read only once can
        // still be scanned again for each query tag.
        val snapshot = tags.toList()
        if (all.any { !it.matchesContains(snapshot, exact) }) return false
        // An empty any set adds no condition. For example, if any is {A, B} and neither A nor B is
        // present, the query fails.
        if (any.isNotEmpty() && any.none { it.matchesContains(snapshot, exact) }) return false
        if (none.any { it.matchesContains(snapshot, exact) }) return false
        return true
    }

    /**
     * The exact flag is ignored here, so a query with only exact set to true still counts as
     * empty.
     */
    fun isEmpty(): Boolean = all.isEmpty() && any.isEmpty() && none.isEmpty()

    companion object {
        val EMPTY = GameplayTagQuery()

        fun allOf(vararg tags: GameplayTag): GameplayTagQuery {
            return GameplayTagQuery(all = tags.toSet())
        }

        fun anyOf(vararg tags: GameplayTag): GameplayTagQuery {
            return GameplayTagQuery(any = tags.toSet())
        }

        fun noneOf(vararg tags: GameplayTag): GameplayTagQuery {
            return GameplayTagQuery(none = tags.toSet())
        }
    }
}

private fun GameplayTag.matchesContains(snapshot: List<GameplayTag>, exact: Boolean): Boolean {
    return if (exact) {
        snapshot.any { it.path == path }
    } else {
        snapshot.any { it.matches(this) }
    }
}
