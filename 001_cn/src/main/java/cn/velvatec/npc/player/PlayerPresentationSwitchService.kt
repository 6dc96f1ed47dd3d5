/*
 * Switches a server player's visible model and animation graph as one step and returns a Result
 * whose failureReason is a short code string. switchPresentation either hands off to the vanilla
 * restore, or checks the model and graph id, applies and saves both, and asks
 * NpcAnimationGraphAuthoringService to rebuild the player's graph from the saved binding. If that
 * rebuild reports any failure, or the graph id is not registered, rollback writes back the binding
 * captured before any change. Graph results and the model index go to the player and trackers only
 * on success.
 */
package cn.velvatec.npc.player

import cn.velvatec.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.sync.ModelIndexSyncPayload
import cn.tallenia.spark_core.registry.common.SparkSyncerTypes
import cn.tallenia.spark_core.sync.IntSyncData
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor

object PlayerPresentationSwitchService {
    data class Result(
        val success: Boolean,
        val failureReason: String = ""
    )

    @JvmStatic
    fun switchPresentation(
        entity: Entity?,
        modelId: String?,
        animationGraphId: String?,
        animationGraphBlueprint: String?,
        restoreVanilla: Boolean
    ): Result {
        val player = entity as? ServerPlayer ?: return Result(false, "missing_server_player")
        /**
         * restoreVanilla overrides every other argument, so the model and graph ids are not even
         * checked in that case.
         */
        if (restoreVanilla) {
            val ok = VanillaPlayerRestoreService.restore(player, DefaultHumanoidModel.playerVanillaIndex)
            return Result(ok, if (ok) "" else "vanilla_restore_failed")
        }
        val modelIndex = parseModelIndex(modelId) ?: return Result(false, "invalid_model")
        if (!DefaultHumanoidModel.isDefault(modelIndex) && !OModel.ORIGINS.containsKey(modelIndex)) {
            return Result(false, "model_not_loaded")
        }
        val graphId = ResourceLocation.tryParse(animationGraphId.orEmpty().trim())
            ?: return Result(false, "invalid_animation_graph")
        val animatable = player as? IEntityAnimatable<*> ?: return Result(false, "player_not_animatable")
        val level = player.level() as? ServerLevel ?: return Result(false, "missing_server_level")
        /**
         * Captured before anything is written, because the saves below overwrite it and rollback
         * needs the old values.
         */
        val previousBinding = PlayerModelBindingService.savedBinding(player)

        animatable.modelController.setModel(modelIndex)
        /**
         * Both saves happen before the restore call below, which is given only the level and
         * player, so it has to read the new binding from storage.
         */
        PlayerModelBindingService.saveModelIndex(player, modelIndex)
        /**
         * A blank or whitespace-only blueprint name is stored as null.
         */
        val blueprint = animationGraphBlueprint.orEmpty().trim().takeIf(String::isNotBlank)
        PlayerModelBindingService.saveAnimationGraphBinding(player, graphId, blueprint)
        PlayerAnimationGraphBindingService.markBound(player)

        val bindingResults = NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(level, player)
        /**
         * Every result must be ok and the graph must be registered. An empty result list passes
         * the first check, so registration alone decides in that case.
         */
        val bindingOk = bindingResults.all { it.ok } && GraphRegistry.contains(graphId)
        if (!bindingOk) {
            rollback(level, player, previousBinding)
            // The first failing result's message becomes the reason. If that message is blank, or
            // every result passed but GraphRegistry lacks graphId, the reason is
            // "animation_graph_not_loaded".
            val failureReason = bindingResults.firstOrNull { !it.ok }?.message
                ?.takeIf(String::isNotBlank)
                ?: "animation_graph_not_loaded"
            return Result(false, failureReason)
        }
        syncGraphResults(player, bindingResults)
        syncModel(player, modelIndex)
        return Result(true)
    }

    /**
     * Accepts a full ModelIndex string, which is kept only when its type is "entity", or a bare
     * resource location, which is wrapped as an entity index. A string that parses as an index of
     * another type returns null and is not retried as a resource location.
     */
    internal fun parseModelIndex(raw: String?): ModelIndex? {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return null
        ModelIndex.parse(value)?.let { parsed ->
            return parsed.takeIf { it.type == "entity" }
        }
        return ResourceLocation.tryParse(value)?.let { ModelIndex("entity", it) }
    }

    private fun syncGraphResults(player: ServerPlayer, results: List<NpcAnimationGraphAuthoringService.EditResult>) {
        // Only successful results that carry blueprint JSON are sent, and each is copied with an
        // empty message and runtimeRefreshed false before it goes out.
        results.asSequence()
            .filter { it.ok && it.blueprintJson.isNotBlank() }
            .map { it.copy(message = "", runtimeRefreshed = false) }
            .forEach { result ->
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, S2CNpcAnimationGraphEditResultPayload.from(result))
            }
    }

    private fun rollback(
        level: ServerLevel,
        player: ServerPlayer,
        previousBinding: PlayerModelBindingSavedData.Binding
    ) {
        // A binding whose model string does not parse is treated the same as having no model, so
        // it falls back to the vanilla player index.
        val previousModel = ModelIndex.parse(previousBinding.modelIndex) ?: DefaultHumanoidModel.playerVanillaIndex
        if (previousModel != null && DefaultHumanoidModel.isPlayerVanilla(previousModel)) {
            VanillaPlayerRestoreService.restore(player, previousModel)
            return
        }
        // With no previous model saved, the player is treated as vanilla and handled above.
        if (previousModel != null) {
            PlayerModelBindingService.saveModelIndex(player, previousModel)
            PlayerModelBindingService.restoreSavedModel(player)
        }
        val previousGraphId = previousBinding.resolveAnimationGraphId()
        // The old graph binding is written back after a non-vanilla model restore. A null old
        // graph id clears the binding and notifies clients instead of rebuilding.
        PlayerModelBindingService.saveAnimationGraphBinding(
            player,
            previousGraphId,
            previousBinding.resolveAnimationGraphBlueprintName()
        )
        if (previousGraphId == null) {
            PlayerAnimationGraphBindingService.unbind(player)
            PlayerAnimationGraphBindingService.syncUnbound(player)
            return
        }
        PlayerAnimationGraphBindingService.markBound(player)
        val rolledBackResults = NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(level, player)
        syncGraphResults(player, rolledBackResults)
    }

    private fun syncModel(player: ServerPlayer, modelIndex: ModelIndex) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            ModelIndexSyncPayload(SparkSyncerTypes.ENTITY.get(), IntSyncData(player.id), modelIndex)
        )
    }

}
