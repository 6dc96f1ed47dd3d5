/*
 * Carries a request to copy an existing animation graph, named by entity id, source graph id and
 * role, and handles it on the server. The codec writes the three fields in a fixed order that
 * decode reads back in that same order. `handle` queues the work through the payload context,
 * passes the request to the authoring service's copy, and always sends the edit result back to the
 * player. Only when that result is ok does it also call `sendAnimationGraphList` for the entity.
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

data class C2SCopyNpcAnimationGraphPayload(
    val entityId: Int,
    val sourceGraphId: String,
    val graphRole: String = "animation"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SCopyNpcAnimationGraphPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/copy_animation_graph")
        )

        /**
         * Decode must read fields in exactly the order encode writes them: var-int entity id, then
         * source graph id, then role. Changing one side without the other shifts every later
         * field.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCopyNpcAnimationGraphPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SCopyNpcAnimationGraphPayload> {
                override fun decode(buf: RegistryFriendlyByteBuf): C2SCopyNpcAnimationGraphPayload =
                    C2SCopyNpcAnimationGraphPayload(
                        ByteBufCodecs.VAR_INT.decode(buf),
                        buf.readText(),
                        buf.readText()
                    )

                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SCopyNpcAnimationGraphPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    buf.writeText(value.sourceGraphId)
                    // Role is always written. The constructor default only applies to payloads
                    // built in code, never to decoded ones.
                    buf.writeText(value.graphRole)
                }
            }

        fun handle(payload: C2SCopyNpcAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the context's player is not a `ServerPlayer`, the task ends with no reply at
                // all.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = NpcAnimationGraphAuthoringService.copy(player, payload)
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
                // The list refresh uses the role returned in the result, not the role the client
                // asked for.
                if (result.ok) sendAnimationGraphList(player, payload.entityId, result.graphRole)
            }
        }
    }
}
