/*
 * Carries a model switch outcome to the client. The codec writes the id, the flag, the message and
 * the model index. On the client thread, handle passes the payload to an open NpcBasicEditorScreen
 * and shows any non-blank message to the local player.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.client.gui.screen.NpcBasicEditorScreen
import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Server-to-client reply to an NPC model switch: whether it worked, a message and the model index. */
data class S2CNpcModelSwitchResultPayload(
    val entityId: Int,
    val ok: Boolean,
    val message: String,
    val modelIndex: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CNpcModelSwitchResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/model_switch_result"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CNpcModelSwitchResultPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarInt(value.entityId)
                // writeBoolean takes one byte, and the two strings that follow use the library's
                // default length limit.
                buf.writeBoolean(value.ok)
                buf.writeUtf(value.message)
                buf.writeUtf(value.modelIndex)
            },
            { buf -> S2CNpcModelSwitchResultPayload(buf.readVarInt(), buf.readBoolean(), buf.readUtf(), buf.readUtf()) },
        )

        fun handle(payload: S2CNpcModelSwitchResultPayload, context: IPayloadContext) {
            // If another screen is open, or no screen at all, the result is not applied anywhere,
            // but the message is still shown.
            context.enqueueWork {
                (Minecraft.getInstance().screen as? NpcBasicEditorScreen)?.applyNpcModelSwitchResult(payload)
                // isNotBlank skips both empty and whitespace-only messages, so a result with no
                // text shows nothing in chat.
                if (payload.message.isNotBlank()) {
                    Minecraft.getInstance().player?.sendSystemMessage(Component.literal(payload.message))
                }
            }
        }
    }
}
