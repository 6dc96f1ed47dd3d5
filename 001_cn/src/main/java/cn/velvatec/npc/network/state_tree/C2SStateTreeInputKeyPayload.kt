/*
 * Forwards a key event from a client to the server. There it updates the player's recorded input
 * and is broadcast to that player's state trees. The payload holds only the event name, which
 * STREAM_CODEC writes as a UTF-8 string. On the server's main thread, handle first records the
 * name under the player's UUID with StateTreeInputRuntime. It then splits the name into parts and
 * broadcasts the name with those parts through StateTreeBridgeService.
 */
package cn.velvatec.npc.network.state_tree

import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.runtime.StateTreeInputRuntime
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server input key event of the local player, named "input.key.<phase>.<device>.<key>";
 * the server records it as held/released input and sends it to the player's state trees.
 */
data class C2SStateTreeInputKeyPayload(
    val eventName: String,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SStateTreeInputKeyPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree/input_key")
        )

        val STREAM_CODEC = object : StreamCodec<ByteBuf, C2SStateTreeInputKeyPayload> {
            override fun encode(buf: ByteBuf, value: C2SStateTreeInputKeyPayload) {
                ByteBufCodecs.STRING_UTF8.encode(buf, value.eventName)
            }

            override fun decode(buf: ByteBuf): C2SStateTreeInputKeyPayload =
                C2SStateTreeInputKeyPayload(ByteBufCodecs.STRING_UTF8.decode(buf))
        }

        fun handle(payload: C2SStateTreeInputKeyPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a ServerPlayer, nothing is recorded or broadcast.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // The name is recorded before the split and broadcast, so even a name without five
                // parts is recorded.
                StateTreeInputRuntime.record(player.uuid, payload.eventName)
                // The trees also get the phase, device and key, as the input nodes read them.
                val parts = payload.eventName.split('.', limit = 5)
                // With limit 5, the key part keeps any further dots: "input.key.press.mouse.left"
                // gives phase "press", device "mouse" and key "left", while "a.b.c.d.e.f" gives
                // key "e.f". A name with fewer than five parts is broadcast with an empty map.
                val data = if (parts.size == 5) mapOf("input_phase" to parts[2], "input_device" to parts[3], "input_key" to parts[4]) else emptyMap()
                StateTreeBridgeService.broadcast(player, payload.eventName, data)
            }
        }
    }
}
