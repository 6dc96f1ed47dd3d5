/*
 * Defines the client-to-server request for an entity's animation graph list and the server handler
 * that answers it. The handler queues its work on the server's main thread and passes the sending
 * player and payload to the authoring service. It then copies each result entry into a list entry
 * and sends the reply to the same player, echoing the request id.
 */
package cn.velvatec.npc.network.editor.animation_graph

import cn.velvatec.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * The defaults apply only when the payload is built in code, because decoding always reads all
 * three fields.
 */
data class C2SRequestNpcAnimationGraphListPayload(
    val entityId: Int,
    val graphRole: String = "animation",
    val requestId: Long = 0L,
) : CustomPacketPayload {
    companion object {
        val TYPE: CustomPacketPayload.Type<C2SRequestNpcAnimationGraphListPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/request_animation_graph_list"),
        )

        /**
         * Encoder and decoder must keep the same field order: a var-int entity id, the role text,
         * then an 8-byte request id. Reordering either side misreads every field after the change.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRequestNpcAnimationGraphListPayload> = StreamCodec.of(
            { buf, value -> ByteBufCodecs.VAR_INT.encode(buf, value.entityId); writeText(buf, value.graphRole); buf.writeLong(value.requestId) },
            { buf -> C2SRequestNpcAnimationGraphListPayload(ByteBufCodecs.VAR_INT.decode(buf), readText(buf), buf.readLong()) },
        )

        fun handle(payload: C2SRequestNpcAnimationGraphListPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a server player, the work ends quietly and no reply is
                // sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = NpcAnimationGraphAuthoringService.listGraphs(player, payload)
                val entries = result.entries.map {
                    NpcAnimationGraphListEntry(
                        blueprintName = it.blueprintName,
                        graphId = it.graphId,
                        modelIndex = it.modelIndex,
                        skeletonId = it.skeletonId,
                        parentGraphIds = it.parentGraphIds,
                        displayName = it.displayName,
                    )
                }
                // Entity id and role come from the service result, not the request. Only the
                // request id is copied from the incoming payload.
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphListPayload(result.entityId, result.graphRole, entries, result.message, payload.requestId))
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
