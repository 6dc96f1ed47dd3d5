/*
 * Keeps one weapon-type gameplay tag on a player under a fixed source. The tag is resolved from
 * the main-hand item and written into the player's registry container; clear removes whatever that
 * source holds.
 */
package cn.velvatec.item.weapon

import cn.velvatec.tag.runtime.GameplayTagRuntimeRegistry
import net.minecraft.server.level.ServerPlayer

object PlayerWeaponTagService {
    const val SOURCE = "equipment:main_hand_weapon"

    fun refresh(player: ServerPlayer): Boolean {
        val desiredTag = WeaponTypeMappingRuntime.resolveTag(player.mainHandItem)
        return applyResolvedTag(player, desiredTag)
    }

    fun clear(player: Any?): Set<String> = GameplayTagRuntimeRegistry.removeSource(player, SOURCE)

    internal fun applyResolvedTag(owner: Any, tag: String): Boolean {
        val container = GameplayTagRuntimeRegistry.container(owner)
        // If this source already backs the wanted tag, nothing changes and true is returned.
        // Otherwise the source's old entries are removed first, and the result of add is returned.
        if (SOURCE in container.sources(tag)) {
            return true
        }
        container.removeSource(SOURCE)
        return container.add(tag, SOURCE)
    }
}
