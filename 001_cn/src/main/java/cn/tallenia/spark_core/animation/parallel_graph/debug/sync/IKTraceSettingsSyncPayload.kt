/*
 * Carries a client request to set or clear a pair of IK trace debug override values, traceUp and
 * traceDown, on one entity's animation controller. The two values travel as a unit. STREAM_CODEC
 * writes the entity id and a flag, and writes both floats only when neither is null. A payload
 * with only one value therefore decodes with both null and is handled as a clear. handleInServer
 * queues work that finds the entity in the sender's level and requires the sender to be that
 * entity or to hold permission level 2. It skips entities that are not IAnimatable, then sets or
 * clears the override.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.sync

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IAnimatable
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * IK Trace 参数网络同步 Payload（客户端 → 服务端）
 * 
 * 将客户端设置的 IK Trace 参数覆盖同步到服务端。
 * 
 * ## 权限验证
 * 
 * 仅允许实体所有者或 OP 修改。
 * 服务端会忽略未授权的 Trace 数据包。
 * 
 * ## 使用方式
 * 
 * ```kotlin
 * // 客户端发送
 * IKTraceSettingsSyncPayload.sendToServer(entityId, traceUp, traceDown)
 * 
 * // 清除覆盖
 * IKTraceSettingsSyncPayload.sendToServer(entityId, null, null)
 * ```
 */
data class IKTraceSettingsSyncPayload(
    val entityId: Int,
    val traceUp: Float?,
    val traceDown: Float?
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<IKTraceSettingsSyncPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("spark_core", "ik_trace_settings_sync")
        )

        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, IKTraceSettingsSyncPayload> = StreamCodec.of(
            { buf, payload ->
                buf.writeVarInt(payload.entityId)
                // A half-filled pair, e.g. traceUp=1.5f and traceDown=null, gives false here: only
                // the flag is written, and the server clears the override instead of setting
                // traceUp.
                val hasValues = payload.traceUp != null && payload.traceDown != null
                buf.writeBoolean(hasValues)
                if (hasValues) {
                    // The non-null assertions cannot fail here because hasValues already checked
                    // both values.
                    buf.writeFloat(payload.traceUp!!)
                    buf.writeFloat(payload.traceDown!!)
                }
            },
            { buf ->
                val entityId = buf.readVarInt()
                val hasValues = buf.readBoolean()
                // Both values are read in write order, up then down; with the flag false, no float
                // bytes follow and both stay null.
                val traceUp = if (hasValues) buf.readFloat() else null
                val traceDown = if (hasValues) buf.readFloat() else null
                IKTraceSettingsSyncPayload(entityId, traceUp, traceDown)
            }
        )

        /**
         * 在服务端处理 IK Trace 参数同步
         */
        @JvmStatic
        fun handleInServer(payload: IKTraceSettingsSyncPayload, context: IPayloadContext) {
            context.enqueueWork {
                val sender = context.player()
                val level = sender.level() ?: return@enqueueWork

                // An unknown or unloaded entity id drops the request without logging.
                val entity = level.getEntity(payload.entityId) ?: return@enqueueWork

                // isOwner holds only when the target is the sending player itself; any other
                // entity needs permission level 2 or higher.
                val isOwner = entity == sender || entity.id == sender.id
                val isOp = sender.hasPermissions(2)
                if (!isOwner && !isOp) {
                    SparkCore.LOGGER.warn(
                        "玩家 {} 试图修改实体 {} 的 IK Trace 参数，但无权限",
                        sender.name.string, payload.entityId
                    )
                    return@enqueueWork
                }

                // Because this check comes after the permission check, unauthorized attempts are
                // logged even when the target is not animatable.
                if (entity !is IAnimatable<*>) {
                    return@enqueueWork
                }

                val controller = entity.animController

                // Uses the same both-non-null test as the encoder, so a payload built locally with
                // only one value is also treated as a clear.
                val hasValues = payload.traceUp != null && payload.traceDown != null
                if (hasValues) {
                    val safeTraceUp = payload.traceUp!!
                    val safeTraceDown = payload.traceDown!!
                    controller.setIkTraceDebugOverride(safeTraceUp, safeTraceDown)
                    SparkCore.LOGGER.debug(
                        "服务端设置 IK Trace 覆盖: entity={}, traceUp={}, traceDown={}",
                        payload.entityId, payload.traceUp, payload.traceDown
                    )
                } else {
                    controller.clearIkTraceDebugOverride()
                    SparkCore.LOGGER.debug(
                        "服务端清除 IK Trace 覆盖: entity={}",
                        payload.entityId
                    )
                }
            }.exceptionally {
                SparkCore.LOGGER.error("处理 IKTraceSettingsSyncPayload 失败", it)
                null
            }
        }

        /**
         * 发送到服务器
         * 
         * @param entityId 实体ID
         * @param traceUp traceUp 覆盖值，null 表示清除
         * @param traceDown traceDown 覆盖值，null 表示清除
         */
        @JvmStatic
        fun sendToServer(entityId: Int, traceUp: Float?, traceDown: Float?) {
            // No validation happens before sending. Passing exactly one null value loses the other
            // value in encoding, and the server then clears the override.
            val payload = IKTraceSettingsSyncPayload(entityId, traceUp, traceDown)
            PacketDistributor.sendToServer(payload)
        }
    }
}
