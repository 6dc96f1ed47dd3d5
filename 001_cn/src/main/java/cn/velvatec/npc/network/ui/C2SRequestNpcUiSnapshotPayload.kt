/*
 * Asks the server for the editable settings of one NPC source and passes the request to
 * NpcUiEditorService.request on the server's main thread. STREAM_CODEC writes the source kind and
 * id as length-capped UTF-8 strings through encodeBoundedString, then the entity id as a VarInt
 * and the request id as a long. It reads them back in the same order.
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
 * Client-to-server request for the editable settings of one NPC source ("entity", "template" or
 * "draft"); the answer is a snapshot or a failure carrying the same requestId.
 */
data class C2SRequestNpcUiSnapshotPayload(
    val sourceKind: String,
    val sourceId: String,
    val entityId: Int,
    val requestId: Long,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SRequestNpcUiSnapshotPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_ui/request_snapshot")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SRequestNpcUiSnapshotPayload> =
            object : StreamCodec<ByteBuf, C2SRequestNpcUiSnapshotPayload> {
                override fun encode(buf: ByteBuf, value: C2SRequestNpcUiSnapshotPayload) {
                    // The caps count UTF-8 bytes, not characters: 16 for the kind and 1024 for the
                    // id, and decode uses the same numbers. For example, an id of 400 three-byte
                    // characters is 1200 bytes and throws on the sender. A received length over
                    // the cap, or past the buffer end, throws on the receiver.
                    encodeBoundedString(buf, value.sourceKind, 16)
                    encodeBoundedString(buf, value.sourceId, 1024)
                    // The entity id is always written, whatever sourceKind is.
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    buf.writeLong(value.requestId)
                }

                override fun decode(buf: ByteBuf) = C2SRequestNpcUiSnapshotPayload(
                    sourceKind = decodeBoundedString(buf, 16),
                    sourceId = decodeBoundedString(buf, 1024),
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    requestId = buf.readLong(),
                )
            }

        fun handle(payload: C2SRequestNpcUiSnapshotPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the request is dropped without a reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                NpcUiEditorService.request(player, payload)
            }
        }
    }
}
