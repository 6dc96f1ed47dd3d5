/*
 * Sends a management action for one NPC, together with the cursor ray, to RtsNpcService on the
 * server. The codec writes the action string, a var-int entity id, six doubles for the camera
 * position and ray direction, and then the requestId as a long. handle resolves the sending
 * ServerPlayer and passes the whole payload on.
 */
package cn.velvatec.npc.network.rts

import cn.velvatec.npc.server.rts.RtsNpcService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server action ("save", "delete", "move" or "copy") on a placed NPC; move and copy go
 * to where the cursor ray (camera position and unit direction) meets a block.
 */
data class C2SRtsNpcManagePayload(
    val action: String,
    val entityId: Int,
    val cameraX: Double,
    val cameraY: Double,
    val cameraZ: Double,
    val rayX: Double,
    val rayY: Double,
    val rayZ: Double,
    val requestId: Long,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SRtsNpcManagePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "rts/manage"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRtsNpcManagePayload> = StreamCodec.of(
            { buf, value ->
                buf.writeUtf(value.action)
                buf.writeVarInt(value.entityId)
                // The six doubles go in a fixed order: camera x, y and z, then ray x, y and z. The
                // decoder reads them back by position in that same order.
                listOf(value.cameraX, value.cameraY, value.cameraZ, value.rayX, value.rayY, value.rayZ).forEach(buf::writeDouble)
                // requestId is written last, after the ray, so the decoder's final readLong must
                // stay last as well.
                buf.writeLong(value.requestId)
            },
            { buf ->
                C2SRtsNpcManagePayload(
                    buf.readUtf(),
                    buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readLong(),
                )
            },
        )

        fun handle(payload: C2SRtsNpcManagePayload, context: IPayloadContext) {
            context.enqueueWork {
                // A context without a ServerPlayer drops the request here, before the service is
                // called.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // The action string is not checked here, so any value reaches RtsNpcService as
                // sent.
                RtsNpcService.manage(player, payload)
            }
        }
    }
}
