/*
 * Stores an editor-plane point and converts it to and from a record with two required float
 * fields, x and y.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * 编辑器平面坐标（节点位置、混合空间样本位置）。
 */
data class Vec2(
    val x: Float,
    val y: Float
) {
    companion object {
        val CODEC: Codec<Vec2> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.FLOAT.fieldOf("x").forGetter { it.x },
                Codec.FLOAT.fieldOf("y").forGetter { it.y }
            ).apply(instance, ::Vec2)
        }
    }
}
