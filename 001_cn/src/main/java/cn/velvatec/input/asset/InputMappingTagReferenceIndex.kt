/*
 * Finds which local packs reference any of the given tags. For each pack it reads the official and
 * draft input mappings and the official Action input route. It resolves every referenced tag
 * through GameplayTagRegistry and checks it against the resolved targets. Matches become
 * pack-scoped usage labels and read failures become error messages, both returned in one scan.
 */
package cn.velvatec.input.asset

import cn.velvatec.action.input.ActionInputRouteAsset
import cn.velvatec.storage.input.ActionInputRouteAssetStorage
import cn.velvatec.storage.input.InputMappingAssetStorage
import cn.velvatec.storage.pack.LocalPackIndex
import cn.velvatec.tag.registry.GameplayTagRegistry

/** 输入映射反查：扫描各包的按键映射（正式/草稿）与 Action 输入路由中对给定标签的引用。 */
internal object InputMappingTagReferenceIndex {
    fun find(tagNames: Set<String>): InputMappingTagReferenceScan {
        val targets = tagNames.map { GameplayTagRegistry.resolve(it) }.toSet()
        // An empty tag set returns an empty scan before any pack is read.
        if (targets.isEmpty()) {
            return InputMappingTagReferenceScan()
        }
        // The linked set keeps usages in scan order, so one pack gets a single label when both its
        // official and draft mappings match.
        val usages = linkedSetOf<String>()
        val errors = mutableListOf<String>()
        LocalPackIndex.listPackIds().forEach { packId ->
            val input = InputMappingAssetStorage(packId)
            // A null asset adds no usage.
            listOf("正式" to input.readOfficial(), "草稿" to input.readDraft()).forEach { (kind, result) ->
                result.fold(
                    onSuccess = { asset ->
                        if (asset?.referencedTags().orEmpty().map(GameplayTagRegistry::resolve).any(targets::contains)) {
                            usages += "$packId/按键映射"
                        }
                    },
                    onFailure = { error -> errors += "$packId/按键映射($kind)：${error.message.orEmpty()}" }
                )
            }
            ActionInputRouteAssetStorage(packId).readOfficial().fold(
                onSuccess = { asset: ActionInputRouteAsset? ->
                    if (asset?.referencedTags().orEmpty().map(GameplayTagRegistry::resolve).any(targets::contains)) {
                        usages += "$packId/Action 输入路由"
                    }
                },
                onFailure = { error -> errors += "$packId/Action 输入路由：${error.message.orEmpty()}" }
            )
        }
        return InputMappingTagReferenceScan(usages, errors.distinct())
    }
}
