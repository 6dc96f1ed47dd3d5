/*
 * Carries a model choice from client to server. The stream codec writes only the ModelIndex. On
 * arrival the handler moves its work to the main thread and refuses any index that is neither the
 * default humanoid model nor in OModel.ORIGINS. It then sets the sender's model and sends a sync
 * payload to the players tracking the sender and to the sender.
 */
package cn.tallenia.spark_core.item.network

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.sync.ModelIndexSyncPayload
import cn.tallenia.spark_core.registry.common.SparkSyncerTypes
import cn.tallenia.spark_core.sync.IntSyncData
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server: the model the player picked with the model switch wand. The server applies it
 * when the model is a default humanoid one or loaded, and tells the players tracking it and itself.
 */
data class ModelSwitchPayload(val modelIndex: ModelIndex) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<ModelSwitchPayload>(ResourceLocation.fromNamespaceAndPath("spark_core", "model_switch"))

        /**
         * The payload is its index alone, so encoding and decoding reuse ModelIndex's codec,
         * mapped to and from the data class.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, ModelSwitchPayload> =
            ModelIndex.STREAM_CODEC.map(::ModelSwitchPayload, ModelSwitchPayload::modelIndex)

        @JvmStatic
        fun handleOnServer(payload: ModelSwitchPayload, context: IPayloadContext) {
            // Network handlers do not run on the main thread, so enqueueWork moves the model
            // change onto the server thread.
            context.enqueueWork {
                val index = payload.modelIndex
                // The index comes from the client, so it is checked before use, and an unknown one
                // is logged and dropped with no reply.
                if (!DefaultHumanoidModel.isDefault(index) && index !in OModel.ORIGINS) {
                    SparkCore.LOGGER.warn("Model switch to unknown model {} refused", index)
                    return@enqueueWork
                }
                // A sender that is not IAnimatable ends the work quietly, and nothing is sent.
                val player = context.player()
                (player as? IAnimatable<*> ?: return@enqueueWork).modelController.setModel(index)
                // The sync names the player by its numeric entity id under the ENTITY syncer type,
                // and the sender is included because its own client also needs the change.
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, ModelIndexSyncPayload(SparkSyncerTypes.ENTITY.get(), IntSyncData(player.id), index))
            }
        }
    }
}
