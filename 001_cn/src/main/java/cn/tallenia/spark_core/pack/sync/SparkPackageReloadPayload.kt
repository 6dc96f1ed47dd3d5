/*
 * Encodes the package list as a VarInt count followed by each package through SparkPackage's
 * codec, and decodes a list of exactly that size in the same order. On receipt the client queues
 * the apply as work on its game thread, and a failure there is logged as a warning, not thrown.
 */
package cn.tallenia.spark_core.pack.sync

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.pack.SparkPackLoader
import cn.tallenia.spark_core.pack.graph.SparkPackage
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server-to-client: the synced packages in load order; the client reads them in place of its
 * previous remote set.
 */
data class SparkPackageReloadPayload(val packages: List<SparkPackage>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<SparkPackageReloadPayload>(ResourceLocation.fromNamespaceAndPath("spark_core", "package_reload"))

        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, SparkPackageReloadPayload> = StreamCodec.of(
            { buf, payload ->
                buf.writeVarInt(payload.packages.size)
                // Order is kept, so the client applies the packages in the sender's load order.
                payload.packages.forEach { SparkPackage.STREAM_CODEC.encode(buf, it) }
            },
            { buf -> SparkPackageReloadPayload(List(buf.readVarInt()) { SparkPackage.STREAM_CODEC.decode(buf) }) },
        )

        @JvmStatic
        fun handleInClient(payload: SparkPackageReloadPayload, context: IPayloadContext) {
            // The apply runs later on the queued thread. exceptionally only logs, and its null
            // result completes the returned future.
            context.enqueueWork { SparkPackLoader.applyRemote(payload.packages) }.exceptionally { t ->
                SparkCore.LOGGER.warn("Failed to apply package reload payload", t)
                null
            }
        }
    }
}
