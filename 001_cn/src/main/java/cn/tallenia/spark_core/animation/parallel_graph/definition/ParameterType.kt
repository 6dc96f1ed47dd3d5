/*
 * Lists the value types a parameter can hold, serialized by lowercase name.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import net.minecraft.util.StringRepresentable

enum class ParameterType : StringRepresentable {
    FLOAT,
    BOOLEAN,
    VECTOR3,
    INT,
    QUATERNION,
    STRING;

    /**
     * For example, VECTOR3 is written and read as "vector3".
     */
    override fun getSerializedName(): String = name.lowercase()

    companion object {
        val CODEC: Codec<ParameterType> = StringRepresentable.fromEnum { entries.toTypedArray() }
    }
}
