/*
 * Carries a server order to make the local client player jump, together with a source label, an
 * intent hold time in ticks and a ground-only flag. The codec writes string, varint, then boolean,
 * and decode reads them back in that same order, so the two must change together. On receipt,
 * handle moves the work to the client main thread, marks the jump intent, and only then decides
 * whether the jump itself runs.
 */
package cn.velvatec.npc.network.state_tree

import cn.tallenia.spark_core.animation.parallel_graph.jump.PlayerCommandedJumpSignals
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CPerformCurrentPlayerJumpPayload(
    val source: String,
    val intentHoldTicks: Int,
    val onlyOnGround: Boolean,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CPerformCurrentPlayerJumpPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree/perform_current_player_jump")
        )

        val STREAM_CODEC = object : StreamCodec<ByteBuf, S2CPerformCurrentPlayerJumpPayload> {
            override fun encode(buf: ByteBuf, value: S2CPerformCurrentPlayerJumpPayload) {
                ByteBufCodecs.STRING_UTF8.encode(buf, value.source)
                // VAR_INT keeps small tick counts to one byte; a negative count still round-trips
                // but takes five bytes.
                ByteBufCodecs.VAR_INT.encode(buf, value.intentHoldTicks)
                ByteBufCodecs.BOOL.encode(buf, value.onlyOnGround)
            }

            override fun decode(buf: ByteBuf): S2CPerformCurrentPlayerJumpPayload = S2CPerformCurrentPlayerJumpPayload(
                source = ByteBufCodecs.STRING_UTF8.decode(buf),
                intentHoldTicks = ByteBufCodecs.VAR_INT.decode(buf),
                onlyOnGround = ByteBufCodecs.BOOL.decode(buf),
            )
        }


        fun handle(payload: S2CPerformCurrentPlayerJumpPayload, context: IPayloadContext) {
            context.enqueueWork {
                // With no local player, such as before a world is joined, the payload is dropped
                // and no intent is marked.
                val player = Minecraft.getInstance().player ?: return@enqueueWork
                // The jump intent is recorded even when the jump itself is skipped
                PlayerCommandedJumpSignals.mark(player as Player, payload.intentHoldTicks)
                // When onlyOnGround is false, this check is skipped and jumpFromGround runs even
                // in mid-air.
                if (payload.onlyOnGround && !player.onGround()) {
                    return@enqueueWork
                }
                player.jumpFromGround()
            }
        }
    }
}
