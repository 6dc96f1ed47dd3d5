/*
 * Delivers an NPC settings snapshot from the server to the client and passes it to the open
 * DbeWorkspaceScreen. The settings travel in the S2COpenNpcBasicEditorPayload format. They come
 * after the source kind and id, which are bounded strings with the same 16- and 1024-byte caps the
 * request uses, and before the request id. handle runs on the client's main thread.
 */
package cn.velvatec.npc.network.ui

import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server-to-client answer to a snapshot request or a successful apply: where the settings came
 * from, the settings themselves and the request they answer.
 */
data class S2CNpcUiSnapshotPayload(
    val sourceKind: String,
    val sourceId: String,
    val settings: S2COpenNpcBasicEditorPayload,
    val requestId: Long,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CNpcUiSnapshotPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_ui/snapshot")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, S2CNpcUiSnapshotPayload> =
            object : StreamCodec<ByteBuf, S2CNpcUiSnapshotPayload> {
                override fun encode(buf: ByteBuf, value: S2CNpcUiSnapshotPayload) {
                    // The byte caps are the same as in C2SRequestNpcUiSnapshotPayload; a value
                    // over them makes encode throw on the server before anything is sent.
                    encodeBoundedString(buf, value.sourceKind, 16)
                    encodeBoundedString(buf, value.sourceId, 1024)
                    // The nested codec writes the settings inline with no length prefix, so its
                    // encode and decode must use exactly the same bytes for requestId to be read
                    // from the right place.
                    S2COpenNpcBasicEditorPayload.STREAM_CODEC.encode(buf, value.settings)
                    buf.writeLong(value.requestId)
                }

                override fun decode(buf: ByteBuf) = S2CNpcUiSnapshotPayload(
                    sourceKind = decodeBoundedString(buf, 16),
                    sourceId = decodeBoundedString(buf, 1024),
                    settings = S2COpenNpcBasicEditorPayload.STREAM_CODEC.decode(buf),
                    requestId = buf.readLong(),
                )
            }

        fun handle(payload: S2CNpcUiSnapshotPayload, context: IPayloadContext) {
            // If no screen is open, or the current screen is not a DbeWorkspaceScreen, the
            // snapshot is dropped without error.
            context.enqueueWork {
                (Minecraft.getInstance().screen as? DbeWorkspaceScreen)?.applyNpcUiSnapshot(payload)
            }
        }
    }
}
