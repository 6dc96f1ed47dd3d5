/*
 * Sends a client's request to place an NPC through the RTS view to the server and starts the
 * placement there. The payload holds a template id, the camera position, the ray direction,
 * optional edited settings and a request id. STREAM_CODEC writes these fields in one fixed order
 * and reads them back in that order. handle passes the decoded payload to RtsNpcService.place.
 */
package cn.velvatec.npc.network.rts

import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.npc.server.rts.RtsNpcService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server request to place an NPC from a template where the RTS camera's cursor ray
 * (camera position and unit direction) meets a block, optionally with edited settings.
 */
data class C2SRtsNpcPlacePayload(
    val templateId: String,
    val cameraX: Double,
    val cameraY: Double,
    val cameraZ: Double,
    val rayX: Double,
    val rayY: Double,
    val rayZ: Double,
    val settingsOverride: NpcEditableSettingsPayload?,
    val requestId: Long,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SRtsNpcPlacePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "rts/place"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRtsNpcPlacePayload> = StreamCodec.of(
            { buf, value ->
                buf.writeUtf(value.templateId)
                // The six doubles go camera first, then ray, each as x, y, z, matching the six
                // readDouble calls in the decoder; changing the order on one side swaps values
                // without any error.
                listOf(value.cameraX, value.cameraY, value.cameraZ, value.rayX, value.rayY, value.rayZ).forEach(buf::writeDouble)
                // A presence flag comes before the optional settings so the decoder knows whether
                // to read them; a null override writes only false.
                buf.writeBoolean(value.settingsOverride != null)
                value.settingsOverride?.let { NpcEditableSettingsPayload.STREAM_CODEC.encode(buf, it) }
                buf.writeLong(value.requestId)
            },
            { buf ->
                C2SRtsNpcPlacePayload(
                    buf.readUtf(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    if (buf.readBoolean()) NpcEditableSettingsPayload.STREAM_CODEC.decode(buf) else null,
                    buf.readLong(),
                )
            },
        )

        fun handle(payload: C2SRtsNpcPlacePayload, context: IPayloadContext) {
            // enqueueWork moves the placement from the network thread onto the server's main
            // thread.
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the work ends and nothing is placed.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                RtsNpcService.place(player, payload)
            }
        }
    }
}
