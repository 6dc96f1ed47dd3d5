/*
 * Server-to-client packet carrying the outcome of an NPC template operation. It holds a success
 * flag, the message, a refreshed template list, the request id and whether that list could be
 * read. The codec writes the fields in a fixed order that decode must mirror. On the client, the
 * handler hands the packet to whichever of two screens is open, and a packet arriving while
 * neither is open is dropped.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.npc.client.gui.screen.NpcCopyWandScreen
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * requestId 0 marks an untracked operation. templatesValid false means the templates list is empty
 * only because the server failed to list them.
 */
data class S2CNpcTemplateOperationResultPayload(
    val ok: Boolean,
    val message: String,
    val templates: List<NpcTemplateOptionPayload>,
    val requestId: Long = 0L,
    val templatesValid: Boolean = true,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CNpcTemplateOperationResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "preset/operation_result"))

        /**
         * Wire order is ok, message, template list, 8-byte requestId, templatesValid. Adding or
         * reordering a field has to change encode and decode together.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CNpcTemplateOperationResultPayload> =
            object : StreamCodec<ByteBuf, S2CNpcTemplateOperationResultPayload> {
                override fun decode(buf: ByteBuf): S2CNpcTemplateOperationResultPayload =
                    S2CNpcTemplateOperationResultPayload(
                        ok = ByteBufCodecs.BOOL.decode(buf),
                        message = ByteBufCodecs.STRING_UTF8.decode(buf),
                        templates = buf.decodeTemplateList(),
                        requestId = buf.readLong(),
                        templatesValid = ByteBufCodecs.BOOL.decode(buf),
                    )

                override fun encode(
                    buf: ByteBuf,
                    payload: S2CNpcTemplateOperationResultPayload,
                ) {
                    ByteBufCodecs.BOOL.encode(buf, payload.ok)
                    ByteBufCodecs.STRING_UTF8.encode(buf, payload.message)
                    buf.encodeTemplateList(payload.templates)
                    buf.writeLong(payload.requestId)
                    ByteBufCodecs.BOOL.encode(buf, payload.templatesValid)
                }
            }

        fun handle(payload: S2CNpcTemplateOperationResultPayload, context: IPayloadContext) {
            // Deferred to the client main thread, because reading and updating the current screen
            // off that thread is not allowed.
            context.enqueueWork {
                val screen = Minecraft.getInstance().screen
                // The copy wand screen only takes untracked results (requestId 0), while the
                // workspace screen gets every result and can match it by its id.
                if (screen is NpcCopyWandScreen && payload.requestId == 0L) screen.applyOperationResult(payload)
                if (screen is DbeWorkspaceScreen) screen.applyNpcTemplateOperationResult(payload)
            }
        }
    }
}
