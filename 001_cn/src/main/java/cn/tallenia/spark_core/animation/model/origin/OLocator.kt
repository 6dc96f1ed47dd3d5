/*
 * Models a locator as an offset and rotation pair with a bone link assigned after construction,
 * plus companion codecs for data files and network buffers, each available for a single locator
 * and for name-keyed LinkedHashMaps of them.
 */
package cn.tallenia.spark_core.animation.model.origin

import cn.tallenia.spark_core.util.SerializeHelper
import com.mojang.datafixers.util.Either
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.world.phys.Vec3

/**
 * 定位器是模型中较为特殊的部分，它绑定在一根骨骼上，并带有自身的偏移和旋转
 * **/
data class OLocator(
    val offset: Vec3, val rotation: Vec3
) {

    /**
     * Not set by any codec, so it must be assigned before first read; also outside the data-class
     * equals, hashCode and copy.
     */
    lateinit var bone: OBone

    /**
     * Decoding accepts either a bare Vec3, read as offset with zero rotation, or an object with
     * both fields.
     */
    companion object {
        // 旋转为零时只序列化偏移
        @JvmStatic
        val CODEC: Codec<OLocator> = Codec.either(
            Vec3.CODEC,
            RecordCodecBuilder.create { it.group(
                Vec3.CODEC.fieldOf("offset").forGetter(OLocator::offset),
                Vec3.CODEC.fieldOf("rotation").forGetter(OLocator::rotation)
            ).apply(it, ::OLocator) }
        ).xmap(
            { either -> either.map({ OLocator(it, Vec3.ZERO) }, { it }) },
            { locator -> if (locator.rotation == Vec3.ZERO) Either.left(locator.offset) else Either.right(locator) }
        )

        @JvmStatic
        val MAP_CODEC: Codec<LinkedHashMap<String, OLocator>> = Codec.unboundedMap(Codec.STRING, CODEC).xmap(::LinkedHashMap, { it })

        /**
         * Unlike CODEC, this always writes both vectors, zero rotation included.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, OLocator> = StreamCodec.composite(
            SerializeHelper.VEC3_STREAM_CODEC, OLocator::offset,
            SerializeHelper.VEC3_STREAM_CODEC, OLocator::rotation,
            ::OLocator
        )

        @JvmStatic
        val MAP_STREAM_CODEC: StreamCodec<FriendlyByteBuf, LinkedHashMap<String, OLocator>> = ByteBufCodecs.map(::LinkedHashMap, ByteBufCodecs.STRING_UTF8, STREAM_CODEC)
    }

}
