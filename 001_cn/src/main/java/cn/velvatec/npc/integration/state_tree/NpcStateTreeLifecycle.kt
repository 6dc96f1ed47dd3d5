/*
 * Brings a BlankNpcEntity's saved model, animation graph and state tree bindings back into effect
 * by reacting to NeoForge entity, tracking and tick events. When the entity joins on the client,
 * it only re-applies the model and graph binding locally. When it joins on the server, it
 * re-applies the model and sends a ModelIndexSyncPayload to trackers and the entity itself,
 * restores the saved animation bindings, then starts each bound tree that resolves and lets the
 * pack module start its own. Players who begin tracking later get the same model and graph sync
 * sent only to them. On leave, the server stops the bound trees and removes the entity's manager,
 * and every server tick advances each registered manager.
 */
package cn.velvatec.npc.integration.state_tree

import cn.velvatec.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.config.NpcModelConfig
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.data.getNpcStateTreeBinding
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.state_tree.pack.StateTreeDefinitionLoader
import cn.velvatec.state_tree.pack.StateTreePackModule
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphValidationException
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphValidator
import cn.tallenia.spark_core.animation.sync.ModelIndexSyncPayload
import cn.tallenia.spark_core.registry.common.SparkSyncerTypes
import cn.tallenia.spark_core.sync.IntSyncData
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent
import net.neoforged.neoforge.network.PacketDistributor

object NpcStateTreeLifecycle {
    /**
     * HIGHEST priority runs this before normal-priority listeners of the same join event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onEntityJoin(event: EntityJoinLevelEvent) {
        val entity = event.entity as? BlankNpcEntity ?: return
        // State trees are started only on the server, so the client branch rebinds model and graph
        // locally, sends nothing and returns.
        if (event.level.isClientSide) {
            restoreClientModelBinding(entity)
            restoreAnimationGraphBinding(entity)
            return
        }
        restoreServerModelBinding(entity) { payload ->
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload)
        }
        (event.level as? ServerLevel)?.let { restoreServerAnimationGraphBinding(it, entity) }
        // Entries that fail to resolve are already dropped and logged, so only resolved ids are
        // logged and started here.
        val bound = entity.boundStateTreeIds()
        DbeNpc.LOGGER.debug("NpcStateTreeLifecycle: join entity={} bound={}", entity.uuid, bound.map { it.toString() })
        bound.forEach { StateTreeBridgeService.start(entity, it) }
        // The pack module is asked to start trees even when the binding list is empty.
        StateTreePackModule.tryStartFor(entity)
    }

    @SubscribeEvent
    fun onPlayerStartTracking(event: PlayerEvent.StartTracking) {
        // Unlike the join path, every sync here goes only to the player who has just started
        // tracking.
        val entity = event.target as? BlankNpcEntity ?: return
        val player = event.entity as? ServerPlayer ?: return
        val level = entity.level() as? ServerLevel ?: return
        restoreServerModelBinding(entity) { payload ->
            PacketDistributor.sendToPlayer(player, payload)
        }
        // This is the same restore call as the join path, but its filtered results are sent to
        // this one player.
        NpcAnimationGraphAuthoringService.restorePersistedAnimationBinding(level, entity)
            .syncRestoredAnimationGraphs { payload ->
                PacketDistributor.sendToPlayer(player, payload)
            }
    }

    @SubscribeEvent
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        // Trees are only started on the server, so there is nothing to stop on the client.
        if (event.level.isClientSide) return
        val entity = event.entity as? BlankNpcEntity ?: return
        // Ids are resolved again from the current binding rather than reused from join.
        entity.boundStateTreeIds().forEach { StateTreeBridgeService.stop(entity, it) }
        StateTreeManagerRegistry.remove(entity.uuid, false)
    }

    @SubscribeEvent
    fun onServerTick(event: ServerTickEvent.Post) {
        // This runs after each server tick and advances every manager in the registry.
        StateTreeManagerRegistry.forEach { _, manager -> manager.progressManagedEntity() }
    }

    /**
     * Each raw entry goes through resolveExistingTree. A thrown exception is logged with its
     * message or class name, becomes null, and then also triggers the missing-definition warning.
     * For example, raw ["a", "a", "bad"] where "a" resolves to x gives [x] after distinct.
     */
    private fun BlankNpcEntity.boundStateTreeIds(): List<ResourceLocation> {
        val raw = getNpcStateTreeBinding().stateTrees
        return raw.mapNotNull { value ->
            runCatching { StateTreeDefinitionLoader.resolveExistingTree(value) }
                .onFailure {
                    DbeNpc.LOGGER.warn(
                        "NpcStateTreeLifecycle: binding load failed entity={} value={} reason={}",
                        uuid,
                        value,
                        it.message ?: it.javaClass.simpleName
                    )
                }
                .getOrNull()
                .also {
                    if (it == null) {
                        DbeNpc.LOGGER.warn("NpcStateTreeLifecycle: binding missing definition entity={} tree={}", uuid, value)
                    }
                }
        }
            .distinct()
    }

