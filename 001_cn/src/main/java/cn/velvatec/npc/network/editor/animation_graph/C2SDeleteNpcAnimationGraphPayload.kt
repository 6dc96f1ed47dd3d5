/*
 * Carries a request to delete a stored graph to the server, which hands it, with the sending
 * player, to NpcAnimationGraphAuthoringService.delete. The handler always answers with an edit
 * result built from the service's result. Only when that result is ok does it also send the graph
 * list for the entity and role.
 */
package cn.velvatec.npc.network.editor.animation_graph

import cn.velvatec.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client request to delete the stored graph graphId (blueprint blueprintName) with its internal
 * graphs.
 */
data class C2SDeleteNpcAnimationGraphPayload(
    val entityId: Int,
    val blueprintName: String,
    val graphId: String,
    val graphRole: String = "animation",
) : CustomPacketPayload {
    companion object {
        val TYPE = CustomPacketPayload.Type<C2SDeleteNpcAnimationGraphPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/delete_animation_graph")
        )

        /**
         * Fields go out in declaration order: entityId as a VarInt, then blueprintName, graphId
         * and graphRole through writeText, and decode reads them back in that order. graphRole is
         * always written, so its "animation" default only matters when the payload is built in
         * code.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SDeleteNpcAnimationGraphPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SDeleteNpcAnimationGraphPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SDeleteNpcAnimationGraphPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    writeText(buf, value.blueprintName)
                    writeText(buf, value.graphId)
                    writeText(buf, value.graphRole)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SDeleteNpcAnimationGraphPayload =
                    C2SDeleteNpcAnimationGraphPayload(ByteBufCodecs.VAR_INT.decode(buf), readText(buf), readText(buf), readText(buf))
            }

        fun handle(payload: C2SDeleteNpcAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // A sender that is not a server player gets nothing back, not even a result.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = NpcAnimationGraphAuthoringService.delete(player, payload)
                // The result is sent before the list. The list uses result.graphRole, the role the
                // service reports, rather than payload.graphRole.
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
                if (result.ok) sendAnimationGraphList(player, payload.entityId, result.graphRole)
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
