/*
 * Carries a request naming an entity, a blueprint, a graph id and a role, and hands it on the
 * server to the authoring service's `createOrOpen`. Encode and decode share one field order, and
 * the role is always sent even though the constructor gives it a default. `handle` runs its work
 * through the context's queue rather than straight away. The player always receives the edit
 * result. The graph list is sent only when that result is ok, keyed by the payload's entity id and
 * the result's role.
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

data class C2SCreateNpcAnimationGraphPayload(
    val entityId: Int,
    val blueprintName: String,
    val graphId: String,
    val graphRole: String = "animation"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SCreateNpcAnimationGraphPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/create_animation_graph")
        )

        /**
         * The field order is a var-int entity id, then blueprint name, then graph id, then role.
         * Blueprint name and graph id are both plain text, so swapping them on one side only would
         * still decode without error but give wrong values.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCreateNpcAnimationGraphPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SCreateNpcAnimationGraphPayload> {
                override fun decode(buf: RegistryFriendlyByteBuf): C2SCreateNpcAnimationGraphPayload =
                    C2SCreateNpcAnimationGraphPayload(
                        ByteBufCodecs.VAR_INT.decode(buf),
                        buf.readText(),
                        buf.readText(),
                        buf.readText()
                    )

                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SCreateNpcAnimationGraphPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    buf.writeText(value.blueprintName)
                    buf.writeText(value.graphId)
                    buf.writeText(value.graphRole)
                }
            }

        fun handle(payload: C2SCreateNpcAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // A non-`ServerPlayer` context returns from the queued task silently, so no result
                // is sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = NpcAnimationGraphAuthoringService.createOrOpen(player, payload)
                // The result goes out whether or not it is ok, so the client hears back about
                // failures too.
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
                // This uses `result.graphRole` rather than `payload.graphRole`, so the list
                // follows whatever role the service reports.
                if (result.ok) sendAnimationGraphList(player, payload.entityId, result.graphRole)
            }
        }
    }
}
