/*
 * Immutable snapshot of gameplay tags and active abilities that can export itself as a map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

data class GameplayTagsData(
    val tags: List<String> = emptyList(),
    val activeAbilities: List<String> = emptyList(),
    val activeAbilityCount: Int = 0
) {
    /**
     * Keys are snake_case and insertion order is kept; the count is copied as stored, not derived
     * from the list.
     */
    fun toMap(): Map<String, Any?> {
        return linkedMapOf(
            "tags" to tags,
            "active_abilities" to activeAbilities,
            "active_ability_count" to activeAbilityCount
        )
    }
}
