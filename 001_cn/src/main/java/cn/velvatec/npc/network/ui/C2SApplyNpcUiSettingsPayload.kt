/*
 * Sends a client's edited NPC UI settings to the server, where they are handed to
 * NpcUiEditorService.apply. The codec writes sourceKind and sourceId through the bounded string
 * helpers, the entity id as a varint, the nested settings through their own codec, and the request
 * id as a raw long. decode must read in exactly this order, or every later field is misread.
 * handle runs the apply on the server main thread and only for a ServerPlayer sender.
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

data class C2SApplyNpcUiSettingsPayload(
    val sourceKind: String,
    val sourceId: String,
    val entityId: Int,
    val settings: NpcEditableSettingsPayload,
    val requestId: Long,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SApplyNpcUiSettingsPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_ui/apply_settings")
        )

        val STREAM_CODEC = object : StreamCodec<ByteBuf, C2SApplyNpcUiSettingsPayload> {
            override fun encode(buf: ByteBuf, value: C2SApplyNpcUiSettingsPayload) {
                // The limits 16 and 1024 are passed identically in decode; changing one side alone
                // breaks the format.
                encodeBoundedString(buf, value.sourceKind, 16)
                encodeBoundedString(buf, value.sourceId, 1024)
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                NpcEditableSettingsPayload.STREAM_CODEC.encode(buf, value.settings)
                // A fixed eight-byte long costs the same space for any request id value.
                buf.writeLong(value.requestId)
            }

            override fun decode(buf: ByteBuf): C2SApplyNpcUiSettingsPayload = C2SApplyNpcUiSettingsPayload(
                sourceKind = decodeBoundedString(buf, 16),
                sourceId = decodeBoundedString(buf, 1024),
                entityId = ByteBufCodecs.VAR_INT.decode(buf),
                settings = NpcEditableSettingsPayload.STREAM_CODEC.decode(buf),
                requestId = buf.readLong(),
            )
        }


        fun handle(payload: C2SApplyNpcUiSettingsPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                NpcUiEditorService.apply(player, payload)
            }
        }
    }
}
