/*
 * Carries one hitbox window's debug state from the server to the client as a custom packet.
 * STREAM_CODEC writes and reads the fields in one fixed order, and handleInClient passes each
 * decoded payload to HitboxWindowClientMirror.apply on the client's main thread. The encoder and
 * decoder must keep the same field order and the same length limit, or every field after a
 * mismatch is read from the wrong bytes.
 */
package cn.tallenia.spark_core.gas.sync

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.gas.client.HitboxWindowClientMirror
import cn.tallenia.spark_core.util.SerializeHelper
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.handling.IPayloadContext
import org.joml.Quaternionf
import java.util.UUID

data class HitboxWindowDebugSyncPayload(
    val ownerId: Int,
    val ownerUuid: UUID,
    val scopeId: String,
    val windowId: String,
    val generation: Long,
    val active: Boolean,
    val center: Vec3,
    val halfExtents: Vec3,
    val rotation: Quaternionf,
    val offset: Vec3,
    val sourceBone: String?,
    val sourceSocket: String?,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Character limit shared by all four strings on write and read; writeUtf throws when a
         * longer string is sent, and readUtf fails to decode one that exceeds it.
         */
        private const val MAX_ID_LENGTH = 128

        /**
         * Identifier spark_core:hitbox_window_debug, which type() returns so the payload is
         * matched to this codec and handler.
         */
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<HitboxWindowDebugSyncPayload>(
            ResourceLocation.fromNamespaceAndPath("spark_core", "hitbox_window_debug")
        )

        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, HitboxWindowDebugSyncPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarInt(value.ownerId)
                buf.writeUUID(value.ownerUuid)
                buf.writeUtf(value.scopeId, MAX_ID_LENGTH)
                buf.writeUtf(value.windowId, MAX_ID_LENGTH)
                // As a VarLong, a generation of 5 takes one byte and 300 takes two.
                buf.writeVarLong(value.generation)
                buf.writeBoolean(value.active)
                SerializeHelper.VEC3_STREAM_CODEC.encode(buf, value.center)
                SerializeHelper.VEC3_STREAM_CODEC.encode(buf, value.halfExtents)
                SerializeHelper.QUATERNIONF_COMPRESSED_STREAM_CODEC.encode(buf, value.rotation)
                SerializeHelper.VEC3_STREAM_CODEC.encode(buf, value.offset)
                // Missing bone / socket names are sent as empty strings
                buf.writeUtf(value.sourceBone ?: "", MAX_ID_LENGTH)
                // On read, ifBlank turns these back into null, so a name that is empty or only
                // whitespace also arrives as null.
                buf.writeUtf(value.sourceSocket ?: "", MAX_ID_LENGTH)
            },
            { buf ->
                HitboxWindowDebugSyncPayload(
                    ownerId = buf.readVarInt(),
                    ownerUuid = buf.readUUID(),
                    scopeId = buf.readUtf(MAX_ID_LENGTH),
                    windowId = buf.readUtf(MAX_ID_LENGTH),
                    generation = buf.readVarLong(),
                    active = buf.readBoolean(),
                    center = SerializeHelper.VEC3_STREAM_CODEC.decode(buf),
                    halfExtents = SerializeHelper.VEC3_STREAM_CODEC.decode(buf),
                    rotation = SerializeHelper.QUATERNIONF_COMPRESSED_STREAM_CODEC.decode(buf),
                    offset = SerializeHelper.VEC3_STREAM_CODEC.decode(buf),
                    sourceBone = buf.readUtf(MAX_ID_LENGTH).ifBlank { null },
                    sourceSocket = buf.readUtf(MAX_ID_LENGTH).ifBlank { null }
                )
            }
        )

        @JvmStatic
        fun handleInClient(payload: HitboxWindowDebugSyncPayload, context: IPayloadContext) {
            // Queues apply onto the main thread, since the handler itself may run on a network
            // thread.
            context.enqueueWork {
                HitboxWindowClientMirror.apply(payload)
            }.exceptionally {
                SparkCore.LOGGER.warn("处理 HitboxWindowDebugSyncPayload 失败", it)
                null
            }
        }
    }
}
