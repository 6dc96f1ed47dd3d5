/*
 * Mirrors a server-side precision movement on the client. The codec writes the entity id, three
 * double offsets, the duration as a var-int, the mode string and three flags, and reads them back
 * in the same order using named arguments. handle looks the entity up in the client level and
 * starts the same movement through PrecisionMovement.startClientMovement.
 */
package cn.velvatec.npc.network.movement

import cn.velvatec.npc.control.movement.PrecisionMovement
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server-to-client copy of a precision movement the server queued for an entity, so the owning client
 * runs the same move locally (PrecisionMovementClientApplier advances it).
 */
data class S2CStartPrecisionMovementPayload(
    val entityId: Int,
    val dx: Double,
    val dy: Double,
    val dz: Double,
    val durationMillis: Int,
    val mode: String,
    val preserveY: Boolean,
    val checkCollision: Boolean,
    val applyGravity: Boolean,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CStartPrecisionMovementPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "movement/start_precision_movement")
        )

        /**
         * Typed on plain ByteBuf because no field needs registry data.
         */
        val STREAM_CODEC = object : StreamCodec<ByteBuf, S2CStartPrecisionMovementPayload> {
            override fun encode(buf: ByteBuf, value: S2CStartPrecisionMovementPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                // Offsets travel as full 8-byte doubles, so fractional distances arrive unrounded;
                // for example, dx=0.25 decodes as 0.25.
                ByteBufCodecs.DOUBLE.encode(buf, value.dx)
                ByteBufCodecs.DOUBLE.encode(buf, value.dy)
                ByteBufCodecs.DOUBLE.encode(buf, value.dz)
                // The duration in milliseconds goes as a var-int, and handle widens it to Long for
                // the movement call. A negative value still encodes, but takes the full five
                // var-int bytes.
                ByteBufCodecs.VAR_INT.encode(buf, value.durationMillis)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.mode)
                ByteBufCodecs.BOOL.encode(buf, value.preserveY)
                ByteBufCodecs.BOOL.encode(buf, value.checkCollision)
                ByteBufCodecs.BOOL.encode(buf, value.applyGravity)
            }

            // Named arguments are evaluated in the order written, which is the wire order.
            // Reordering them would misread the buffer.
            override fun decode(buf: ByteBuf): S2CStartPrecisionMovementPayload = S2CStartPrecisionMovementPayload(
                entityId = ByteBufCodecs.VAR_INT.decode(buf),
                dx = ByteBufCodecs.DOUBLE.decode(buf),
                dy = ByteBufCodecs.DOUBLE.decode(buf),
                dz = ByteBufCodecs.DOUBLE.decode(buf),
                durationMillis = ByteBufCodecs.VAR_INT.decode(buf),
                mode = ByteBufCodecs.STRING_UTF8.decode(buf),
                preserveY = ByteBufCodecs.BOOL.decode(buf),
                checkCollision = ByteBufCodecs.BOOL.decode(buf),
                applyGravity = ByteBufCodecs.BOOL.decode(buf),
            )
        }

        fun handle(payload: S2CStartPrecisionMovementPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the client has no level, or this entity id is not present in it, the move is
                // skipped without any error.
                val entity = Minecraft.getInstance().level?.getEntity(payload.entityId) ?: return@enqueueWork
                // The arguments follow the payload's field order, and durationMillis is the only
                // one converted.
                PrecisionMovement.startClientMovement(
                    entity,
                    payload.dx,
                    payload.dy,
                    payload.dz,
                    payload.durationMillis.toLong(),
                    payload.mode,
                    payload.preserveY,
                    payload.checkCollision,
                    payload.applyGravity
                )
            }
        }
    }
}
