/*
 * Tag helpers shared by the rule classes.
 */
@file:JvmName("GameplayExecutionTagRulesKt")

package cn.velvatec.tag.rule

import cn.velvatec.tag.asset.GameplayTagNameRules
import cn.velvatec.tag.registry.GameplayTagRegistry

/**
 * Empty input gives an empty set. The result is sorted and de-duplicated ignoring case.
 */
fun normalizeTags(tags: Iterable<String>): Set<String> {
    return tags.asSequence()
        .map(GameplayTagNameRules::clean)
        .filter(String::isNotEmpty)
        .map(GameplayTagRegistry::resolve)
        .toCollection(sortedSetOf(String.CASE_INSENSITIVE_ORDER))
}

/**
 * Returns false if either set is empty. Otherwise it stops at the first actual/requested pair that
 * matches.
 */
fun tagsMatchAny(actualTags: Set<String>, requestedTags: Set<String>): Boolean {
    return requestedTags.any { requested ->
        actualTags.any { actual -> GameplayTagNameRules.matches(actual, requested, false) }
    }
}
