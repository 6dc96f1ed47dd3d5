/*
 * Carries a blend-space save request from the client to the server and answers it with an edit
 * result. The stream codec writes the entity id as a variable-length int, then the blueprint name
 * and the blend-space JSON as text. Decoding reads them back in that same order. On the server,
 * handle defers the save to the main thread, runs it for the sending player and replies to that
 * same player with an S2CNpcAnimationGraphEditResultPayload.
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

data class C2SSaveNpcAnimationGraphBlendSpacesPayload(
    val entityId: Int,
    val blueprintName: String,
    val blendSpacesJson: String,
) : CustomPacketPayload {
    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSaveNpcAnimationGraphBlendSpacesPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/save_animation_graph_blend_spaces")
        )

        /**
         * Decode reads fields by position. Any field added or reordered in encode must be mirrored
         * in decode at the same place, or the later strings are read from the wrong bytes.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSaveNpcAnimationGraphBlendSpacesPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SSaveNpcAnimationGraphBlendSpacesPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SSaveNpcAnimationGraphBlendSpacesPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    writeText(buf, value.blueprintName)
                    writeText(buf, value.blendSpacesJson)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SSaveNpcAnimationGraphBlendSpacesPayload =
                    C2SSaveNpcAnimationGraphBlendSpacesPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        blueprintName = readText(buf),
                        blendSpacesJson = readText(buf),
                    )
            }

        fun handle(payload: C2SSaveNpcAnimationGraphBlendSpacesPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Requests from a sender that is not a ServerPlayer are dropped with no reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = NpcAnimationGraphAuthoringService.saveBlendSpaces(player, payload)
                    .copy(saveResult = true)
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
