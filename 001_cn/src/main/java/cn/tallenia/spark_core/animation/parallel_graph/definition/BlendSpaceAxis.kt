/*
 * Configures one blend-space sampling axis: its name, numeric range, grid division count and
 * whether input wraps. normalizeInput either wraps a value cyclically into the range or clamps it.
 * toNormalized01 builds on that result to express a value as a fraction of the range. A codec with
 * per-field defaults and four preset axes complete the type.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import kotlin.ranges.coerceIn

/**
 * Blend space 单轴配置。
 *
 * 该结构描述一个采样轴的名称与数值范围。
 */
data class BlendSpaceAxis(
    val name: String = "X",
    val min: Float = 0.0f,
    val max: Float = 100.0f,
    val gridDivisions: Int = 4,
    val wrapInput: Boolean = false
) {

    /**
     * 规范化输入值。
     *
     * 当 wrapInput 为 true 时对值进行循环映射；否则对值进行范围夹取。
     */
    fun normalizeInput(value: Float): Float {
        return if (wrapInput) {
            val range = (max - min)
            // A zero or inverted range cannot be wrapped, so min is returned as is.
            if (range <= 0.0f) min else {
                // 将 value 映射到 [min, max] 的循环区间中
                val shifted = (value - min) % range
                // Kotlin's % keeps the dividend's sign, so negative remainders are shifted up. For
                // DIRECTION with value -200: shifted = -20 % 360 = -20, normalized = 340, and the
                // result is 160.
                val normalized = if (shifted < 0.0f) shifted + range else shifted
                min + normalized
            }
        } else {
            // coerceIn throws when min exceeds max, so a non-wrapping axis needs min <= max.
            value.coerceIn(min, max)
        }
    }

    /**
     * 将当前轴值映射到 [0, 1] 空间。
     */
    fun toNormalized01(value: Float): Float {
        val range = (max - min)
        // The early return avoids dividing by zero. SPEED with 150 gives 150 / 600 = 0.25. A
        // wrapping axis maps max onto min, so DIRECTION with 180 gives 0.
        if (range <= 0.0f) return 0.0f
        val normalized = normalizeInput(value)
        return (normalized - min) / range
    }

    companion object {
        /**
         * Missing keys take the same defaults as the constructor parameters.
         */
        val CODEC: Codec<BlendSpaceAxis> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.optionalFieldOf("name", "X").forGetter { it.name },
                Codec.FLOAT.optionalFieldOf("min", 0.0f).forGetter { it.min },
                Codec.FLOAT.optionalFieldOf("max", 100.0f).forGetter { it.max },
                Codec.INT.optionalFieldOf("grid_divisions", 4).forGetter { it.gridDivisions },
                Codec.BOOL.optionalFieldOf("wrap_input", false).forGetter { it.wrapInput }
            ).apply(instance) { name, min, max, gridDivisions, wrapInput ->
                BlendSpaceAxis(
                    name = name,
                    min = min,
                    max = max,
                    gridDivisions = gridDivisions,
                    wrapInput = wrapInput
                )
            }
        }

        val DEFAULT_X = BlendSpaceAxis(
            "X", 0.0f, 100.0f
        )

        val DEFAULT_Y = BlendSpaceAxis(
            "Y", 0.0f, 100.0f
        )

        val SPEED = BlendSpaceAxis(
            "Speed",
            min = 0.0f,
            max = 600.0f,
            gridDivisions = 6,
            wrapInput = false
        )

        val DIRECTION = BlendSpaceAxis(
            "Direction",
            min = -180.0f,
            max = 180.0f,
            gridDivisions = 8,
            wrapInput = true
        )
    }
}
