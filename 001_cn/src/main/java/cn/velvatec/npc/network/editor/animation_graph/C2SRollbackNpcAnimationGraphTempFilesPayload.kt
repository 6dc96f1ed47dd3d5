/*
 * Carries a rollback notice from client to server. The codec writes the entity id as a VarInt and
 * then the graph id as text. On the server thread, handle passes the decoded payload and its
 * sender to NpcAnimationGraphAuthoringService.rollbackTempFiles. Nothing is sent back, so the
 * client gets no sign of success or failure.
 */
package cn.velvatec.npc.network.editor.animation_graph

import cn.velvatec.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client notice that the editor of graphId was left without saving: the internal graphs created
 * for it since the last save are removed again. No reply is sent.
 */
data class C2SRollbackNpcAnimationGraphTempFilesPayload(
    val entityId: Int,
    val graphId: String,
) : CustomPacketPayload {
    companion object {
        val TYPE = CustomPacketPayload.Type<C2SRollbackNpcAnimationGraphTempFilesPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/rollback_animation_graph_temp_files")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRollbackNpcAnimationGraphTempFilesPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SRollbackNpcAnimationGraphTempFilesPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SRollbackNpcAnimationGraphTempFilesPayload) {
                    // A VarInt's length depends on its value: 300 takes two bytes, while any
                    // negative id such as -1 takes five.
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    writeText(buf, value.graphId)
                }

                // Reads in the same order that encode wrote: the VarInt first, then the text.
                // Changing the order on one side only would misalign the graph id.
                override fun decode(buf: RegistryFriendlyByteBuf): C2SRollbackNpcAnimationGraphTempFilesPayload =
                    C2SRollbackNpcAnimationGraphTempFilesPayload(ByteBufCodecs.VAR_INT.decode(buf), readText(buf))
            }

        fun handle(payload: C2SRollbackNpcAnimationGraphTempFilesPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Packets arrive off the main thread, and enqueueWork moves the rollback onto the
                // server thread. A sender that is not a ServerPlayer ends the task with no effect.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                NpcAnimationGraphAuthoringService.rollbackTempFiles(player, payload)
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
