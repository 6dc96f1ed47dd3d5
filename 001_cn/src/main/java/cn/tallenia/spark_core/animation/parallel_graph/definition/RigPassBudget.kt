/*
 * Holds two tuning values for the rig pass: a cap on traces per tick and a trace reuse distance,
 * with a codec to load them.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * Rig Pass 节流预算与配置
 */
data class RigPassBudget(
    val maxTracesPerTick: Int = 10,
    val traceReuseDistance: Float = 0.05f
) {
    companion object {
        /**
         * Both keys are optional and fall back to 10 and 0.05, the constructor defaults; values
         * are taken as given, without range checks.
         */
        val CODEC: Codec<RigPassBudget> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.INT.optionalFieldOf("max_traces_per_tick", 10)
                    .forGetter { it.maxTracesPerTick },
                Codec.FLOAT.optionalFieldOf("trace_reuse_distance", 0.05f)
                    .forGetter { it.traceReuseDistance }
            ).apply(instance, ::RigPassBudget)
        }
    }
}
