/*
 * Carries a model change from server to client. The codec writes the syncer type, the sync data
 * and the model index in that order and reads them back in the same order. On the client, the
 * handler locates the target through the syncer type and sets the model on its controller.
 */
package cn.tallenia.spark_core.animation.sync

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.sync.SyncData
import cn.tallenia.spark_core.sync.SyncerType
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server to client: the object found by [syncerType] and [syncData] now wears the model
 * [modelIndex].
 */
data class ModelIndexSyncPayload(
    val syncerType: SyncerType<*>,
    val syncData: SyncData,
    val modelIndex: ModelIndex,
) : CustomPacketPayload {

    /**
     * Returns the shared TYPE, by whose id the network layer matches this payload to its codec and
     * handler.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<ModelIndexSyncPayload>(
            ResourceLocation.fromNamespaceAndPath("spark_core", "model_index_sync")
        )

        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ModelIndexSyncPayload> = StreamCodec.of(
            { buf, payload ->
                SyncerType.STREAM_CODEC.encode(buf, payload.syncerType)
                // The decoder below must read the fields in exactly this order, or the bytes are
                // misread.
                SyncData.STREAM_CODEC.encode(buf, payload.syncData)
                ModelIndex.STREAM_CODEC.encode(buf, payload.modelIndex)
            },
            { buf ->
                ModelIndexSyncPayload(
                    SyncerType.STREAM_CODEC.decode(buf),
                    SyncData.STREAM_CODEC.decode(buf),
                    ModelIndex.STREAM_CODEC.decode(buf),
                )
            }
        )

        /** On the client: finds the object and puts the model on it. */
        @JvmStatic
        fun handleInClient(payload: ModelIndexSyncPayload, context: IPayloadContext) {
            // enqueueWork moves the lookup and model change off the network thread onto the main
            // client thread, where the level may be touched.
            context.enqueueWork {
                val level = context.player().level()
                // If no syncer is found, or it is not animatable, the payload is dropped without
                // error.
                val target = payload.syncerType.getSyncer(level, payload.syncData) as? IAnimatable<*> ?: return@enqueueWork
                target.modelController.setModel(payload.modelIndex)
            }
        }
    }
}