    private fun restoreClientModelBinding(entity: BlankNpcEntity): ModelIndex? {
        return restoreModelBinding(entity, "CLIENT")
    }

    private fun restoreServerModelBinding(
        entity: BlankNpcEntity,
        send: (ModelIndexSyncPayload) -> Unit
    ): ModelIndex? {
        // Nothing is sent when the model could not be restored.
        val index = restoreModelBinding(entity, "SERVER") ?: return null
        // The payload names its target by the entity syncer type and the numeric entity id, not
        // the UUID.
        val syncerType = SparkSyncerTypes.ENTITY.get()
        send(
            ModelIndexSyncPayload(
                syncerType,
                IntSyncData(entity.id),
                index
            )
        )
        return index
    }

    /**
     * Returns null when the config is blank, when the index fails to parse or its type is not
     * "entity", when the index is absent from OModel.ORIGINS, or when the entity is not
     * IEntityAnimatable. Only in the last case is setModel called. The side argument only labels
     * log lines.
     */
    private fun restoreModelBinding(entity: BlankNpcEntity, side: String): ModelIndex? {
        val modelConfig: NpcModelConfig = entity.getNpcModelConfig()
        // Trimming makes a whitespace-only value count as blank.
        val rawModelIndex = modelConfig.modelIndex.trim()
        if (rawModelIndex.isBlank()) return null

        val modelIndex = ModelIndex.parse(rawModelIndex)?.takeIf { it.type == "entity" } ?: run {
            DbeNpc.LOGGER.warn(
                "[NpcModelRestore] invalid persisted model entity={} side={} raw={}",
                entity.uuid,
                side,
                rawModelIndex
            )
            return null
        }

        if (!OModel.ORIGINS.containsKey(modelIndex)) {
            DbeNpc.LOGGER.warn(
                "[NpcModelRestore] missing model entity={} side={} model={}",
                entity.uuid,
                side,
                modelIndex
            )
            return null
        }

        // A missing model controller returns null without logging, unlike the earlier failures.
        val modelController = (entity as? IEntityAnimatable<*>)?.modelController ?: return null
        modelController.setModel(modelIndex)
        DbeNpc.LOGGER.debug(
            "[NpcModelRestore] restored entity={} side={} model={} graph={}",
            entity.uuid,
            side,
            modelIndex,
            modelConfig.animationGraphId
        )
        return modelIndex
    }

    /**
     * Validates the registered graph against the model's origin. On failure it unbinds the model
     * index and disables the parallel graph. On success it binds the graph and sets the model
     * again.
     */
    private fun restoreAnimationGraphBinding(entity: BlankNpcEntity) {
        val modelConfig = entity.getNpcModelConfig()
        val graphId = modelConfig.resolveAnimationGraphId() ?: return
        // Returns with nothing changed when no graph is registered under the id.
        val definition = GraphRegistry.get(graphId) ?: return
        val modelIndex = modelConfig.resolveModelIndex()
        // The result is null on success. Otherwise it holds the first three
        // GraphValidationException errors joined as "type: message; …", or the exception's message
        // or class name.
        val validationError = runCatching {
            GraphValidator.validateWithModel(definition, OModel.getOrEmpty(modelIndex))
        }.exceptionOrNull()?.let { error ->
            when (error) {
                is GraphValidationException -> error.errors
                    .take(3)
                    .joinToString("; ") { "${it.type}: ${it.message}" }
                else -> error.message ?: error::class.java.simpleName
            }
        }
        if (validationError != null) {
            GraphRegistry.unbindModel(modelIndex)
            (entity as? IEntityAnimatable<*>)?.animController?.disableParallelGraph()
            return
        }

        // setModel runs again here after the binding is registered, even though the model may
        // already have been set on join.
        GraphRegistry.bindModel(modelIndex, graphId)
        (entity as? IEntityAnimatable<*>)?.modelController?.setModel(modelIndex)
    }

    private fun restoreServerAnimationGraphBinding(level: ServerLevel, entity: BlankNpcEntity) {
        NpcAnimationGraphAuthoringService.restorePersistedAnimationBinding(level, entity)
            .syncRestoredAnimationGraphs { payload ->
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload)
            }
    }

    /**
     * Only results that succeeded with a non-blank blueprint are sent. Each is sent without its
     * blueprint and with openEditor false. For example, one failed result, one ok result with
     * empty JSON and one ok result with JSON yield a single payload.
     */
    private fun List<NpcAnimationGraphAuthoringService.EditResult>.syncRestoredAnimationGraphs(
        send: (S2CNpcAnimationGraphEditResultPayload) -> Unit
    ) {
        asSequence()
            .filter { result -> result.ok && result.blueprintJson.isNotBlank() }
            // The blueprint JSON is stripped before sending restored results to clients
            .map { result -> result.copy(blueprintJson = "", openEditor = false) }
            .forEach { result -> send(S2CNpcAnimationGraphEditResultPayload.from(result)) }
    }
}
