/*
 * Names the two blend space dimensionalities and converts them to and from strings for
 * serialization.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec

/**
 * BlendSpace 类型
 */
enum class BlendSpaceType {
    BLEND_SPACE_1D,
    BLEND_SPACE_2D;

    companion object {
        /**
         * Decoding ignores case and accepts short or long names, but any other string, such as
         * "3d", silently becomes BLEND_SPACE_1D. Encoding always writes the short form.
         */
        val CODEC: Codec<BlendSpaceType> = Codec.STRING.xmap(
            { str -> when (str.lowercase()) {
                "1d", "blend_space_1d" -> BLEND_SPACE_1D
                "2d", "blend_space_2d" -> BLEND_SPACE_2D
                else -> BLEND_SPACE_1D
            } },
            { it -> when (it) {
                BLEND_SPACE_1D -> "1d"
                BLEND_SPACE_2D -> "2d"
            } }
        )
    }
}
