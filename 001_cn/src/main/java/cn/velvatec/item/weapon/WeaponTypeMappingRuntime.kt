/*
 * Holds the active weapon mapping asset and turns an ItemStack into a weapon type and its gameplay
 * tag. reload reads the asset from storage and installs it only if every referenced gameplay tag
 * is registered. Each lookup gathers the stack's item ID, the item tags it carries and a built-in
 * type, then hands them to WeaponTypeMappingResolver.
 */
package cn.velvatec.item.weapon

import cn.velvatec.storage.weapon.WeaponTypeMappingStorage
import cn.velvatec.tag.registry.GameplayTagRegistry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import net.minecraft.world.item.AxeItem
import net.minecraft.world.item.BowItem
import net.minecraft.world.item.CrossbowItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.MaceItem
import net.minecraft.world.item.SwordItem
import net.minecraft.world.item.TridentItem

object WeaponTypeMappingRuntime {
    /**
     * Replaced whole on reload and never changed in place, so a reader that takes one reference
     * sees a consistent asset.
     */
    @Volatile private var asset: WeaponTypeMappingAsset = WeaponTypeMappingAsset.defaults()

    /**
     * Any failure from reading or the tag check is returned as a failed Result and leaves the
     * previous asset active.
     */
    fun reload(): Result<Unit> = runCatching {
        val loaded = WeaponTypeMappingStorage.read().getOrThrow()
        val missingTags = loaded.mappings.map { it.gameplayTag }
            .filterNot(GameplayTagRegistry::contains)
            .distinct()
        require(missingTags.isEmpty()) { "武器映射引用了未注册标签：${missingTags.joinToString()}" }
        asset = loaded
    }

    fun resolveTag(stack: ItemStack): String {
        // Reads the asset once so the type lookup and the tag lookup use the same mappings even if
        // reload runs meanwhile.
        val snapshot = asset
        val type = resolveWeaponType(snapshot, stack)
        // Falls back to the entry whose type is the default; first throws if no entry carries the
        // default type.
        return snapshot.mappings.firstOrNull { it.weaponType == type }?.gameplayTag
            ?: snapshot.mappings.first { it.weaponType == snapshot.defaultWeaponType }.gameplayTag
    }

    fun resolveWeaponType(stack: ItemStack): String = resolveWeaponType(asset, stack)

    internal fun replaceForTests(value: WeaponTypeMappingAsset) { asset = value }

    private fun resolveWeaponType(snapshot: WeaponTypeMappingAsset, stack: ItemStack): String {
        // An empty stack yields a null ID, so the explicit item stage is skipped.
        val itemId = stack.takeUnless { it.isEmpty }?.let {
            BuiltInRegistries.ITEM.getKey(it.item).toString()
        }
        // Only tag IDs named in the mappings are tested; strings that fail to parse as a
        // ResourceLocation count as not matching.
        val matchingTags = snapshot.mappings
            .asSequence()
            .flatMap { it.itemTags.asSequence() }
            .distinct()
            .filter { raw ->
                ResourceLocation.tryParse(raw)?.let { stack.`is`(TagKey.create(Registries.ITEM, it)) } ?: false
            }
            .toSet()
        return WeaponTypeMappingResolver.resolveWeaponType(
            asset = snapshot,
            itemId = itemId,
            matchingItemTags = matchingTags,
            builtInWeaponType = builtInType(stack),
        )
    }

    /**
     * The first matching item class decides the name, and maces map to "hammer"; any other item
     * gives null.
     */
    private fun builtInType(stack: ItemStack): String? = when (stack.item) {
        is CrossbowItem -> "crossbow"
        is BowItem -> "bow"
        is TridentItem -> "trident"
        is MaceItem -> "hammer"
        is SwordItem -> "sword"
        is AxeItem -> "axe"
        else -> null
    }
}
