/*
 * Describes a named blend profile as an id plus a list of per-bone scale entries, and provides a
 * codec that reads and writes it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * Blend Profile 定义。
 */
data class BlendProfileDefinition(
    val id: String,
    val entries: List<BlendProfileEntry>
) {
    companion object {
        /**
         * The entries key is optional and decodes as an empty list when absent. Each element goes
         * through BlendProfileEntry.CODEC.
         */
        val CODEC: Codec<BlendProfileDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("id").forGetter { it.id },
                BlendProfileEntry.CODEC.listOf().optionalFieldOf("entries", emptyList()).forGetter { it.entries }
            ).apply(instance, ::BlendProfileDefinition)
        }
    }
}
