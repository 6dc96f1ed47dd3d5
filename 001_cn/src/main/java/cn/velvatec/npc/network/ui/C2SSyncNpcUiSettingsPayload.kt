/*
 * Sends edited NPC settings for a placed entity from the client to the server and passes them to
 * NpcUiEditorService.syncLive on the server's main thread. STREAM_CODEC writes the entity id as a
 * VarInt and then the settings through NpcEditableSettingsPayload.STREAM_CODEC.
 */
package cn.velvatec.npc.network.ui

import cn.velvatec.npc.server.editor.NpcUiEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server live preview of edited settings on a placed NPC; nothing is saved to a file
 * and no reply is sent.
 */
data class C2SSyncNpcUiSettingsPayload(
    val entityId: Int,
    val settings: NpcEditableSettingsPayload,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SSyncNpcUiSettingsPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_ui/sync_settings")
        )

        /**
         * composite encodes and decodes the pairs in the order listed, then calls the constructor
         * with the decoded values in that order, so the getters and the constructor's parameters
         * must stay in the same sequence.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, C2SSyncNpcUiSettingsPayload> = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, C2SSyncNpcUiSettingsPayload::entityId,
            NpcEditableSettingsPayload.STREAM_CODEC, C2SSyncNpcUiSettingsPayload::settings,
            ::C2SSyncNpcUiSettingsPayload,
        )

        fun handle(payload: C2SSyncNpcUiSettingsPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the settings are ignored.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                NpcUiEditorService.syncLive(player, payload)
            }
        }
    }
}
