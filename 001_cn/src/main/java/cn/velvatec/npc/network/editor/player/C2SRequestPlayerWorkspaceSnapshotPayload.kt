/*
 * Lets a client ask for its own player workspace snapshot. The request holds only a requestId,
 * sent as a fixed-width long. handle passes it to PlayerWorkspaceEditorService on the server's
 * main thread.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.server.editor.PlayerWorkspaceEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server request for the sending player's workspace snapshot; the reply carries the same requestId. */
data class C2SRequestPlayerWorkspaceSnapshotPayload(val requestId: Long) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SRequestPlayerWorkspaceSnapshotPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_workspace/request_snapshot"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRequestPlayerWorkspaceSnapshotPayload> = StreamCodec.of(
            { buf, value -> buf.writeLong(value.requestId) },
            { buf -> C2SRequestPlayerWorkspaceSnapshotPayload(buf.readLong()) },
        )

        fun handle(payload: C2SRequestPlayerWorkspaceSnapshotPayload, context: IPayloadContext) {
            // Runs after decoding, on the server's main thread rather than the network thread; the
            // context goes with it unchanged.
            context.enqueueWork { PlayerWorkspaceEditorService.handleSnapshotRequest(payload, context) }
        }
    }
}
