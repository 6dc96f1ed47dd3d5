/*
 * Carries a rename request to the server, which passes it, with the sender, to
 * NpcAnimationGraphAuthoringService.rename. The handler answers with the edit result and, when
 * result.ok is true, sends the graph list again for the entity.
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
 * Client request to give the stored graph graphId a new display name; ids and files stay as they
 * are.
 */
data class C2SRenameNpcAnimationGraphPayload(
    val entityId: Int,
    val graphId: String,
    val displayName: String,
    val graphRole: String = "animation",
) : CustomPacketPayload {
    companion object {
        val TYPE = CustomPacketPayload.Type<C2SRenameNpcAnimationGraphPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/rename_animation_graph")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRenameNpcAnimationGraphPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SRenameNpcAnimationGraphPayload> {
                // The order is entityId as a VarInt, then graphId, displayName and graphRole as
                // text. graphId and displayName are both strings, so swapping their order on one
                // side would not fail to decode; it would send an id as the name and the name as
                // the id.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SRenameNpcAnimationGraphPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    writeText(buf, value.graphId)
                    writeText(buf, value.displayName)
                    writeText(buf, value.graphRole)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SRenameNpcAnimationGraphPayload =
                    C2SRenameNpcAnimationGraphPayload(ByteBufCodecs.VAR_INT.decode(buf), readText(buf), readText(buf), readText(buf))
            }

        fun handle(payload: C2SRenameNpcAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Senders that are not server players are dropped before the service is called.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = NpcAnimationGraphAuthoringService.rename(player, payload)
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
                // A failed rename sends only the result. On success the list follows and uses
                // result.graphRole rather than payload.graphRole.
                if (result.ok) sendAnimationGraphList(player, payload.entityId, result.graphRole)
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
