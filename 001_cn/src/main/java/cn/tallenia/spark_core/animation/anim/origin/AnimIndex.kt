package cn.tallenia.spark_core.animation.anim.origin

import cn.tallenia.spark_core.animation.model.ModelIndex
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

/**
 * Names one animation: the model whose animation set holds it and its name in that set.
 */
data class AnimIndex(
    val index: ModelIndex,
    val name: String
) {
    /**
     * The model index, a slash, then the animation name.
     */
    override fun toString(): String = "$index/$name"

    companion object {
        /**
         * Wire order is the model index first, then the name as UTF-8.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, AnimIndex> = StreamCodec.composite(
            ModelIndex.STREAM_CODEC, AnimIndex::index,
            ByteBufCodecs.STRING_UTF8, AnimIndex::name,
            ::AnimIndex
        )
    }
}
