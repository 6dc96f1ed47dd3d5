/*
 * Sends a config save from client to server and answers it. The codec moves the entity id plus
 * five text fields. On the server thread, handle runs NpcAnimationGraphAuthoringService.saveConfig
 * and sends the result back to the same player as an S2CNpcAnimationGraphEditResultPayload. The
 * defaults for graphRole, blueprintJson and internalBlueprintDraftsJson apply only when the
 * payload is built in code. On the wire, all five strings are always written, so an empty string
 * arrives as itself.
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
 * Client request to save the sidecar config of blueprintName; a non-empty blueprintJson replaces
 * the stored blueprint, and internalBlueprintDraftsJson (a JSON array of drafts with
 * blueprint_name, graph_id, graph_role, config and blueprint_json) saves the owner's internal
 * graphs with it. Empty strings stand for "not sent".
 */
data class C2SSaveNpcAnimationGraphConfigPayload(
    val entityId: Int,
    val blueprintName: String,
    val configJson: String,
    val graphRole: String = "animation",
    val blueprintJson: String = "",
    val internalBlueprintDraftsJson: String = "",
) : CustomPacketPayload {
    companion object {
        val TYPE = CustomPacketPayload.Type<C2SSaveNpcAnimationGraphConfigPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/save_animation_graph_config")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSaveNpcAnimationGraphConfigPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SSaveNpcAnimationGraphConfigPayload> {
                // The write order is entityId, blueprintName, configJson, graphRole,
                // blueprintJson, internalBlueprintDraftsJson.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SSaveNpcAnimationGraphConfigPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    writeText(buf, value.blueprintName)
                    writeText(buf, value.configJson)
                    writeText(buf, value.graphRole)
                    writeText(buf, value.blueprintJson)
                    writeText(buf, value.internalBlueprintDraftsJson)
                }

                // The arguments are positional: the five readText calls fill blueprintName,
                // configJson, graphRole, blueprintJson and internalBlueprintDraftsJson in
                // declaration order. The constructor's parameter order and encode's order must
                // therefore stay the same. All five are Strings, so a mix-up still compiles.
                override fun decode(buf: RegistryFriendlyByteBuf): C2SSaveNpcAnimationGraphConfigPayload =
                    C2SSaveNpcAnimationGraphConfigPayload(
                        ByteBufCodecs.VAR_INT.decode(buf),
                        readText(buf),
                        readText(buf),
                        readText(buf),
                        readText(buf),
                        readText(buf),
                    )
            }

        fun handle(payload: C2SSaveNpcAnimationGraphConfigPayload, context: IPayloadContext) {
            context.enqueueWork {
                // A sender that is not a ServerPlayer is dropped, with no save and no reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Marked as a save reply, so the client's save session can finish.
                val result = NpcAnimationGraphAuthoringService.saveConfig(player, payload).copy(saveResult = true)
                // The reply goes only to the sender, after saveConfig has returned.
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
