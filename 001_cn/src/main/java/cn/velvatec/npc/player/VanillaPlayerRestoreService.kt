/*
 * Puts a player back on the vanilla humanoid model and tells clients. It does so only when the
 * model index counts as vanilla and the player is animatable. restore unbinds the animation graph,
 * sets the model, saves the index, sends the model to watching clients, then syncs the unbound
 * graph state. enforceSavedVanilla runs the same path for the index already saved for the player.
 */
package cn.velvatec.npc.player

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.sync.ModelIndexSyncPayload
import cn.tallenia.spark_core.registry.common.SparkSyncerTypes
import cn.tallenia.spark_core.sync.IntSyncData
import cn.tallenia.spark_core.sync.SyncData
import cn.tallenia.spark_core.sync.SyncerType
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

object VanillaPlayerRestoreService {

    fun isVanilla(player: ServerPlayer): Boolean {
        return DefaultHumanoidModel.isPlayerVanilla(PlayerModelBindingService.currentModelIndex(player))
    }

    fun restore(player: ServerPlayer, modelIndex: ModelIndex): Boolean {
        if (!DefaultHumanoidModel.isPlayerVanilla(modelIndex)) {
            return false
        }
        // If the player is not animatable, it returns false before any binding, saved state or
        // clients are touched.
        val animatable = player as? IEntityAnimatable<*> ?: return false

        PlayerAnimationGraphBindingService.unbind(player)
        animatable.modelController.setModel(modelIndex)
        PlayerModelBindingService.saveModelIndex(player, modelIndex)
        syncModel(player, modelIndex)
        PlayerAnimationGraphBindingService.syncUnbound(player)
        return true
    }

    /**
     * For a saved non-vanilla index this returns false and changes nothing.
     */
    fun enforceSavedVanilla(player: ServerPlayer): Boolean {
        val modelIndex = PlayerModelBindingService.currentModelIndex(player)
        return restore(player, modelIndex)
    }

    fun syncGraphUnboundTo(player: ServerPlayer, watcher: ServerPlayer) {
        PlayerAnimationGraphBindingService.syncUnboundTo(player, watcher)
    }

    private fun syncModel(player: ServerPlayer, modelIndex: ModelIndex) {
        // Sent to every client tracking the player and to the player, keyed by entity id under the
        // ENTITY syncer type.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            ModelIndexSyncPayload(SparkSyncerTypes.ENTITY.get(), IntSyncData(player.id), modelIndex)
        )
    }
}
