/*
 * Holds a blend space's type, axes, samples and tuning values as an immutable value, and converts
 * it to and from data through a Mojang Codec whose optional fields fall back to the same defaults
 * as the constructor. The derived properties are recomputed from type and samples on every read,
 * so a copy with new samples reports new counts. Callers check the definition with validate, which
 * returns messages instead of throwing. A missing Y axis is stored as null and is mapped to and
 * from Optional only at the codec boundary.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * 混合空间定义：类型、坐标轴与样本点。
 *
 * 一维空间只使用 X 轴；二维空间还需要 Y 轴。
 */
data class BlendSpaceDefinition(
    val id: String,
    val type: BlendSpaceType = BlendSpaceType.BLEND_SPACE_1D,
    val axisX: BlendSpaceAxis = BlendSpaceAxis.DEFAULT_X,
    val axisY: BlendSpaceAxis? = null,
    val samples: List<BlendSpaceSample> = emptyList(),
    val inputSmoothTime: Float = 0f,
    val targetWeightInterpolationSpeedPerSec: Float = 0f,
    val triggerWeightThreshold: Float = 0.001f,
    val notifyTriggerMode: BlendSpaceNotifyTriggerMode = BlendSpaceNotifyTriggerMode.HIGHEST_WEIGHTED_ANIMATION,
    val metadata: Map<String, String> = emptyMap()
) {
    /**
     * Kotlin would give this property a JVM getter named is1D, which clashes with the is1D()
     * function below; the JvmName renames the getter so both can exist.
     */
    @get:JvmName("getIs1D")
    val is1D: Boolean
        get() = type == BlendSpaceType.BLEND_SPACE_1D

    /**
     * Returns the same value as the property, for callers that use method syntax.
     */
    fun is1D(): Boolean = is1D

    @get:JvmName("getIs2D")
    val is2D: Boolean
        get() = type == BlendSpaceType.BLEND_SPACE_2D

    fun is2D(): Boolean = is2D

    /**
     * Counts entries, duplicates included, so it can differ from requiredInputCount: samples with
     * indexes 0 and 3 give 2 here but 4 ports there, and an empty list gives 0 for both.
     */
    val sampleCount: Int
        get() = samples.size

    /**
     * 输入端口数：每个样本索引对应一个 "sample<i>" 输入，取最大索引加一。
     */
    val requiredInputCount: Int
        get() = (samples.maxOfOrNull { it.sampleIndex } ?: -1) + 1

    /**
     * 非有限或负的插值速度视为 0（权重立即到位）。
     */
    val effectiveTargetWeightInterpolationSpeedPerSec: Float
        get() = targetWeightInterpolationSpeedPerSec.takeIf { it.isFinite() && it > 0f } ?: 0f

    /**
     * 一维空间按 X 升序排列的样本。
     */
    fun getSortedSamples(): List<BlendSpaceSample> = samples.sortedBy { it.x }

    /**
     * 校验定义，返回诊断信息；以 "[严重]" 开头的条目表示定义不可用。
     */
    fun validate(): List<String> {
        // Severe checks run first and warnings after, so severe entries always come before
        // warnings in the list.
        val messages = mutableListOf<String>()
        if (samples.isEmpty()) {
            messages += "[严重] 混合空间 $id 没有样本点"
        }
        // A 1D space that does set axisY is not flagged; the Y axis only matters when the type is
        // 2D.
        if (is2D && axisY == null) {
            messages += "[严重] 二维混合空间 $id 缺少 Y 轴"
        }
        // Equal bounds are rejected as well, because a range must have a positive width.
        if (axisX.max <= axisX.min) {
            messages += "[严重] 混合空间 $id 的 X 轴范围无效: ${axisX.min}..${axisX.max}"
        }
        // On a 1D space a Y axis that is present is skipped, because is2D is false.
        axisY?.let { axis ->
            if (is2D && axis.max <= axis.min) {
                messages += "[严重] 混合空间 $id 的 Y 轴范围无效: ${axis.min}..${axis.max}"
            }
        }
        // Each repeated index is reported once, however many samples share it; three samples with
        // index 2 give a single warning.
        samples.groupBy { it.sampleIndex }.filterValues { it.size > 1 }.keys.forEach { index ->
            messages += "[警告] 混合空间 $id 的样本索引重复: $index"
        }
        samples.forEach { sample ->
            if (sample.animation.isBlank()) {
                messages += "[警告] 混合空间 $id 的样本 ${sample.sampleIndex} 没有动画"
            }
            // Only the X coordinate is checked against its axis here, and both bounds are
            // inclusive.
            if (sample.x < axisX.min || sample.x > axisX.max) {
                messages += "[警告] 混合空间 $id 的样本 ${sample.sampleIndex} 超出 X 轴范围"
            }
        }
        return messages
    }

    companion object {
        /**
         * Only id is required. axis_y is read as an Optional and unwrapped with orElse(null), and
         * is written with Optional.ofNullable so a null axis is left out. The order of the fields
         * in group must match the argument order of the apply lambda.
         */
        val CODEC: Codec<BlendSpaceDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("id").forGetter { it.id },
                BlendSpaceType.CODEC.optionalFieldOf("type", BlendSpaceType.BLEND_SPACE_1D).forGetter { it.type },
                BlendSpaceAxis.CODEC.optionalFieldOf("axis_x", BlendSpaceAxis.DEFAULT_X).forGetter { it.axisX },
                BlendSpaceAxis.CODEC.optionalFieldOf("axis_y").forGetter { java.util.Optional.ofNullable(it.axisY) },
                BlendSpaceSample.CODEC.listOf().optionalFieldOf("samples", emptyList()).forGetter { it.samples },
                Codec.FLOAT.optionalFieldOf("input_smooth_time", 0f).forGetter { it.inputSmoothTime },
                Codec.FLOAT.optionalFieldOf("target_weight_interpolation_speed_per_sec", 0f)
                    .forGetter { it.targetWeightInterpolationSpeedPerSec },
                Codec.FLOAT.optionalFieldOf("trigger_weight_threshold", 0.001f).forGetter { it.triggerWeightThreshold },
                BlendSpaceNotifyTriggerMode.CODEC
                    .optionalFieldOf("notify_trigger_mode", BlendSpaceNotifyTriggerMode.HIGHEST_WEIGHTED_ANIMATION)
                    .forGetter { it.notifyTriggerMode },
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("metadata", emptyMap())
                    .forGetter { it.metadata }
            ).apply(instance) { id, type, axisX, axisY, samples, smooth, speed, threshold, mode, metadata ->
                BlendSpaceDefinition(
                    id, type, axisX, axisY.orElse(null), samples, smooth, speed, threshold, mode, metadata
                )
            }
        }
    }
}
