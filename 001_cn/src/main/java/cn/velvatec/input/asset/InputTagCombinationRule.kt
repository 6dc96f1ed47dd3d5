/*
 * Describes an input combination: its input tags, ordering and timing options, cancel tags,
 * priority and output tag. normalized() returns a cleaned copy, and signature() keys a rule by its
 * flags and resolved input tags.
 */
package cn.velvatec.input.asset

import cn.velvatec.tag.asset.GameplayTagNameRules
import cn.velvatec.tag.registry.GameplayTagRegistry
import java.util.UUID

data class InputTagCombinationRule(
    val id: String = UUID.randomUUID().toString(),
    val enabled: Boolean = false,
    val inputTags: List<String> = listOf("", ""),
    val ordered: Boolean = true,
    val maxIntervalSeconds: Double = DEFAULT_MAX_INTERVAL_SECONDS,
    val requirePreviousHeld: Boolean = false,
    val consumeFinalInput: Boolean = true,
    val priority: Int = 0,
    val cancelTags: Set<String> = emptySet(),
    val outputTag: String = ""
) {
    /**
     * Gives a copy with the id trimmed and every tag cleaned; cancel tags become a set again, so
     * two that clean to the same name merge.
     */
    fun normalized(): InputTagCombinationRule = copy(
        id = id.trim(),
        inputTags = inputTags.map { tag -> GameplayTagNameRules.clean(tag) },
        cancelTags = cancelTags.map { tag -> GameplayTagNameRules.clean(tag) }.toSet(),
        outputTag = GameplayTagNameRules.clean(outputTag)
    )

    // Unordered rules sort the resolved tags so that equivalent combinations share a signature.
    fun signature(): String {
        val resolved = inputTags.map { GameplayTagRegistry.resolve(it) }
        val comparableTags = if (ordered) resolved else resolved.sorted()
        // With ordered and requirePreviousHeld false and tags resolving to b then a, this gives
        // "false|false|a>b"; interval, priority, cancel and output tags are not part of it.
        return listOf(ordered.toString(), requirePreviousHeld.toString(), comparableTags.joinToString(">")).joinToString("|")
    }

    companion object {
        const val DEFAULT_MAX_INTERVAL_SECONDS = 0.35
        const val MIN_MAX_INTERVAL_SECONDS = 0.0
        const val MAX_MAX_INTERVAL_SECONDS = 10.0
    }
}
