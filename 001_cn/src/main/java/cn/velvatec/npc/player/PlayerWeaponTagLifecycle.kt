/*
 * Keeps a server player's weapon tags in step with their main-hand item across the session, and
 * clears weapon and gameplay tag state when a player entity goes away. It refreshes on login,
 * main-hand changes, respawn, dimension change and the new entity of a clone. Logout and the
 * original entity of a clone only get their state cleared. Every handler except logout runs at
 * HIGHEST priority, so tags are current before default-priority listeners see these events.
 */
package cn.velvatec.npc.player

import cn.velvatec.item.weapon.PlayerWeaponTagService
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.EquipmentSlot
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent

internal object PlayerWeaponTagLifecycle {

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerLoggedIn(event: PlayerEvent.PlayerLoggedInEvent) {
        event.entity.serverPlayer()?.let(PlayerWeaponTagService::refresh)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onEquipmentChanged(event: LivingEquipmentChangeEvent) {
        // Only main-hand changes affect weapon tags, so armor and offhand swaps skip the refresh.
        if (event.slot != EquipmentSlot.MAINHAND) {
            return
        }

        event.entity.serverPlayer()?.let(PlayerWeaponTagService::refresh)
    }

    @SubscribeEvent
    fun onPlayerLoggedOut(event: PlayerEvent.PlayerLoggedOutEvent) {
        PlayerWeaponTagService.clear(event.entity)
        PlayerGameplayTagService.clear(event.entity)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerClone(event: PlayerEvent.Clone) {
        // Clearing the original before refreshing the clone leaves no state keyed to the discarded
        // entity.
        PlayerWeaponTagService.clear(event.original)
        PlayerGameplayTagService.clear(event.original)
        event.entity.serverPlayer()?.let(PlayerWeaponTagService::refresh)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerRespawn(event: PlayerEvent.PlayerRespawnEvent) {
        event.entity.serverPlayer()?.let(PlayerWeaponTagService::refresh)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerChangedDimension(event: PlayerEvent.PlayerChangedDimensionEvent) {
        // Gameplay tags are dropped on a dimension change, but weapon tags are recomputed instead,
        // since the held item is unchanged.
        PlayerGameplayTagService.clear(event.entity)
        event.entity.serverPlayer()?.let(PlayerWeaponTagService::refresh)
    }

    /**
     * Yields null for non-server players and client-side entities, so every handler is a no-op off
     * the logical server.
     */
    private fun Any.serverPlayer(): ServerPlayer? {
        val player = this as? ServerPlayer ?: return null
        return player.takeUnless { it.level().isClientSide }
    }
}
