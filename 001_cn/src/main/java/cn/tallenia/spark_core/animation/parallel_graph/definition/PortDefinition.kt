/*
 * Declares a named, typed port with a required flag, plus a codec that reads and writes it from
 * data.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

data class PortDefinition(
    val name: String,
    val dataType: DataType,
    val isRequired: Boolean = true
) {
    companion object {
        /**
         * The keys are "name", "data_type" and "required"; a missing "required" decodes as true,
         * which matches the constructor default.
         */
        val CODEC: Codec<PortDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("name").forGetter { it.name },
                DataType.CODEC.fieldOf("data_type").forGetter { it.dataType },
                Codec.BOOL.optionalFieldOf("required", true).forGetter { it.isRequired }
            ).apply(instance) { name, dataType, required ->
                PortDefinition(name, dataType, required)
            }
        }
    }
}
