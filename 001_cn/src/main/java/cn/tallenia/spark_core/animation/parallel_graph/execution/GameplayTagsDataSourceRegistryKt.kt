/*
 * Merges two tag snapshots, keeping left items first and dropping duplicates.
 */
@file:JvmName("GameplayTagsDataSourceRegistryKt")

package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.parallel_graph.data.GameplayTagsData

fun mergeGameplayTagsData(left: GameplayTagsData, right: GameplayTagsData): GameplayTagsData {
    // Example: left count 2 with [x], right count 0 with [x, y] gives [x, y] and count max(2, 0,
    // 2) = 2.
    val activeAbilities = (left.activeAbilities + right.activeAbilities).distinct()
    return GameplayTagsData(
        tags = (left.tags + right.tags).distinct(),
        activeAbilities = activeAbilities,
        activeAbilityCount = maxOf(left.activeAbilityCount, right.activeAbilityCount, activeAbilities.size),
    )
}
