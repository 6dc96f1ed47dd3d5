/*
 * Stores and reapplies each player's model choice in a saved-data object kept in the overworld's
 * data storage and keyed by the player's UUID. Reads go through savedBinding, and its modelIndex
 * string is parsed only when needed. Writes replace either the model string or the animation graph
 * pair. restoreSavedModel puts the saved index on the player's model controller and then sends it
 * to the player and to everyone tracking them, so clients see the change.
 */
package cn.velvatec.npc.player

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.sync.ModelIndexSyncPayload
import cn.tallenia.spark_core.registry.common.SparkSyncerTypes
import cn.tallenia.spark_core.sync.IntSyncData
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

object PlayerModelBindingService {
    fun savedBinding(player: ServerPlayer): PlayerModelBindingSavedData.Binding =
        data(player).getBinding(player.uuid)

    fun savedModelIndex(player: ServerPlayer): ModelIndex? =
        ModelIndex.parse(savedBinding(player).modelIndex)

    /**
     * Falls back in order: the saved index, then the model on the player's controller, then the
     * animatable's default index, then an index built from the entity type. A player that is not
     * animatable and has nothing saved still gets a value.
     */
    fun currentModelIndex(player: ServerPlayer): ModelIndex =
        savedModelIndex(player)
            ?: (player as? IEntityAnimatable<*>)?.let { animatable ->
                animatable.modelController?.model?.index
                    ?: animatable.defaultModelIndex
            }
            ?: ModelIndex.of(player.type)

    fun saveModelIndex(player: ServerPlayer, modelIndex: ModelIndex) {
        data(player).setModelIndex(player.uuid, modelIndex.toString())
    }

    fun saveAnimationGraphBinding(
        player: ServerPlayer,
        graphId: ResourceLocation?,
        blueprintName: String?
    ) {
        data(player).setAnimationGraphBinding(player.uuid, graphId, blueprintName)
    }

    fun restoreSavedModel(player: ServerPlayer): ModelIndex? {
        val modelIndex = savedModelIndex(player) ?: return null
        // Only default humanoid indexes or indexes present in OModel.ORIGINS are applied. Any
        // other saved value returns null without touching the controller or sending anything.
        if (!DefaultHumanoidModel.isDefault(modelIndex) && !OModel.ORIGINS.containsKey(modelIndex)) return null
        val animatable = player as? IEntityAnimatable<*> ?: return null
        animatable.modelController.setModel(modelIndex)
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            ModelIndexSyncPayload(
                SparkSyncerTypes.ENTITY.get(),
                IntSyncData(player.id),
                modelIndex
            )
        )
        return modelIndex
    }

    /**
     * Every call uses the same storage key on the overworld, so a binding is the same in every
     * dimension. The object is created through FACTORY on first access.
     */
    private fun data(player: ServerPlayer): PlayerModelBindingSavedData =
        player.server.overworld().dataStorage.computeIfAbsent(
            PlayerModelBindingSavedData.FACTORY,
            "dbe_npc_player_model_bindings"
        )
}
