/*
 * Checks a mapping asset and gathers every problem as a message instead of stopping at the first
 * one.
 */
package cn.velvatec.item.weapon

import cn.velvatec.tag.asset.GameplayTagNameRules
import net.minecraft.resources.ResourceLocation

object WeaponTypeMappingValidator {
    /**
     * Lowercase letter first, then lowercase letters, digits or underscores; "great_sword" passes,
     * "2h" fails.
     */
    private val typePattern = Regex("[a-z][a-z0-9_]*")
    fun validate(asset: WeaponTypeMappingAsset): WeaponTypeMappingValidation {
        val errors = mutableListOf<String>()
        // Only schema version 2 is accepted.
        if (asset.schemaVersion != 2) errors += "不支持的武器映射文件版本：${asset.schemaVersion}。"
        val types = linkedSetOf<String>()
        // Types are trimmed before checks, so " sword" and "sword" count as duplicates; duplicates
        // are checked only once a type matches the pattern.
        asset.mappings.forEach { entry ->
            if (!typePattern.matches(entry.weaponType.trim())) errors += "武器类型不合法：${entry.weaponType}"
            else if (!types.add(entry.weaponType.trim())) errors += "武器类型重复：${entry.weaponType}"
            if (!GameplayTagNameRules.isValid(entry.gameplayTag)) errors += "武器标签不合法：${entry.gameplayTag}"
            entry.items.forEach { if (ResourceLocation.tryParse(it.trim()) == null) errors += "物品 ID 不合法：$it" }
            entry.itemTags.forEach { if (ResourceLocation.tryParse(it.trim()) == null) errors += "物品标签 ID 不合法：$it" }
        }
        // The default must equal a trimmed type that passed the pattern.
        if (asset.defaultWeaponType.trim() !in types) errors += "默认武器类型不存在：${asset.defaultWeaponType}"
        // Identical messages collapse, so a bad item ID listed twice reports once.
        return WeaponTypeMappingValidation(errors.distinct())
    }
}
