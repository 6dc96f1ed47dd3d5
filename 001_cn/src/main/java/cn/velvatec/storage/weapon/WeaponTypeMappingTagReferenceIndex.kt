/*
 * Reports which weapon types in the mapping use any of the given gameplay tags, comparing both
 * sides after GameplayTagRegistry.resolve, or returns the read error as a scan error.
 */
package cn.velvatec.storage.weapon

import cn.velvatec.action.tag.ActionTagReferenceScan
import cn.velvatec.tag.registry.GameplayTagRegistry

/**
 * Finds the weapon type mapping's references to gameplay tags.
 */
object WeaponTypeMappingTagReferenceIndex {
    fun find(tagNames: Set<String>): ActionTagReferenceScan {
        val targets = tagNames.mapTo(linkedSetOf()) { GameplayTagRegistry.resolve(it) }
        // An empty set returns an empty scan without reading the mapping file.
        if (targets.isEmpty()) return ActionTagReferenceScan()
        return WeaponTypeMappingStorage.read().fold(
            onSuccess = { asset ->
                val usages = asset.mappings
                    .filter { GameplayTagRegistry.resolve(it.gameplayTag) in targets }
                    .mapTo(linkedSetOf()) { "武器映射/${it.weaponType}" }
                ActionTagReferenceScan(usages)
            },
            onFailure = { error -> ActionTagReferenceScan(errors = listOf("武器映射：${error.message.orEmpty()}")) },
        )
    }
}
