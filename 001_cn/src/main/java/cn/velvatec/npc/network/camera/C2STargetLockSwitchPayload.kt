/*
 * Carries one switch direction from client to server, where the handler asks
 * PlayerTargetLockControl to move the sender's target lock that way. The direction travels as its
 * enum ordinal, so client and server need the same TargetLockSwitchDirection entries in the same
 * order.
 */
package cn.velvatec.npc.network.camera

import cn.velvatec.npc.camera.PlayerTargetLockControl
import cn.velvatec.npc.camera.TargetLockSwitchDirection
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server request to switch the player's locked target to the next one on the given side. */
data class C2STargetLockSwitchPayload(
    val direction: TargetLockSwitchDirection,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2STargetLockSwitchPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "camera/target_lock_switch")
        )

        val STREAM_CODEC = object : StreamCodec<ByteBuf, C2STargetLockSwitchPayload> {
            override fun encode(buf: ByteBuf, value: C2STargetLockSwitchPayload) {
                // Only the ordinal is written, as a VarInt, so adding or reordering entries
                // changes what each number means on the wire.
                ByteBufCodecs.VAR_INT.encode(buf, value.direction.ordinal)
            }

            // The decoded number indexes entries directly, and a number outside the entries throws
            // during decoding.
            override fun decode(buf: ByteBuf): C2STargetLockSwitchPayload =
                C2STargetLockSwitchPayload(TargetLockSwitchDirection.entries[ByteBufCodecs.VAR_INT.decode(buf)])
        }

        fun handle(payload: C2STargetLockSwitchPayload, context: IPayloadContext) {
            context.enqueueWork {
                // A payload whose sender is not a server player is dropped without any reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                PlayerTargetLockControl.switchTarget(player, payload.direction)
            }
        }
    }
}
