/*
 * Restores a player's saved animation graph, or the saved vanilla state, whenever the server gets
 * a new or moved player entity: on login, clone, respawn and dimension change. These four handlers
 * all pass through restoreAndSync, which sends its results to trackers and the player. When
 * another player starts tracking, the same decision order is used, but packets go only to that
 * watcher. The order is fixed: saved vanilla state first, then the no-binding case, then restoring
 * the persisted binding. Before sending, each result is stripped of its blueprint JSON and its
 * rebind flag.
 */
package cn.velvatec.npc.player

import cn.velvatec.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.network.PacketDistributor

object PlayerAnimationGraphLifecycle {
    /**
     * HIGHEST priority makes this run before this bus's handlers with lower priority for the same
     * event. The client-side guard drops any call made on a client level.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerLoggedIn(event: PlayerEvent.PlayerLoggedInEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) {
            return
        }
        restoreAndSync(player)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerClone(event: PlayerEvent.Clone) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) {
            return
        }
        restoreAndSync(player)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerRespawn(event: PlayerEvent.PlayerRespawnEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) {
            return
        }
        restoreAndSync(player)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerChangedDimension(event: PlayerEvent.PlayerChangedDimensionEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) {
            return
        }
        restoreAndSync(player)
    }

    /**
     * Runs at default priority. The event entity is the watcher and the target is the player being
     * watched. Targets that are not server players are ignored.
     */
    @SubscribeEvent
    fun onPlayerStartTracking(event: PlayerEvent.StartTracking) {
        val target = event.target as? ServerPlayer ?: return
        val watcher = event.entity as? ServerPlayer ?: return
        if (VanillaPlayerRestoreService.isVanilla(target)) {
            VanillaPlayerRestoreService.syncGraphUnboundTo(target, watcher)
            return
        }
        if (!PlayerAnimationGraphBindingService.hasBinding(target)) {
            PlayerAnimationGraphBindingService.syncUnboundTo(target, watcher)
            return
        }
        val level = target.level() as? ServerLevel ?: return
        syncRestoredAnimationGraphs(NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(level, target)) { payload ->
            PacketDistributor.sendToPlayer(watcher, payload)
        }
    }

    /**
     * When enforceSavedVanilla returns true, nothing else runs. With no saved binding, the player
     * is unbound, everyone is told, and the saved model is restored.
     */
    private fun restoreAndSync(player: ServerPlayer) {
        if (VanillaPlayerRestoreService.enforceSavedVanilla(player)) {
            return
        }
        if (!PlayerAnimationGraphBindingService.hasBinding(player)) {
            PlayerAnimationGraphBindingService.unbind(player)
            PlayerAnimationGraphBindingService.syncUnbound(player)
            PlayerModelBindingService.restoreSavedModel(player)
            return
        }
        PlayerAnimationGraphBindingService.markBound(player)
        val level = player.level() as? ServerLevel ?: return
        val results = NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(level, player)
        // The saved model is restored only when no result is both ok and asks for a client entity
        // rebind. For example, [ok, rebind=false] restores the model, while [ok, rebind=true]
        // skips the restore.
        val rebindResult = results.firstOrNull { it.ok && it.rebindClientEntity }
        if (rebindResult == null) {
            PlayerModelBindingService.restoreSavedModel(player)
        }
        syncRestoredAnimationGraphs(results) { payload ->
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload)
        }
    }

    /**
     * Only ok results with non-blank blueprint JSON are sent. For example, three results where one
     * failed and one has empty JSON produce one packet.
     */
    private fun syncRestoredAnimationGraphs(
        results: List<NpcAnimationGraphAuthoringService.EditResult>,
        send: (S2CNpcAnimationGraphEditResultPayload) -> Unit
    ) {
        results.asSequence()
            .filter { it.ok && it.blueprintJson.isNotBlank() }
            .map { it.copy(blueprintJson = "", rebindClientEntity = false) }
            .forEach { result ->
                send(S2CNpcAnimationGraphEditResultPayload.from(result))
            }
    }
}
