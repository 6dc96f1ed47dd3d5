/*
 * Carries a client's animation preview command for one entity to the server and acts on it there.
 * sendToServer builds the payload and sends it, and STREAM_CODEC writes and reads its fields in
 * one fixed order. On the server, handleInServer queues work that finds the entity and checks the
 * sender's rights. It then parses the optional blend space JSON and calls ServerPreviewBridge by
 * command. An exception inside that queued work is logged and does not reach the caller.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.sync

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 预览控制 Payload
 * 客户端发送预览控制命令到服务端
 */
data class PreviewControlPayload(
    val command: PreviewCommand,
    val assetType: String,
    val assetId: String,
    val entityId: Int,
    val sourceGraphId: ResourceLocation? = null,
    val x: Float? = null,
    val y: Float? = null,
    val blendSpaceJson: String? = null
) : CustomPacketPayload {
    /**
     * On the wire each command is a single byte: START is 0, UPDATE is 1 and STOP is 2.
     */
    enum class PreviewCommand {
        START, UPDATE, STOP
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<PreviewControlPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("spark_core", "preview_control_sync")
            )

        /**
         * The encoder and decoder must handle fields in the same order, so a change to one side
         * needs the same change on the other.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, PreviewControlPayload> =
            StreamCodec.of(
                { buf, payload ->
                    buf.writeByte(when (payload.command) {
                        // These byte values must match the ones the decoder below maps back to
                        // commands.
                        PreviewCommand.START -> 0
                        PreviewCommand.UPDATE -> 1
                        PreviewCommand.STOP -> 2
                    })
                    buf.writeUtf(payload.assetType)
                    buf.writeUtf(payload.assetId)
                    buf.writeVarInt(payload.entityId)
                    // Each optional field is written as a presence flag and, only when true, its
                    // value; a null x costs one byte and writes no float.
                    buf.writeBoolean(payload.sourceGraphId != null)
                    payload.sourceGraphId?.let { ResourceLocation.STREAM_CODEC.encode(buf, it) }
                    buf.writeBoolean(payload.x != null)
                    payload.x?.let { buf.writeFloat(it) }
                    buf.writeBoolean(payload.y != null)
                    payload.y?.let { buf.writeFloat(it) }
                    buf.writeBoolean(payload.blendSpaceJson != null)
                    payload.blendSpaceJson?.let { buf.writeUtf(it) }
                },
                { buf ->
                    val command = when (buf.readByte().toInt()) {
                        // Any byte other than 0, 1 or 2 becomes UPDATE instead of failing, so a
                        // bad command byte is handled as an update.
                        0 -> PreviewCommand.START
                        1 -> PreviewCommand.UPDATE
                        2 -> PreviewCommand.STOP
                        else -> PreviewCommand.UPDATE
                    }
                    // Kotlin evaluates named arguments in the order they are written, so these
                    // reads happen in the encoder's order; reordering them would misread the
                    // buffer.
                    PreviewControlPayload(
                        command = command,
                        assetType = buf.readUtf(),
                        assetId = buf.readUtf(),
                        entityId = buf.readVarInt(),
                        sourceGraphId = if (buf.readBoolean()) ResourceLocation.STREAM_CODEC.decode(buf) else null,
                        x = if (buf.readBoolean()) buf.readFloat() else null,
                        y = if (buf.readBoolean()) buf.readFloat() else null,
                        blendSpaceJson = if (buf.readBoolean()) buf.readUtf() else null
                    )
                }
            )

        /**
         * 客户端发送预览控制到服务端
         */
        @JvmStatic
        fun sendToServer(
            command: PreviewCommand,
            assetType: String,
            assetId: String,
            entityId: Int,
            sourceGraphId: ResourceLocation? = null,
            x: Float? = null,
            y: Float? = null,
            blendSpaceJson: String? = null
        ) {
            val payload = PreviewControlPayload(
                command, assetType, assetId, entityId, sourceGraphId, x, y, blendSpaceJson
            )
            // The payload is only built and sent here; its fields are checked on the server.
            PacketDistributor.sendToServer(payload)
        }

        /**
         * 服务端处理预览控制 Payload
         * 验证权限并转发到预览桥接
         */
        @JvmStatic
        fun handleInServer(payload: PreviewControlPayload, context: IPayloadContext) {
            // The work runs later on the server's main thread; an unknown entity id ends the task
            // quietly with no log.
            context.enqueueWork {
                val sender = context.player()
                val entity = sender.level().getEntity(payload.entityId) ?: return@enqueueWork

                // 权限检查：玩家必须控制该实体或是管理员
                val isOwner = entity == sender || entity.id == sender.id
                // Permission level 2 is the usual operator level for commands.
                val isOp = sender.hasPermissions(2)

                if (!isOwner && !isOp) {
                    SparkCore.LOGGER.warn("玩家 {} 试图控制实体 {} 的预览，但无权限", sender.name.string, payload.entityId)
                    return@enqueueWork
                }

                // 解析 BlendSpace
                val blendSpace = payload.blendSpaceJson?.let { json ->
                    BlendSpaceDefinition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json))
                        .result()
                        .orElse(null)
                }

                // blendSpace is null when no JSON was sent or the codec rejects it; text that is
                // not valid JSON makes parseString throw, so the task fails and is logged below.
                // STOP does not use blendSpace.
                when (payload.command) {
                    PreviewCommand.START -> ServerPreviewBridge.startPreview(
                        payload.entityId, payload.assetType, payload.assetId,
                        payload.sourceGraphId, blendSpace, payload.x, payload.y
                    )
                    PreviewCommand.UPDATE -> ServerPreviewBridge.updatePreview(
                        payload.entityId, payload.assetType, payload.assetId,
                        payload.x, payload.y, blendSpace
                    )
                    PreviewCommand.STOP -> ServerPreviewBridge.stopPreview(payload.entityId)
                }
            }.exceptionally { throwable ->
                SparkCore.LOGGER.error("处理 PreviewControlPayload 失败", throwable)
                // Returning null completes the future normally, so the exception is only logged
                // and not rethrown.
                null
            }
        }
    }
}
