/*
 * Carries a client's request to set or clear an IK debug override for one node on one entity, and
 * applies that request on the server. sendToServer builds the payload and sends it. STREAM_CODEC
 * encodes a nullable position as a presence flag, followed by three doubles only when the position
 * is present. handleInServer finds the entity in the sender's level and requires the sender to be
 * that entity or to hold permission level 2. It then calls setIKDebugOverride or
 * clearIKDebugOverride on the entity's animController, and any exception in this queued work is
 * logged.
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
 * IK 覆盖同步 Payload
 *
 * 客户端 -> 服务端：玩家发送 IK 调试覆盖命令
 *
 * @property entityId 实体 ID
 * @property nodeId IK 节点 ID
 * @property position 目标位置（null 表示清除覆盖）
 */
data class IKOverrideSyncPayload(
    val entityId: Int,
    val nodeId: String,
    val position: Vec3?
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /** Payload 类型 ID */
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<IKOverrideSyncPayload>(
            ResourceLocation.fromNamespaceAndPath("spark_core", "ik_override_sync")
        )

        /** 流编解码器 */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, IKOverrideSyncPayload> =
            StreamCodec.of(
                { buf, payload ->
                    buf.writeVarInt(payload.entityId)
                    buf.writeUtf(payload.nodeId)
                    // The flag tells the decoder whether coordinates follow; a null position
                    // writes only the flag, so the reader must consume the flag before any
                    // doubles.
                    buf.writeBoolean(payload.position != null)
                    payload.position?.let { pos ->
                        buf.writeDouble(pos.x)
                        buf.writeDouble(pos.y)
                        buf.writeDouble(pos.z)
                    }
                },
                { buf ->
                    IKOverrideSyncPayload(
                        entityId = buf.readVarInt(),
                        nodeId = buf.readUtf(),
                        position = if (buf.readBoolean()) {
                            // Kotlin evaluates arguments left to right, so the three reads return
                            // x, y and z in the order the writer wrote them.
                            Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
                        } else null
                    )
                }
            )

        /**
         * 服务端处理接收到的 IK 覆盖命令
         *
         * 仅当发送者就是目标实体本身或 OP 权限等级 >= 2 时才接受
         */
        @JvmStatic
        fun handleInServer(payload: IKOverrideSyncPayload, context: IPayloadContext) {
            // The handler body is deferred to the main thread, where the level and the entity can
            // be read and changed; exceptionally is attached to the future this returns.
            context.enqueueWork {
                val player = context.player()

                // 查找目标实体
                val entity = player.level()?.getEntity(payload.entityId) ?: return@enqueueWork

                // 权限检查：发送者必须就是目标实体本身或 OP（权限等级 >= 2）
                val isSameEntity = entity === player || entity.id == player.id
                val opLevel = 2 // OP 权限等级阈值
                // A sender acting on itself skips the level check; for any other entity, a sender
                // below level 2 gets a warning in the log and nothing is applied.
                if (!isSameEntity && !player.hasPermissions(opLevel)) {
                    SparkCore.LOGGER.warn(
                        "玩家 {} 试图修改实体 {} 的 IK 覆盖，但无权限",
                        player.name.string,
                        payload.entityId
                    )
                    return@enqueueWork
                }

                // 获取 AnimController 并应用覆盖
                val animatable = entity as? IAnimatable<*> ?: return@enqueueWork
                val animData = animatable.animController

                // A non-null position sets or replaces the override for nodeId; a null position,
                // sent as a false flag, clears it instead.
                if (payload.position != null) {
                    // 设置覆盖
                    animData.setIKDebugOverride(payload.nodeId, payload.position)
                    SparkCore.LOGGER.debug(
                        "服务端设置 IK 覆盖 (component): entity={}, node={}, pos={}",
                        payload.entityId,
                        payload.nodeId,
                        payload.position
                    )
                } else {
                    // 清除覆盖
                    animData.clearIKDebugOverride(payload.nodeId)
                    SparkCore.LOGGER.debug(
                        "服务端清除 IK 覆盖: entity={}, node={}",
                        payload.entityId,
                        payload.nodeId
                    )
                }

            }.exceptionally { ex ->
                SparkCore.LOGGER.error("处理 IKOverrideSyncPayload 失败", ex)
                // Returning null completes the recovered future with no value, so the error is
                // only logged and does not propagate further.
                null
            }
        }

        /**
         * 客户端发送 IK 覆盖命令到服务端
         */
        @JvmStatic
        fun sendToServer(entityId: Int, nodeId: String, position: Vec3?) {
            val payload = IKOverrideSyncPayload(entityId, nodeId, position)

            PacketDistributor.sendToServer(payload)
        }
    }
}
