/*
 * Holds one sample point of a blend space: an x/y coordinate, an integer index and an animation
 * name, serialized with a Mojang codec. Both distance methods compute the same Euclidean distance,
 * one against another sample and one against a raw point.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * BlendSpace 样本点数据类
 */
data class BlendSpaceSample(
    val x: Float,
    val y: Float = 0f,
    val sampleIndex: Int,
    val animation: String = ""
) {
    /**
     * Builds a new Vec2 from x and y on every read rather than storing one.
     */
    val position: Vec2
        get() = Vec2(x, y)

    fun distanceTo(other: BlendSpaceSample): Float {
        val dx = x - other.x
        val dy = y - other.y
        // For example, samples at (0,0) and (3,4) give sqrt(9 + 16) = 5; when both y values are 0
        // this reduces to |dx|.
        return kotlin.math.sqrt(dx * dx + dy * dy)
    }

    fun distanceTo(px: Float, py: Float): Float {
        val dx = x - px
        val dy = y - py
        return kotlin.math.sqrt(dx * dx + dy * dy)
    }

    companion object {
        /**
         * x and sample_index must be present; missing y and animation fields decode to the same
         * defaults the constructor uses.
         */
        val CODEC: Codec<BlendSpaceSample> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.FLOAT.fieldOf("x").forGetter { it.x },
                Codec.FLOAT.optionalFieldOf("y", 0f).forGetter { it.y },
                Codec.INT.fieldOf("sample_index").forGetter { it.sampleIndex },
                Codec.STRING.optionalFieldOf("animation", "").forGetter { it.animation }
            ).apply(instance) { x, y, sampleIndex, animation ->
                BlendSpaceSample(x, y, sampleIndex, animation)
            }
        }
    }
}
