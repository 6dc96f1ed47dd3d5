/*
 * Carries animation-graph parameter values from the server to clients. sendToAllTracking builds a
 * payload from an animatable's syncer data, a graph id and a name-to-value map, while
 * sendToDimension sends a payload that is already built. STREAM_CODEC writes the syncer type, the
 * sync data, the graph id, an entry count, and then for each entry a name and a tagged value. It
 * reads them back in the same order. handleInClient then finds the entity on the client thread and
 * passes the map to its graph controller, so encode and decode must keep the same field order and
 * tag numbers.
 */
package cn.tallenia.spark_core.animation.parallel_graph.sync

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.parallel_graph.integration.ClientGraphAnimController
import cn.tallenia.spark_core.sync.SyncData
import cn.tallenia.spark_core.sync.Syncer
import cn.tallenia.spark_core.sync.SyncerType
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext
import org.joml.Vector3d
import org.joml.Vector3f

/**
 * AnimGraph 参数同步载荷。
 *
 * 同步数据包含：
 * - 实体定位信息：Syncer 类型、SyncData
 * - 图信息：graphId
 * - 参数数据 Map：name -> value
 *
 * 参数类型支持：Float、Int、Boolean、Vec3、String、Long
 */
data class AnimGraphSyncPayload(
    val syncerType: SyncerType<*>,
    val syncData: SyncData,
    val graphId: ResourceLocation,
    val networkedParams: Map<String, Any>
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<AnimGraphSyncPayload>(
            ResourceLocation.fromNamespaceAndPath("spark_core", "anim_graph_sync")
        )

        /**
         * Both lambdas delegate to the private functions below, so any field added to one must be
         * added to the other in the same position.
         */
        @JvmStatic
        val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, AnimGraphSyncPayload>(
            { buf, payload -> streamCodecEncode(buf, payload) },
            { buf -> streamCodecDecode(buf) }
        )

        private fun streamCodecEncode(buf: RegistryFriendlyByteBuf, payload: AnimGraphSyncPayload) {
            // 1. 实体定位信息
            SyncerType.STREAM_CODEC.encode(buf, payload.syncerType)
            // The syncer type comes before the sync data because decoding reads the type first;
            // the client later uses the pair to find the entity again.
            SyncData.STREAM_CODEC.encode(buf, payload.syncData)

            // 2. graphId
            ResourceLocation.STREAM_CODEC.encode(buf, payload.graphId)

            // 3. 参数数据
            buf.writeVarInt(payload.networkedParams.size)
            // Each entry is written as a UTF name followed by a one-byte tag and its value, so the
            // count written above must equal the number of entries that follow.
            for ((name, value) in payload.networkedParams) {
                buf.writeUtf(name)
                encodeParameterValue(buf, value)
            }
        }

        private fun streamCodecDecode(buf: RegistryFriendlyByteBuf): AnimGraphSyncPayload {
            // 1. 实体定位信息
            val syncerType = SyncerType.STREAM_CODEC.decode(buf)
            val syncData = SyncData.STREAM_CODEC.decode(buf)

            // 2. graphId
            val graphId = ResourceLocation.STREAM_CODEC.decode(buf)

            // 3. 参数数据
            val paramCount = buf.readVarInt()
            // mutableMapOf keeps insertion order, so the decoded map follows the wire order; if a
            // name appears twice in a stream, the later value wins.
            val networkedParams = mutableMapOf<String, Any>()
            repeat(paramCount) {
                val name = buf.readUtf()
                val value = decodeParameterValue(buf)
                networkedParams[name] = value
            }

            return AnimGraphSyncPayload(syncerType, syncData, graphId, networkedParams)
        }

        /**
         * 编码参数值
         */
        internal fun encodeParameterValue(buf: RegistryFriendlyByteBuf, value: Any) {
            // The tags are 0 for Float, 1 for VarInt Int, 2 for Boolean, 3 for three doubles, 4
            // for String and 5 for Long. Branch order matters: Int and Long are matched before the
            // catch-all Number branch, so they keep their own tags. For example, a Short 7 reaches
            // Number and arrives as Float 7.0.
            when (value) {
                is Float -> {
                    buf.writeByte(0) // 类型标识：Float
                    buf.writeFloat(value)
                }

                is Int -> {
                    buf.writeByte(1) // 类型标识：Int
                    buf.writeVarInt(value)
                }

                is Long -> {
                    buf.writeByte(5) // 类型标识：Long
                    buf.writeLong(value)
                }

                is Boolean -> {
                    buf.writeByte(2) // 类型标识：Boolean
                    buf.writeBoolean(value)
                }

                is Vec3 -> {
                    buf.writeByte(3) // 类型标识：Vec3
                    buf.writeDouble(value.x)
                    buf.writeDouble(value.y)
                    buf.writeDouble(value.z)
                }

                is Vector3f -> {
                    // Vector3f and Vector3d share tag 3 with Vec3 and are widened to doubles, so
                    // the receiver always gets a Vec3 rather than the original vector type.
                    buf.writeByte(3)
                    buf.writeDouble(value.x.toDouble())
                    buf.writeDouble(value.y.toDouble())
                    buf.writeDouble(value.z.toDouble())
                }

                is Vector3d -> {
                    buf.writeByte(3)
                    buf.writeDouble(value.x)
                    buf.writeDouble(value.y)
                    buf.writeDouble(value.z)
                }

                is List<*> -> {
                    // A list is accepted only when it has exactly three elements that are all
                    // Numbers. For example, listOf(1, 2.5f, 3L) becomes Vec3(1.0, 2.5, 3.0), while
                    // a two-element list or one holding a String goes to the fallback.
                    val values = if (value.size == 3) value.map { it as? Number }.takeIf { list -> list.all { it != null } }?.filterNotNull() else null
                    if (values == null) {
                        SparkCore.LOGGER.warn("AnimGraphSyncPayload: 不支持的列表参数，将编码为 Float 0")
                        buf.writeByte(0)
                        buf.writeFloat(0f)
                    } else {
                        buf.writeByte(3)
                        buf.writeDouble(values[0].toDouble())
                        buf.writeDouble(values[1].toDouble())
                        buf.writeDouble(values[2].toDouble())
                    }
                }

                is String -> {
                    buf.writeByte(4) // 类型标识：String
                    buf.writeUtf(value)
                }

                is Double -> {
                    // 将 Double 转为 Float
                    buf.writeByte(0) // 类型标识：Float（作为 Double 的替代）
                    // A Double is narrowed to float and arrives on the client as a Float, not a
                    // Double.
                    buf.writeFloat(value.toFloat())
                }

                is Number -> {
                    // 其他数值类型转为 float
                    buf.writeByte(0)
                    buf.writeFloat(value.toFloat())
                }

                else -> {
                    // Unsupported values still write a tag and a value, so the entries after them
                    // stay aligned in the stream.
                    SparkCore.LOGGER.warn(
                        "AnimGraphSyncPayload: 不支持的参数类型 ${value.javaClass.name}，将编码为 Float 0"
                    )
                    buf.writeByte(0)
                    buf.writeFloat(0f)
                }
            }
        }

        /**
         * 解码参数值
         */
        internal fun decodeParameterValue(buf: RegistryFriendlyByteBuf): Any {
            // These branches mirror the tags in encodeParameterValue. An unknown tag is logged and
            // returned as 0f, and no value bytes are read for it.
            return when (val typeId = buf.readByte().toInt()) {
                0 -> buf.readFloat()
                1 -> buf.readVarInt()
                2 -> buf.readBoolean()
                3 -> Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
                4 -> buf.readUtf()
                5 -> buf.readLong()
                else -> {
                    SparkCore.LOGGER.warn("AnimGraphSyncPayload: 未知的参数类型 ID $typeId")
                    0f
                }
            }
        }

        /**
         * 在客户端接收 Payload 并调用 handleAnimGraphSync() 应用参数。
         */
        @JvmStatic
        fun handleInClient(payload: AnimGraphSyncPayload, context: IPayloadContext) {
            // enqueueWork runs the block on the client's main thread. If the block throws, the
            // exceptionally handler below receives the exception.
            context.enqueueWork {
                // If there is no level, the work ends with nothing applied.
                val level = context.player().level() ?: return@enqueueWork

                // 根据 Syncer 定位实体
                val entity = payload.syncerType.getSyncer(level, payload.syncData)

                // 检查是否是 IAnimatable
                if (entity !is IAnimatable<*>) {
                    return@enqueueWork
                }

                // 获取动画控制器
                val animController = entity.animController

                // 获取 GraphAnimController
                val graphAnimController = try {
                    // getDeclaredField looks only at the runtime class of the controller, not its
                    // superclasses. If that class has no such field, the exception is caught and
                    // the sync is skipped.
                    val field = animController.javaClass.getDeclaredField("graphAnimController")
                    field.isAccessible = true
                    // If the field holds something other than a ClientGraphAnimController, the
                    // cast gives null and the safe call below does nothing.
                    field.get(animController) as? ClientGraphAnimController
                } catch (e: Exception) {
                    // 实体没有 GraphAnimController，跳过
                    SparkCore.LOGGER.debug("实体没有 GraphAnimController，跳过 AnimGraph 同步")
                    return@enqueueWork
                }

                // 调用 handleAnimGraphSync
                graphAnimController?.handleAnimGraphSync(
                    payload.graphId,
                    payload.networkedParams
                )

            }.exceptionally {
                // Any failure while applying the sync disconnects the player. Returning null
                // completes the resulting future.
                context.disconnect(Component.translatable("network.spark_core.anim_graph.receive_failed"))
                null
            }
        }

        /**
         * 由服务端发送给正在追踪实体的客户端及实体自身。
         */
        @JvmStatic
        fun sendToAllTracking(
            holder: IAnimatable<*>,
            graphId: ResourceLocation,
            networkedParams: Map<String, Any>
        ) {
            // Sending happens only on the server side, and a holder with no level sends nothing.
            val level = holder.animLevel ?: return
            if (level.isClientSide) return

            // 获取 Syncer 接口以获取 syncerType 和 syncData
            val syncer = holder as? Syncer
            // The holder must also be a Syncer, because its syncer type and sync data are what let
            // the client locate the same object.
            if (syncer == null) {
                SparkCore.LOGGER.warn("AnimGraphSyncPayload 同步失败，动画体未实现 Syncer: ${holder.javaClass.name}")
                return
            }

            // 获取实体（用于 PacketDistributor）
            val entity = holder.animatable as? Entity
            if (entity == null) {
                SparkCore.LOGGER.warn("AnimGraphSyncPayload 同步失败，动画体持有者不是实体: ${holder.javaClass.name}")
                return
            }

            val payload = AnimGraphSyncPayload(
                syncerType = syncer.syncerType,
                syncData = syncer.syncData,
                graphId = graphId,
                networkedParams = networkedParams
            )

            // The payload goes to every player tracking the entity, and also to the entity itself
            // when it is a player.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload)
        }

        @JvmStatic
        fun sendToDimension(level: ServerLevel, payload: AnimGraphSyncPayload) {
            // Unlike sendToAllTracking, this performs no checks and sends the given payload to
            // every player in the level.
            PacketDistributor.sendToPlayersInDimension(level, payload)
        }
    }
}
