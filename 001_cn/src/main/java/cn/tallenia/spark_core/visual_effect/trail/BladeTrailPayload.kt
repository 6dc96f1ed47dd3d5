/*
 * Describes one blade trail start-or-stop message and converts it to bytes and back for delivery
 * to the client. STREAM_CODEC writes and reads the fields in one fixed order. handleInClient then
 * passes the decoded payload to SparkVisualEffects.TRAIL. It starts a trail when active is true
 * and stops one otherwise.
 */
package cn.tallenia.spark_core.visual_effect.trail

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.registry.common.SparkVisualEffects
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class BladeTrailPayload(
    val entityId: Int,
    val trailId: String,
    val active: Boolean,
    val bone: String,
    val texture: String,
    val shape: String,
    val length: Float,
    val width: Float,
    val height: Float,
    val offsetForward: Float,
    val offsetRight: Float,
    val offsetUp: Float,
    val lifeTime: Int
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<BladeTrailPayload>(ResourceLocation.fromNamespaceAndPath("spark_core", "blade_trail"))
        private const val MAX_ID_LENGTH = 128
        private const val MAX_TEXTURE_LENGTH = 256

        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, BladeTrailPayload> = StreamCodec.of(
            { buf, payload ->
                buf.writeVarInt(payload.entityId)
                // Each string is cut with take before writing so it fits the limit passed to
                // writeUtf, and the reader uses the same limit. For example, a 200-character
                // trailId arrives as its first 128 characters.
                buf.writeUtf(payload.trailId.take(MAX_ID_LENGTH), MAX_ID_LENGTH)
                buf.writeBoolean(payload.active)
                buf.writeUtf(payload.bone.take(MAX_ID_LENGTH), MAX_ID_LENGTH)
                buf.writeUtf(payload.texture.take(MAX_TEXTURE_LENGTH), MAX_TEXTURE_LENGTH)
                buf.writeUtf(payload.shape.take(MAX_ID_LENGTH), MAX_ID_LENGTH)
                // The six floats and the final VarInt must stay in this order, because the decoder
                // below reads them by position in the same sequence. Reordering either side would
                // assign sizes and offsets to the wrong fields.
                buf.writeFloat(payload.length)
                buf.writeFloat(payload.width)
                buf.writeFloat(payload.height)
                buf.writeFloat(payload.offsetForward)
                buf.writeFloat(payload.offsetRight)
                buf.writeFloat(payload.offsetUp)
                buf.writeVarInt(payload.lifeTime)
            },
            { buf ->
                BladeTrailPayload(
                    entityId = buf.readVarInt(),
                    trailId = buf.readUtf(MAX_ID_LENGTH),
                    active = buf.readBoolean(),
                    bone = buf.readUtf(MAX_ID_LENGTH),
                    texture = buf.readUtf(MAX_TEXTURE_LENGTH),
                    shape = buf.readUtf(MAX_ID_LENGTH),
                    length = buf.readFloat(),
                    width = buf.readFloat(),
                    height = buf.readFloat(),
                    offsetForward = buf.readFloat(),
                    offsetRight = buf.readFloat(),
                    offsetUp = buf.readFloat(),
                    lifeTime = buf.readVarInt()
                )
            }
        )

        @JvmStatic
        fun handleInClient(payload: BladeTrailPayload, context: IPayloadContext) {
            // enqueueWork runs the block later on the client's main thread instead of the network
            // thread. exceptionally logs any failure and returns null so the future completes.
            context.enqueueWork {
                if (payload.active) {
                    SparkVisualEffects.TRAIL.startBladeTrail(payload)
                } else {
                    // A stop request uses only entityId and trailId, so the texture, shape, size,
                    // offset and lifetime fields are ignored when active is false.
                    SparkVisualEffects.TRAIL.stopBladeTrail(payload.entityId, payload.trailId)
                }
            }.exceptionally { t ->
                SparkCore.LOGGER.warn("Failed to handle blade trail payload", t)
                null
            }
        }
    }
}
