/*
 * Carries a client request to resolve an NPC animation graph, or create it if missing, plus
 * optional copy-source and draft JSON. The codec writes and reads the fields in one fixed order.
 * On the server, `handle` passes the decoded payload to
 * `NpcAnimationGraphAuthoringService.resolveOrCreate` and sends the result back to the same player
 * as an `S2CNpcAnimationGraphEditResultPayload`.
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

data class C2SResolveNpcAnimationGraphPayload @JvmOverloads constructor(
    val entityId: Int,
    val graphId: String,
    val graphRole: String = "animation",
    val createIfMissing: Boolean = true,
    val copySourceGraphId: String = "",
    val copySourceBlueprintJson: String = "",
    val copySourceConfigJson: String = "",
    val draftBlueprintJson: String = "",
    val draftConfigJson: String = ""
) : CustomPacketPayload {
    /**
     * Returns the shared `TYPE`, so every instance is sent and received under the same channel
     * identifier.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SResolveNpcAnimationGraphPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/resolve_animation_graph")
        )
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SResolveNpcAnimationGraphPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SResolveNpcAnimationGraphPayload> {
                // The order here must match `decode` field for field; reordering or adding a field
                // on only one side shifts every later read.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SResolveNpcAnimationGraphPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    writeText(buf, value.graphId)
                    writeText(buf, value.graphRole)
                    // The boolean is written between the role text and the copy-source texts, and
                    // decode reads it at that same position.
                    ByteBufCodecs.BOOL.encode(buf, value.createIfMissing)
                    writeText(buf, value.copySourceGraphId)
                    writeText(buf, value.copySourceBlueprintJson)
                    writeText(buf, value.copySourceConfigJson)
                    writeText(buf, value.draftBlueprintJson)
                    writeText(buf, value.draftConfigJson)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SResolveNpcAnimationGraphPayload = C2SResolveNpcAnimationGraphPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    graphId = readText(buf),
                    graphRole = readText(buf),
                    createIfMissing = ByteBufCodecs.BOOL.decode(buf),
                    copySourceGraphId = readText(buf),
                    copySourceBlueprintJson = readText(buf),
                    copySourceConfigJson = readText(buf),
                    draftBlueprintJson = readText(buf),
                    draftConfigJson = readText(buf)
                )
            }

        /**
         * `enqueueWork` defers the lookup to the main thread. A context whose player is not a
         * `ServerPlayer` returns early, so no reply is sent.
         */
        fun handle(payload: C2SResolveNpcAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = NpcAnimationGraphAuthoringService.resolveOrCreate(player, payload)
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
            }
        }
    }
}
