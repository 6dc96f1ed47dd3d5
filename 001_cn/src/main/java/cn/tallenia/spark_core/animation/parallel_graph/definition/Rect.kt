/*
 * Stores an editor rectangle as four floats and converts it to and from a record with required x,
 * y, width and height fields; decoding fails when any of them is missing, because none has a
 * default.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * 编辑器中的矩形区域（分组注释框的边界）。
 */
data class Rect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
) {
    companion object {
        val CODEC: Codec<Rect> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.FLOAT.fieldOf("x").forGetter { it.x },
                Codec.FLOAT.fieldOf("y").forGetter { it.y },
                Codec.FLOAT.fieldOf("width").forGetter { it.width },
                Codec.FLOAT.fieldOf("height").forGetter { it.height }
            ).apply(instance, ::Rect)
        }
    }
}
