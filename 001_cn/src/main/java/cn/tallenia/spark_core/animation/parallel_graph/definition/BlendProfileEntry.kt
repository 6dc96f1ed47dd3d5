/*
 * Holds one bone's name and its scale factor within a blend profile. A codec maps these fields to
 * the serialized keys bone and scale.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * Blend Profile 中的单个骨骼权重项。
 *
 * 表达每根骨骼对整体混合的缩放系数。
 */
data class BlendProfileEntry(
    val boneName: String,
    val scale: Float
) {
    companion object {
        /**
         * Both keys are required, so a missing bone or scale makes decoding fail instead of
         * falling back to a default.
         */
        val CODEC: Codec<BlendProfileEntry> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("bone").forGetter { it.boneName },
                Codec.FLOAT.fieldOf("scale").forGetter { it.scale }
            ).apply(instance, ::BlendProfileEntry)
        }
    }
}
