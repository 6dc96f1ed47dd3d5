/*
 * Represents a named time point on an animation track and lets markers be stored as records or
 * sent over the network, singly or as lists. Both codec families carry the guid as text. The
 * record form turns a malformed guid string into a DataResult error. The stream form writes the
 * four fields in declaration order. Markers sort by time first, then by track index.
 */
package cn.tallenia.spark_core.animation.anim.sync

import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import com.mojang.serialization.codecs.RecordCodecBuilder
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import java.util.UUID

/**
 * 动画同步标记
 *
 * 标记动画中某个时间点的位置
 *
 * @param markerName 标记名称
 * @param time 标记在动画中的时间位置
 * @param trackIndex 所属轨道索引
 * @param guid 唯一标识符
 */
data class AnimSyncMarker(
    val markerName: String,
    val time: Float,
    val trackIndex: Int,
    val guid: UUID
) : Comparable<AnimSyncMarker> {

    /**
     * 按时间排序，时间相同时按轨道索引排序
     */
    override fun compareTo(other: AnimSyncMarker): Int {
        // Float comparison gives a total order, so NaN sorts after every number and -0f sorts
        // before 0f.
        val timeCompare = this.time.compareTo(other.time)
        if (timeCompare != 0) return timeCompare
        // Only time and trackIndex decide the order, so markers that differ only in name or guid
        // compare as 0 even though data-class equality says they differ. Example: markers at time
        // 1.5 on track 2 and track 0 compare by track, and the track-0 marker sorts first.
        return this.trackIndex.compareTo(other.trackIndex)
    }

    companion object {
        /**
         * UUID 字符串编码
         */
        @JvmStatic
        val UUID_CODEC: Codec<UUID> = Codec.STRING.comapFlatMap(
            { s ->
                try {
                    // UUID.fromString throws IllegalArgumentException on malformed text, so
                    // catching it turns a bad guid into a failed DataResult instead of an
                    // exception.
                    DataResult.success(UUID.fromString(s))
                } catch (e: IllegalArgumentException) {
                    DataResult.error { "Invalid UUID: $s" }
                }
            },
            { uuid -> uuid.toString() }
        )

        /**
         * UUID 流编码
         */
        @JvmStatic
        val UUID_STREAM_CODEC: StreamCodec<ByteBuf, UUID> = object : StreamCodec<ByteBuf, UUID> {
            override fun decode(buffer: ByteBuf): UUID {
                // Unlike UUID_CODEC, malformed text here is not caught, so UUID.fromString throws
                // during decode.
                return UUID.fromString(ByteBufCodecs.STRING_UTF8.decode(buffer))
            }

            override fun encode(buffer: ByteBuf, value: UUID) {
                // The guid is sent as its 36-character string form with a length prefix, so it
                // takes more bytes than its raw 16 bytes.
                ByteBufCodecs.STRING_UTF8.encode(buffer, value.toString())
            }
        }

        /**
         * 序列化编解码器
         */
        @JvmStatic
        val CODEC: Codec<AnimSyncMarker> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("marker_name").forGetter { it.markerName },
                Codec.FLOAT.fieldOf("time").forGetter { it.time },
                Codec.INT.fieldOf("track_index").forGetter { it.trackIndex },
                UUID_CODEC.fieldOf("guid").forGetter { it.guid }
            ).apply(instance) { markerName, time, trackIndex, guid ->
                AnimSyncMarker(markerName, time, trackIndex, guid)
            }
        }

        /**
         * 标记列表的 Codec
         */
        @JvmStatic
        val LIST_CODEC: Codec<List<AnimSyncMarker>> = CODEC.listOf()

        /**
         * 网络传输编解码器
         */
        @JvmStatic
        val STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, AnimSyncMarker::markerName,
            ByteBufCodecs.FLOAT, AnimSyncMarker::time,
            ByteBufCodecs.INT, AnimSyncMarker::trackIndex,
            UUID_STREAM_CODEC, AnimSyncMarker::guid,
            ::AnimSyncMarker
        )

        /**
         * 标记列表的网络编解码器
         */
        @JvmStatic
        val LIST_STREAM_CODEC = STREAM_CODEC.apply(ByteBufCodecs.list())
    }

}
