/*
 * Carries the server's result of a player state-tree bindings change, including the resulting list
 * of binding names, to the client workspace screen. The codec writes the entity id, ok flag and
 * message, then a var-int count followed by that many UTF-8 strings. Decoding reads them back in
 * the same order. handle() runs on the client thread, applies the result only when a
 * DbeWorkspaceScreen is open, and prints a non-blank message to chat.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.ui.workspace.DbeWorkspaceScreen

import io.netty.buffer.ByteBuf

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CPlayerStateTreeBindingsResultPayload(
    val entityId: Int,
    val ok: Boolean,
    val message: String,
    val stateTreeBindings: List<String>
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> {
        return TYPE
    }

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CPlayerStateTreeBindingsResultPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_workspace/state_tree_result")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, S2CPlayerStateTreeBindingsResultPayload> = object : StreamCodec<ByteBuf, S2CPlayerStateTreeBindingsResultPayload> {
            override fun decode(buffer: ByteBuf): S2CPlayerStateTreeBindingsResultPayload {
                val entityId = ByteBufCodecs.VAR_INT.decode(buffer)
                val ok = ByteBufCodecs.BOOL.decode(buffer)
                val message = ByteBufCodecs.STRING_UTF8.decode(buffer)
                // A negative count becomes 0, so ArrayList gets a valid capacity and the list
                // stays empty instead of throwing.
                val size = ByteBufCodecs.VAR_INT.decode(buffer).coerceAtLeast(0)
                val states = ArrayList<String>(size)
                // Reads exactly size strings, in the order encode wrote them; for example, a count
                // of 2 reads two strings, and the next payload field would follow them.
                repeat(size) { states += ByteBufCodecs.STRING_UTF8.decode(buffer) }
                return S2CPlayerStateTreeBindingsResultPayload(entityId, ok, message, states)
            }

            override fun encode(buffer: ByteBuf, value: S2CPlayerStateTreeBindingsResultPayload) {
                ByteBufCodecs.VAR_INT.encode(buffer, value.entityId)
                ByteBufCodecs.BOOL.encode(buffer, value.ok)
                ByteBufCodecs.STRING_UTF8.encode(buffer, value.message)
                // The count goes before the strings so decode knows how many to read.
                ByteBufCodecs.VAR_INT.encode(buffer, value.stateTreeBindings.size)
                value.stateTreeBindings.forEach { ByteBufCodecs.STRING_UTF8.encode(buffer, it) }
            }
        }

        fun handle(payload: S2CPlayerStateTreeBindingsResultPayload, context: IPayloadContext) {
            context.enqueueWork {
                val mc = Minecraft.getInstance()
                (mc.screen as? DbeWorkspaceScreen)?.applyPlayerStateTreeBindingsResult(payload)
                if (payload.message.isNotBlank()) {
                    // The message is shown as literal text, not as a translation key, and false
                    // sends it to chat instead of the action bar.
                    mc.player?.displayClientMessage(Component.literal(payload.message), false)
                }
            }
        }
    }
}
