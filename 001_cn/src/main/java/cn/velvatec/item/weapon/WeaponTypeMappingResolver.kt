/*
 * Picks one weapon type name for an item by checking, in turn, explicit item IDs, matched item
 * tags, then the built-in vanilla type, and falls back to the asset's default type; it is pure and
 * reads no game state.
 */
package cn.velvatec.item.weapon

/**
 * 武器类型解析纯核心：物品 ID 与标签优先于原版武器兜底。
 */
object WeaponTypeMappingResolver {
    /** 按显式物品、标签、内置武器类型和默认类型的固定顺序解析。 */
    fun resolveWeaponType(
        asset: WeaponTypeMappingAsset,
        itemId: String?,
        matchingItemTags: Set<String> = emptySet(),
        builtInWeaponType: String? = null,
    ): String {
        // Stable sort by descending priority with ties kept in list order; e.g. priorities [5, 5,
        // 9] give order index 2, 0, 1, so the first entry found wins at each stage.
        val ordered = asset.mappings
            .withIndex()
            .sortedWith(compareByDescending<IndexedValue<WeaponTypeMappingEntry>> { it.value.priority }.thenBy { it.index })
            .map { it.value }

        itemId?.let { id ->
            ordered.firstOrNull { id in it.items }?.let { return it.weaponType }
        }
        ordered.firstOrNull { entry -> entry.itemTags.any(matchingItemTags::contains) }
            ?.let { return it.weaponType }
        // The built-in type only counts if some entry declares that exact weaponType; otherwise
        // resolution drops to the default.
        builtInWeaponType?.let { builtIn ->
            ordered.firstOrNull { it.weaponType == builtIn }?.let { return it.weaponType }
        }
        return asset.defaultWeaponType
    }
}
