/*
 * Carries the server's answer to a player model switch request to the client and applies it there.
 * The codec writes the entity id, ok flag, message and model index as a var-int, a boolean and two
 * UTF-8 strings, and reads them back in the same order. On the server side, from() builds the
 * payload from a ModelSwitchResult. On the client, handle() passes the payload to whichever
 * supported editor screen is open, then shows the message if it has text.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.client.gui.screen.NpcBasicEditorScreen
import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import cn.velvatec.ui.workspace.DbeWorkspaceScreen

import io.netty.buffer.ByteBuf

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CPlayerModelSwitchResultPayload(
    val entityId: Int,
    val ok: Boolean,
    val message: String,
    val modelIndex: String
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> {
        return TYPE
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CPlayerModelSwitchResultPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/model_switch_result")
        )

        /**
         * Decode and encode must keep the same field order, because the buffer has no field tags;
         * reordering only one side would misread every field after the change.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CPlayerModelSwitchResultPayload> = object : StreamCodec<ByteBuf, S2CPlayerModelSwitchResultPayload> {
            override fun decode(buffer: ByteBuf): S2CPlayerModelSwitchResultPayload {
                return S2CPlayerModelSwitchResultPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buffer),
                    ok = ByteBufCodecs.BOOL.decode(buffer),
                    message = ByteBufCodecs.STRING_UTF8.decode(buffer),
                    modelIndex = ByteBufCodecs.STRING_UTF8.decode(buffer)
                )
            }

            override fun encode(buffer: ByteBuf, value: S2CPlayerModelSwitchResultPayload) {
                ByteBufCodecs.VAR_INT.encode(buffer, value.entityId)
                ByteBufCodecs.BOOL.encode(buffer, value.ok)
                ByteBufCodecs.STRING_UTF8.encode(buffer, value.message)
                ByteBufCodecs.STRING_UTF8.encode(buffer, value.modelIndex)
            }
        }

        /**
         * Copies the four fields one-to-one from the service's result, so the client sees exactly
         * what the server decided.
         */
        fun from(result: PlayerBasicEditorService.ModelSwitchResult): S2CPlayerModelSwitchResultPayload {
            return S2CPlayerModelSwitchResultPayload(
                entityId = result.entityId,
                ok = result.ok,
                message = result.message,
                modelIndex = result.modelIndex
            )
        }

        /**
         * enqueueWork defers the body to the client main thread, where the current screen and
         * local player may be touched.
         */
        fun handle(payload: S2CPlayerModelSwitchResultPayload, context: IPayloadContext) {
            context.enqueueWork {
                // The when has no else branch: with any other screen, or none open, the result is
                // not applied, but the message below is still shown.
                when (val screen = Minecraft.getInstance().screen) {
                    is NpcBasicEditorScreen -> screen.applyPlayerModelSwitchResult(payload)
                    is DbeWorkspaceScreen -> screen.applyPlayerModelSwitchResult(payload)
                }
                if (payload.message.isNotBlank()) {
                    // The message is used as a translation key with modelIndex as its argument; if
                    // there is no local player, nothing is shown.
                    Minecraft.getInstance().player?.sendSystemMessage(Component.translatable(payload.message, payload.modelIndex))
                }
            }
        }
    }
}
