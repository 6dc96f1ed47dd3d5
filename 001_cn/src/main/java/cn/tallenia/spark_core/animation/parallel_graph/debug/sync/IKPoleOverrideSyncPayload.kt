/*
 * Carries a client request to set or clear a debug override of one IK node's pole target position
 * on an entity's animation controller. sendToServer builds the payload and sends it. STREAM_CODEC
 * writes the entity id, the node id, a presence flag and, only when a position exists, its three
 * coordinates, and reads them back in that order. On the server, handleInServer queues work that
 * finds the entity in the sender's level and checks that the sender is that entity or has
 * permission level 2. It then sets the override, or clears it when position is null.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.sync

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IAnimatable
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * IK 极向目标覆盖同步包（客户端 → 服务端）
 *
 * 通过此包将极向目标位置发送到服务端，设置 override；position 为 null 时清除。
 *
 * 权限验证：只有目标实体的所有者或管理员可以修改极向目标。
 *
 * 使用方式：
 *   IKPoleOverrideSyncPayload.sendToServer(entityId, nodeId, position)
 */
data class IKPoleOverrideSyncPayload(
    val entityId: Int,
    val nodeId: String,
    val position: Vec3?
) : CustomPacketPayload {

    /**
     * Returns the companion TYPE, whose id is spark_core:ik_pole_override_sync.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<IKPoleOverrideSyncPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("spark_core", "ik_pole_override_sync")
        )

        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, IKPoleOverrideSyncPayload> = StreamCodec.of(
            { buf, payload ->
                buf.writeVarInt(payload.entityId)
                buf.writeUtf(payload.nodeId)
                // The flag encodes nullability: a clear request writes false and no coordinates,
                // and the decoder reads this flag before deciding whether to read three doubles.
                buf.writeBoolean(payload.position != null)
                payload.position?.let { pos ->
                    buf.writeDouble(pos.x)
                    buf.writeDouble(pos.y)
                    buf.writeDouble(pos.z)
                }
            },
            { buf ->
                val entityId = buf.readVarInt()
                val nodeId = buf.readUtf()
                val hasPosition = buf.readBoolean()
                val position = if (hasPosition) {
                    // Arguments are evaluated left to right, so the doubles are read back as x, y,
                    // z, matching the write order.
                    Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
                } else null
                IKPoleOverrideSyncPayload(entityId, nodeId, position)
            }
        )

        /**
         * 在服务端处理极向目标覆盖同步
         */
        @JvmStatic
        fun handleInServer(payload: IKPoleOverrideSyncPayload, context: IPayloadContext) {
            // Work is queued through the context instead of running directly in the handler, so
            // level and controller access happens inside the queued task.
            context.enqueueWork {
                val sender = context.player()
                val level = sender.level() ?: return@enqueueWork

                // 查找目标实体
                val entity = level.getEntity(payload.entityId)
                // An unknown or unloaded entity id drops the request without logging.
                if (entity == null) {
                    return@enqueueWork
                }

                // 权限验证
                val isOwner = entity == sender || entity.id == sender.id
                val isOp = sender.hasPermissions(2)

                if (!isOwner && !isOp) {
                    SparkCore.LOGGER.warn(
                        "玩家 {} 试图修改实体 {} 的 IK 极向目标覆盖，但无权限",
                        sender.name.string, payload.entityId
                    )
                    return@enqueueWork
                }

                // 应用覆盖到 AnimController
                if (entity is IAnimatable<*>) {
                    val controller = entity.animController
                    if (payload.position != null) {
                        controller.setIKPoleTargetDebugOverride(payload.nodeId, payload.position)
                        SparkCore.LOGGER.debug(
                            "服务端设置 IK 极向目标覆盖 (component): entity={}, node={}, pos={}",
                            payload.entityId, payload.nodeId, payload.position
                        )
                    } else {
                        controller.clearIKPoleTargetDebugOverride(payload.nodeId)
                        SparkCore.LOGGER.debug(
                            "服务端清除 IK 极向目标覆盖: entity={}, node={}",
                            payload.entityId, payload.nodeId
                        )
                    }
                }
            }.exceptionally {
                SparkCore.LOGGER.error("处理 IKPoleOverrideSyncPayload 失败", it)
                null
            }
        }

        /**
         * 发送到服务器
         */
        @JvmStatic
        fun sendToServer(entityId: Int, nodeId: String, position: Vec3?) {
            val payload = IKPoleOverrideSyncPayload(entityId, nodeId, position)
            PacketDistributor.sendToServer(payload)
        }
    }
}
