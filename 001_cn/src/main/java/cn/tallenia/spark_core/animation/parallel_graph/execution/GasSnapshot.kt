/*
 * Captures an ability system component's tags, active ability ids and active spec count in one
 * pass, so later queries read only this immutable copy. Tag queries build a GameplayTag from the
 * path and test it against every stored tag, either with matches or by comparing paths. from turns
 * a null component into EMPTY.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.gas.AbilitySystemComponent
import cn.tallenia.spark_core.gas.GameplayTag
import net.minecraft.resources.ResourceLocation

/**
 * GAS 状态快照：一次性从 AbilitySystemComponent 采样的完整快照。
 */
data class GasSnapshot(
    val tags: Set<GameplayTag>,
    val activeAbilityIds: Set<ResourceLocation>,
    val activeAbilityCount: Int,
) {
    /** 匹配 GAS 标签路径（含父级层级匹配）。 */
    fun hasTag(tagPath: String): Boolean {
        val queryTag = GameplayTag(tagPath)
        return tags.any { it.matches(queryTag) }
    }

    /** 精确匹配 GAS 标签路径。 */
    fun hasTagExact(tagPath: String): Boolean {
        val queryTag = GameplayTag(tagPath)
        return tags.any { it.path == queryTag.path }
    }

    /** 判断某个能力 ID 是否处于激活状态 */
    fun isAbilityActive(abilityId: String): Boolean = try {
        // An id that cannot be parsed counts as inactive instead of throwing.
        activeAbilityIds.contains(ResourceLocation.parse(abilityId))
    } catch (e: Exception) {
        false
    }

    /** 获取所有标签的路径集合。 */
    val allTagPaths: Set<String>
        get() = tags.map { it.path }.toSet()

    /** 获取所有激活能力 ID 的字符串集合。 */
    val activeAbilityIdStrings: Set<String>
        get() = activeAbilityIds.map { it.toString() }.toSet()

    companion object {
        val EMPTY = GasSnapshot(
            tags = emptySet(),
            activeAbilityIds = emptySet(),
            activeAbilityCount = 0,
        )

        fun from(asc: AbilitySystemComponent?): GasSnapshot {
            if (asc == null) return EMPTY
            val allTags = asc.allGameplayTags().toMutableSet()
            // Specs whose registryKey throws are dropped, so this set can be smaller than
            // activeAbilityCount.
            val abilityIds = asc.activeAbilitySpecs.values.mapNotNull { spec ->
                try {
                    spec.abilityType.registryKey
                } catch (e: Exception) {
                    null
                }
            }.toSet()
            // The count comes from the spec map size, not from the id set, and duplicate ids
            // collapse in the set.
            return GasSnapshot(
                tags = allTags,
                activeAbilityIds = abilityIds,
                activeAbilityCount = asc.activeAbilitySpecs.size,
            )
        }
    }
}
