/*
 * Carries a blend space id and an entity id to the client, where the blend space preview screen is
 * opened for that pair. STREAM_CODEC writes the id as a UTF-8 string and then the entity id as a
 * VarInt, and it reads them back in that order. handleInClient does not open the screen straight
 * away; it queues the call through the payload context.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.sync

import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.BlendSpacePreviewScreen
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class BlendSpaceOpenScreenPayload(val blendSpaceId: String, val entityId: Int) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<BlendSpaceOpenScreenPayload>(ResourceLocation.fromNamespaceAndPath("spark_core", "blendspace_preview_open"))
        /**
         * The field order in composite sets the wire order, so the reader gets the string first
         * and then the VarInt, and passes both to the constructor.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, BlendSpaceOpenScreenPayload> =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, BlendSpaceOpenScreenPayload::blendSpaceId,
                ByteBufCodecs.VAR_INT, BlendSpaceOpenScreenPayload::entityId,
                ::BlendSpaceOpenScreenPayload
            )
        @JvmStatic
        fun handleInClient(payload: BlendSpaceOpenScreenPayload, context: IPayloadContext) {
            // The screen is opened inside queued work rather than directly in the handler, so the
            // call runs later on the game's main thread.
            context.enqueueWork {
                BlendSpacePreviewScreen.open(payload.blendSpaceId, payload.entityId)
            }
        }
    }
}
