/*
 * Carries a request to reload a stored graph to the server, which passes it, with the sender, to
 * NpcAnimationGraphAuthoringService.reload. Unlike the delete and rename handlers, this one sends
 * back only the edit result and never a graph list, whatever the outcome.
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
 * Client request to load (validate and register) the stored graph of blueprintName again; with
 * bindToEntity the graph also becomes the entity's bound animation graph.
 */
data class C2SReloadNpcAnimationGraphPayload(
    val entityId: Int,
    val blueprintName: String,
    val bindToEntity: Boolean,
    val graphRole: String = "animation",
) : CustomPacketPayload {
    companion object {
        val TYPE = CustomPacketPayload.Type<C2SReloadNpcAnimationGraphPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/reload_animation_graph")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SReloadNpcAnimationGraphPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SReloadNpcAnimationGraphPayload> {
                // Wire order is entityId as a VarInt, blueprintName as text, bindToEntity as one
                // boolean byte, then graphRole as text. Decode must read the boolean between the
                // two texts; moving it on either side shifts every later read.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SReloadNpcAnimationGraphPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    writeText(buf, value.blueprintName)
                    ByteBufCodecs.BOOL.encode(buf, value.bindToEntity)
                    writeText(buf, value.graphRole)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SReloadNpcAnimationGraphPayload =
                    C2SReloadNpcAnimationGraphPayload(ByteBufCodecs.VAR_INT.decode(buf), readText(buf), ByteBufCodecs.BOOL.decode(buf), readText(buf))
            }

        fun handle(payload: C2SReloadNpcAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Only a server player sender is handled; any other sender is ignored with no
                // reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = NpcAnimationGraphAuthoringService.reload(player, payload)
                // The result goes back whether or not the reload succeeded, and no list follows
                // here, even when result.ok is true.
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
