/*
 * Holds one mapping's weapon type, gameplay tag, item lists and priority.
 */
package cn.velvatec.item.weapon

data class WeaponTypeMappingEntry(
    val weaponType: String,
    val gameplayTag: String,
    val items: List<String> = emptyList(),
    val itemTags: List<String> = emptyList(),
    val priority: Int = 0,
)
