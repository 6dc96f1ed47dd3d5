/*
 * Maps parameter types, JSON values and runtime objects onto VarType, checks whether two VarTypes
 * may be bound together, and spots binding expressions. The inference methods return null only for
 * absent or unrecognised input and fall back to ANY for any other value they cannot place more
 * precisely.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

import cn.tallenia.spark_core.animation.parallel_graph.definition.ParameterType
import com.google.gson.JsonElement
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f

object VarTypeUtils {

    fun fromParameterType(type: ParameterType): VarType = when (type) {
        ParameterType.FLOAT -> VarType.FLOAT
        ParameterType.BOOLEAN -> VarType.BOOLEAN
        ParameterType.VECTOR3 -> VarType.VECTOR3
        ParameterType.INT -> VarType.INTEGER
        ParameterType.QUATERNION -> VarType.QUATERNION
        ParameterType.STRING -> VarType.STRING
    }

    /**
     * Infers a type from parsed JSON. Null or JSON null gives null, and an object always gives
     * ANY.
     */
    fun fromJsonElement(element: JsonElement?): VarType? {
        if (element == null || element.isJsonNull) return null
        if (element.isJsonPrimitive) {
            val prim = element.asJsonPrimitive
            return when {
                prim.isBoolean -> VarType.BOOLEAN
                prim.isString -> VarType.STRING
                // Every JSON number counts as FLOAT, so 3 and 3.5 both give FLOAT and INTEGER is
                // never inferred here.
                prim.isNumber -> VarType.FLOAT
                else -> null
            }
        }
        if (element.isJsonArray) {
            val arr = element.asJsonArray
            // An empty array is numeric, so its size of 0 makes it ANY.
            val numeric = arr.all { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            return when {
                // [1, 2, 3] gives VECTOR3 and [0, 0, 0, 1] gives QUATERNION. [1, "a", 3] and [1,
                // 2] give ANY.
                numeric && arr.size() == 3 -> VarType.VECTOR3
                numeric && arr.size() == 4 -> VarType.QUATERNION
                else -> VarType.ANY
            }
        }
        if (element.isJsonObject) return VarType.ANY
        return null
    }

    /**
     * Every Number, Int included, counts as FLOAT, matching the JSON inference.
     */
    fun fromAny(value: Any?): VarType? = when (value) {
        null -> null
        is Boolean -> VarType.BOOLEAN
        is String -> VarType.STRING
        is Number -> VarType.FLOAT
        is Vector3f -> VarType.VECTOR3
        is Vec3 -> VarType.VECTOR3
        is Quaternionf -> VarType.QUATERNION
        else -> VarType.ANY
    }

    fun isCompatible(expected: VarType, actual: VarType): Boolean {
        // ANY on either side matches anything.
        if (expected == VarType.ANY || actual == VarType.ANY) return true
        if (expected == actual) return true
        // FLOAT and INTEGER accept each other in both directions, so a FLOAT parameter can take an
        // inferred integer value.
        return expected == VarType.FLOAT && actual == VarType.INTEGER ||
            expected == VarType.INTEGER && actual == VarType.FLOAT
    }

    /**
     * "$speed" returns true and "speed" returns false.
     */
    fun isBindingExpression(value: String): Boolean {
        return value.startsWith("\$") && !value.startsWith("\\$")
    }
}
