/*
 * Carries a server-to-client failure notice for an NPC UI request: the request id it answers and a
 * message. The codec writes the id as a long and then the message through encodeBoundedString with
 * a limit of 1024; decoding reads the same two fields back in the same order. The handler defers
 * its work to the client thread and only hands the payload to the open screen if that screen is a
 * DbeWorkspaceScreen.
 */
package cn.velvatec.npc.network.ui

import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CNpcUiRequestFailurePayload(
    val requestId: Long,
    val message: String
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CNpcUiRequestFailurePayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_ui/request_failure")
        )

        /**
         * Field order is part of the wire format: decode must read the long before the string
         * because encode writes them in that order, so change both together.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CNpcUiRequestFailurePayload> =
            object : StreamCodec<ByteBuf, S2CNpcUiRequestFailurePayload> {
                override fun decode(buf: ByteBuf): S2CNpcUiRequestFailurePayload =
                    S2CNpcUiRequestFailurePayload(
                        buf.readLong(),
                        decodeBoundedString(buf, 1024)
                    )

                override fun encode(buf: ByteBuf, value: S2CNpcUiRequestFailurePayload) {
                    buf.writeLong(value.requestId)
                    encodeBoundedString(buf, value.message, 1024)
                }
            }

        fun handle(payload: S2CNpcUiRequestFailurePayload, context: IPayloadContext) {
            // The screen is checked inside the queued task, so the check runs against whatever
            // screen is open at that moment. If the workspace screen has been closed or replaced,
            // the failure is dropped without any effect.
            context.enqueueWork {
                val screen = Minecraft.getInstance().screen
                if (screen is DbeWorkspaceScreen) {
                    screen.applyNpcUiRequestFailure(payload)
                }
            }
        }
    }
}
