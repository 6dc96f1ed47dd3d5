/*
 * Routes each local storage refresh request to a runtime reload chosen by its board. Resource and
 * other boards reload local packs and broadcast the resulting snapshot to all players. Animation
 * graph refreshes rebuild controllers and resend an init event to state tree managers. Tag
 * refreshes reload gameplay tags and weapon mappings, then re-tag online players. Input mapping
 * refreshes reload both input runtimes, and the remaining boards only log or do nothing. Nothing
 * runs until register hooks refresh into LocalStorageRefreshCenter.
 */
package cn.velvatec.storage.refresh

import cn.velvatec.action.input.ActionInputRouteRuntime
import cn.velvatec.input.runtime.InputMappingRuntime
import cn.velvatec.item.weapon.PlayerWeaponTagService
import cn.velvatec.item.weapon.WeaponTypeMappingRuntime
import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tag.registry.GameplayTagRegistry
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphRuntimeReloader
import cn.tallenia.spark_core.pack.SparkPackLoader
import cn.tallenia.spark_core.pack.sync.SparkPackageReloadPayload
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.server.ServerLifecycleHooks

object LocalStorageRuntimeRefreshHandlers {

    private val logger = DbeNpc.logger("StorageRefresh")

    /**
     * Set on the first register call, so later calls return early and never add a second callback.
     */
    private var registered = false

    fun register() {
        if (registered) {
            return
        }
        registered = true
        LocalStorageRefreshCenter.register { request ->
            refresh(request)
        }
    }

    private fun refresh(request: LocalStorageRefreshCenter.Request) {
        // ACTION, NPC and STATE_TREE only write a debug line carrying the request id and reason.
        // NOTIFICATION does nothing.
        when (request.board) {
            LocalStorageBoard.RESOURCE,
            LocalStorageBoard.OTHERS -> reloadPackages("local_storage_package:${request.reason}")
            LocalStorageBoard.ANIMATION_GRAPH -> refreshAnimationGraphs("local_storage_animation_graph:${request.reason}")
            LocalStorageBoard.ACTION -> logger.debug(
                "local_storage.refresh action id={} reason={} runtime_bridge=pending",
                request.id,
                request.reason,
            )
            LocalStorageBoard.NPC -> logger.debug(
                "local_storage.refresh npc id={} reason={} handled_by=editor_snapshot",
                request.id,
                request.reason,
            )
            LocalStorageBoard.NOTIFICATION -> Unit
            LocalStorageBoard.TAG -> refreshGameplayTags()
            // InputMappingRuntime is reloaded before ActionInputRouteRuntime, in that order.
            LocalStorageBoard.INPUT_MAPPING -> {
                InputMappingRuntime.reload()
                ActionInputRouteRuntime.reload()
            }
            LocalStorageBoard.STATE_TREE -> logger.debug(
                "local_storage.refresh state_tree id={} reason={} handled_by=state_tree_save",
                request.id,
                request.reason,
            )
        }
    }

    /**
     * Holds the server check, loader check, reload and broadcast steps as functions, so
     * reloadPackages can run against any set passed as its runtime argument.
     */
    data class PackageReloadRuntime(
        val serverAvailable: () -> Boolean,
        val loaderReady: () -> Boolean,
        val reload: (Boolean, String) -> SparkPackLoader.LocalReloadResult,
        val broadcast: (SparkPackageReloadPayload) -> Unit,
    )

    /**
     * Default wiring: a server counts as available when ServerLifecycleHooks reports one, and
     * payloads go to all players through PacketDistributor.
     */
    private val packageReloadRuntime = PackageReloadRuntime(
        serverAvailable = { ServerLifecycleHooks.getCurrentServer() != null },
        loaderReady = ::isPackLoaderReady,
        reload = { validateDependencies, reason ->
            SparkPackLoader.reloadLocalPackages(validateDependencies, reason)
        },
        broadcast = { payload ->
            PacketDistributor.sendToAllPlayers(payload)
        },
    )

    internal fun reloadPackages(
        reason: String,
        runtime: PackageReloadRuntime = packageReloadRuntime,
    ): Boolean {
        // Returns false and skips the reload when there is no server or the loader is not ready,
        // for example while reading SparkPackLoader.modules still throws.
        if (!runtime.serverAvailable() || !runtime.loaderReady()) {
            logger.debug("local_storage.refresh skip package_reload reason={}", reason)
            return false
        }
        // The first argument, validateDependencies, is false, so this reload runs without
        // dependency validation.
        val result = runtime.reload(false, reason)
        // Sends the reload result's remote snapshot to every player after the local reload has
        // finished.
        runtime.broadcast(SparkPackageReloadPayload(result.remoteSnapshot))
        logger.debug(
            "local_storage.refresh package_reload reason={} packs={}",
            reason,
            result.loadedPackIds.size,
        )
        // True means the reload and the broadcast both ran. The debug line above logs how many
        // pack ids were loaded.
        return true
    }

    /**
     * Gameplay tags reload first. The weapon mapping Result then decides the next step: on success
     * online players are re-tagged, and on failure only a warning is logged, with the tags left
     * reloaded.
     */
    private fun refreshGameplayTags() {
        GameplayTagRegistry.reloadFromLocalPacks()
        WeaponTypeMappingRuntime.reload()
            .onSuccess {
                refreshOnlinePlayerWeaponTags()
            }
            .onFailure { throwable ->
                logger.warn("local_storage.refresh weapon_mapping decision=reject error={}", throwable.message.orEmpty())
            }
    }

    private fun refreshOnlinePlayerWeaponTags() {
        val server = ServerLifecycleHooks.getCurrentServer() ?: return
        // Hands the loop over online players to the server's executor instead of refreshing them
        // inline.
        server.execute {
            server.playerList.players.forEach(PlayerWeaponTagService::refresh)
        }
    }

    private fun refreshAnimationGraphs(reason: String) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            logger.debug("local_storage.refresh skip animation_graph reason={}", reason)
            return
        }
        GraphRuntimeReloader.refreshAllControllers(reason)
        broadcastStateTreeInit("animation_graph_refresh", reason)
        logger.debug("local_storage.refresh animation_graph reason={}", reason)
    }

    /**
     * delivered adds up activeCount only for managers that had active entries and were sent
     * "entity.init". For example, managers with 3 and 0 active entries give delivered = 3.
     */
    private fun broadcastStateTreeInit(reason: String, refreshReason: String) {
        var delivered = 0
        val data = mapOf(
            "reason" to reason,
            "refresh_reason" to refreshReason,
        )
        StateTreeManagerRegistry.forEach { _, manager ->
            if (manager.activeCount <= 0) {
                return@forEach
            }
            manager.broadcast("entity.init", data)
            delivered += manager.activeCount
        }
        logger.debug(
            "local_storage.refresh state_tree_init reason={} refreshReason={} delivered={}",
            reason,
            refreshReason,
            delivered,
        )
    }

    // The pack loader counts as ready once its modules can be read without throwing.
    private fun isPackLoaderReady(): Boolean = runCatching { SparkPackLoader.modules }.isSuccess
}
