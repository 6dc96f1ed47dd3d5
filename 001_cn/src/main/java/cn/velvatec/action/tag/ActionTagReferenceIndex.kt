/*
 * Scans the official and draft copy of every action in every local pack for tag rules or input
 * windows that mention any given tag. It collects matching pack/action ids and read errors.
 */
package cn.velvatec.action.tag

import cn.velvatec.action.input.ActionInputWindowParameters
import cn.velvatec.storage.action.ActionAssetStorage
import cn.velvatec.storage.pack.LocalPackIndex
import cn.velvatec.tag.registry.GameplayTagRegistry

object ActionTagReferenceIndex {
    fun find(tagNames: Set<String>): ActionTagReferenceScan {
        // Names are resolved through the registry on both sides, so different spellings of one tag
        // match. An empty input returns an empty scan without reading any pack.
        val targets = tagNames.mapTo(linkedSetOf()) { GameplayTagRegistry.resolve(it) }
        if (targets.isEmpty()) return ActionTagReferenceScan()
        val usages = LinkedHashSet<String>()
        val errors = mutableListOf<String>()
        LocalPackIndex.listPackIds().forEach { packId ->
            val storage = ActionAssetStorage(packId)
            // Because usages is a set, an action is listed once even when both its copies match.
            storage.listIds().forEach { actionId ->
                listOf("正式" to storage.readOfficial(actionId), "草稿" to storage.readDraft(actionId)).forEach { (kind, result) ->
                    result.onFailure { exception ->
                        errors += "$packId/$actionId($kind)：${exception.message.orEmpty()}"
                    }.onSuccess { asset ->
                        val referenced = asset?.tagRules?.referencedTags().orEmpty() +
                            asset?.windows?.let(ActionInputWindowParameters::referencedTags).orEmpty()
                        // A null asset adds no tags, so it never counts as a usage.
                        if (referenced.mapTo(linkedSetOf()) { GameplayTagRegistry.resolve(it) }.any { it in targets }) {
                            usages += "$packId/$actionId"
                        }
                    }
                }
            }
        }
        // Identical error messages are reported once.
        return ActionTagReferenceScan(usages, errors.distinct())
    }
}
