/*
 * Holds the versioned configuration that maps item ids to weapon types and their tags, with
 * built-in defaults. Omitted constructor arguments fall back to the current schema, unarmed and
 * defaultMappings. withRequiredVanillaItems merges the default item lists back into a loaded
 * asset.
 */
package cn.velvatec.item.weapon

data class WeaponTypeMappingAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val defaultWeaponType: String = UNARMED,
    val mappings: List<WeaponTypeMappingEntry> = defaultMappings(),
) {
    companion object {
        const val MIN_SUPPORTED_SCHEMA_VERSION = 1
        const val CURRENT_SCHEMA_VERSION = 2
        const val UNARMED = "unarmed"

        fun defaults(): WeaponTypeMappingAsset = WeaponTypeMappingAsset()

        /**
         * Greatsword, spear and staff list no items, so only the other seven of these ten entries
         * carry item ids.
         */
        fun defaultMappings(): List<WeaponTypeMappingEntry> = listOf(
            WeaponTypeMappingEntry(UNARMED, "Weapon.Type.Unarmed", listOf("minecraft:air")),
            WeaponTypeMappingEntry("sword", "Weapon.Type.Sword", listOf(
                "minecraft:wooden_sword", "minecraft:stone_sword", "minecraft:iron_sword",
                "minecraft:golden_sword", "minecraft:diamond_sword", "minecraft:netherite_sword",
            )),
            WeaponTypeMappingEntry("greatsword", "Weapon.Type.Greatsword"),
            WeaponTypeMappingEntry("spear", "Weapon.Type.Spear"),
            WeaponTypeMappingEntry("axe", "Weapon.Type.Axe", listOf(
                "minecraft:wooden_axe", "minecraft:stone_axe", "minecraft:iron_axe",
                "minecraft:golden_axe", "minecraft:diamond_axe", "minecraft:netherite_axe",
            )),
            WeaponTypeMappingEntry("bow", "Weapon.Type.Bow", listOf("minecraft:bow")),
            WeaponTypeMappingEntry("crossbow", "Weapon.Type.Crossbow", listOf("minecraft:crossbow")),
            WeaponTypeMappingEntry("trident", "Weapon.Type.Trident", listOf("minecraft:trident")),
            WeaponTypeMappingEntry("hammer", "Weapon.Type.Hammer", listOf("minecraft:mace", "dbe_npc:iron_warhammer")),
            WeaponTypeMappingEntry("staff", "Weapon.Type.Staff"),
        )

        /**
         * Adds every default mapping that lists items to [asset], merging its item ids into an
         * existing entry of the same weapon type.
         */
        fun withRequiredVanillaItems(asset: WeaponTypeMappingAsset): WeaponTypeMappingAsset {
            // associateBy keys the seven item-bearing defaults by weapon type, so each type is
            // merged once.
            val requiredByType = defaultMappings()
                .filter { it.items.isNotEmpty() }
                .associateBy { it.weaponType }
            // A mutable copy is edited so the passed asset's list stays untouched.
            val merged = asset.mappings.toMutableList()
            requiredByType.forEach { (weaponType, required) ->
                val index = merged.indexOfFirst { it.weaponType == weaponType }
                // Missing types are appended at the end; an asset holding only a staff entry gains
                // all seven.
                if (index < 0) {
                    merged += required
                } else {
                    val current = merged[index]
                    // Only the first entry of a type is merged, with existing items first and
                    // repeats dropped: [minecraft:bow, x:longbow] plus [minecraft:bow] stays
                    // [minecraft:bow, x:longbow].
                    merged[index] = current.copy(items = (current.items + required.items).distinct())
                }
            }
            // copy keeps the asset's schemaVersion and defaultWeaponType as they were.
            return asset.copy(mappings = merged)
        }
    }
}
