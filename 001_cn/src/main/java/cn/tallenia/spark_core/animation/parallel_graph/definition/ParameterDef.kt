/*
 * Describes one graph parameter: its value type, a networked flag and an optional raw default held
 * as an undecoded Dynamic. resolveDefaultValue reads that default as Gson JSON and checks it
 * against the declared type, or else returns a zero value for the type; CODEC maps the same three
 * fields.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.mojang.serialization.Codec
import com.mojang.serialization.Dynamic
import com.mojang.serialization.codecs.RecordCodecBuilder
import org.joml.Quaternionf
import org.joml.Vector3f
import java.util.Optional

/**
 * 参数定义。
 */
data class ParameterDef(
    val type: ParameterType,
    val networked: Boolean = false,
    val defaultValue: Dynamic<*>? = null
) {

    /**
     * 解析默认值为运行时类型；无法解析时返回该类型的零值。
     */
    fun resolveDefaultValue(): Any {
        defaultValue?.let { dyn ->
            try {
                // Only a JSON-backed Dynamic is read; any other underlying value leaves the let
                // block and gets the zero value.
                val json = dyn.getValue() as? JsonElement ?: return@let
                when (type) {
                    // Each matching branch returns from the whole function; a primitive of the
                    // wrong kind, such as a string for FLOAT, yields null and falls through to the
                    // zero value.
                    ParameterType.FLOAT -> json.takeIf { it is JsonPrimitive && it.isNumber }
                        ?.asNumber?.toFloat()?.let { return it }
                    ParameterType.BOOLEAN -> json.takeIf { it is JsonPrimitive && it.isBoolean }
                        ?.asBoolean?.let { return it }
                    ParameterType.INT -> json.takeIf { it is JsonPrimitive && it.isNumber }
                        ?.asInt?.let { return it }
                    ParameterType.STRING -> json.takeIf { it is JsonPrimitive && it.isString }
                        ?.asString?.let { return it }
                    // Vector and quaternion defaults are never parsed, so these two types always
                    // resolve to their zero value.
                    ParameterType.VECTOR3, ParameterType.QUATERNION -> { /* skip */ }
                }
            } catch (_: Exception) {
            }
        }

        // 默认值
        return when (type) {
            ParameterType.FLOAT -> 0f
            ParameterType.BOOLEAN -> false
            ParameterType.INT -> 0
            ParameterType.STRING -> ""
            ParameterType.VECTOR3 -> Vector3f(0f, 0f, 0f)
            ParameterType.QUATERNION -> Quaternionf()
        }
    }

    companion object {
        /**
         * A missing "default" key decodes to null, and encoding a null default leaves the key out.
         */
        val CODEC: Codec<ParameterDef> = RecordCodecBuilder.create { instance ->
            instance.group(
                ParameterType.CODEC.fieldOf("type").forGetter { it.type },
                Codec.BOOL.optionalFieldOf("networked", false).forGetter { it.networked },
                Codec.PASSTHROUGH.optionalFieldOf("default")
                    .forGetter { Optional.ofNullable(it.defaultValue) }
            ).apply(instance) { type, networked, defaultOpt ->
                ParameterDef(type, networked, defaultOpt.orElse(null))
            }
        }
    }
}
