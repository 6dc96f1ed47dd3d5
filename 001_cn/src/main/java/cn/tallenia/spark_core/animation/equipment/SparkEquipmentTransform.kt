/*
 * Holds a per-axis translation, rotation and scale for equipment, and converts it to and from
 * compact JSON under the keys "t", "r" and "s". Each group is written only when it differs from
 * its default, and reading restores the defaults, so an identity transform becomes an empty object
 * and still round-trips.
 */
package cn.tallenia.spark_core.animation.equipment

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.joml.Vector3f

data class SparkEquipmentTransform(
    val tx: Float = 0f,
    val ty: Float = 0f,
    val tz: Float = 0f,
    val rx: Float = 0f,
    val ry: Float = 0f,
    val rz: Float = 0f,
    val sx: Float = 1f,
    val sy: Float = 1f,
    val sz: Float = 1f,
) {
    /**
     * Each getter builds a new Vector3f, so changing the returned vector leaves the transform
     * unchanged.
     */
    val translation: Vector3f get() = Vector3f(tx, ty, tz)
    val rotationDegrees: Vector3f get() = Vector3f(rx, ry, rz)
    val scale: Vector3f get() = Vector3f(sx, sy, sz)

    fun isIdentity(): Boolean =
        tx == 0f && ty == 0f && tz == 0f &&
            rx == 0f && ry == 0f && rz == 0f &&
            sx == 1f && sy == 1f && sz == 1f

    fun toJson(): JsonObject = JsonObject().apply {
        // For example, sx=2 alone serializes to {"s":[2,1,1]}, because a group is written whole
        // once any one of its components differs from the default.
        if (tx != 0f || ty != 0f || tz != 0f) add("t", floatArray(tx, ty, tz))
        if (rx != 0f || ry != 0f || rz != 0f) add("r", floatArray(rx, ry, rz))
        if (sx != 1f || sy != 1f || sz != 1f) add("s", floatArray(sx, sy, sz))
    }

    companion object {
        val IDENTITY = SparkEquipmentTransform()

        fun fromJson(element: JsonElement?): SparkEquipmentTransform {
            // A null or non-object element returns the shared IDENTITY instance.
            val obj = element?.takeIf { it.isJsonObject }?.asJsonObject ?: return IDENTITY
            val t = obj.vector("t", 0f, 0f, 0f)
            val r = obj.vector("r", 0f, 0f, 0f)
            val s = obj.vector("s", 1f, 1f, 1f)
            return SparkEquipmentTransform(
                t[0], t[1], t[2],
                r[0], r[1], r[2],
                s[0], s[1], s[2],
            )
        }
    }
}
