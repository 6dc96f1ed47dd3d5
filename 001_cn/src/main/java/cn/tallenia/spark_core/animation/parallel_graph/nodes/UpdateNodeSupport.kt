/*
 * Helpers that turn loosely typed node outputs and parameter values into Kotlin and Minecraft
 * types. The as* and readAny helpers unwrap a NodeOutput. The coerce* helpers then convert the raw
 * value, falling back to a default. coercePath builds on coercePathPoint, which builds on
 * coerceFloat and coerceVec3.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import net.minecraft.world.phys.Vec3
import kotlin.math.sqrt

internal object UpdateNodeSupport {

    /**
     * Keys are turned into strings with a template, so a null key becomes "null". If two keys
     * print the same, associate keeps the later entry. Anything that is not a map yields an empty
     * map.
     */
    fun asMap(output: NodeOutput?): Map<String, Any?> = when (val value = output?.anyValue) {
        is Map<*, *> -> value.entries.associate { "${it.key}" to it.value }
        else -> emptyMap()
    }

    /**
     * A list is copied, null gives an empty list, and any other single value is wrapped as a
     * one-element list.
     */
    fun asList(output: NodeOutput?): List<Any?> = when (val value = output?.anyValue) {
        is List<*> -> value.toList()
        null -> emptyList()
        else -> listOf(value)
    }

    /**
     * Takes the first non-null slot in this fixed order, so the untyped value wins over every
     * typed one.
     */
    fun readAny(output: NodeOutput?): Any? = output?.anyValue
        ?: output?.floatValue
        ?: output?.booleanValue
        ?: output?.intValue
        ?: output?.vector3Value

    /**
     * Numbers above 0.5 count as true, so 0.5 is false and 0.51 is true. A string outside the four
     * accepted words gives false, not the default.
     */
    fun coerceBoolean(value: Any?, default: Boolean = false): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toDouble() > 0.5
        is String -> value.trim().lowercase() in setOf("1", "true", "yes", "on")
        else -> default
    }

    fun coerceFloat(value: Any?, default: Float = 0f): Float = when (value) {
        is Float -> value
        is Double -> value.toFloat()
        is Number -> value.toFloat()
        is String -> value.toFloatOrNull() ?: default
        else -> default
    }

    fun coerceDouble(value: Any?, default: Double = 0.0): Double = when (value) {
        is Double -> value
        is Float -> value.toDouble()
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: default
        else -> default
    }

    /**
     * Numbers truncate toward zero, so 2.9 becomes 2, but the string "2.9" fails toIntOrNull and
     * returns the default.
     */
    fun coerceInt(value: Any?, default: Int = 0): Int = when (value) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        else -> default
    }

    fun coerceString(value: Any?, default: String = ""): String = value?.toString() ?: default

    /**
     * A list needs three numeric leading entries, or the whole default comes back. A map falls
     * back one axis at a time, so {x=1} with the zero default gives (1, 0, 0).
     */
    fun coerceVec3(value: Any?, default: Vec3 = Vec3.ZERO): Vec3 = when (value) {
        is Vec3 -> value
        is List<*> -> {
            if (value.size < 3) return default
            val x = (value[0] as? Number)?.toDouble() ?: return default
            val y = (value[1] as? Number)?.toDouble() ?: return default
            val z = (value[2] as? Number)?.toDouble() ?: return default
            Vec3(x, y, z)
        }

        is Map<*, *> -> {
            val x = (value["x"] as? Number)?.toDouble() ?: default.x
            val y = (value["y"] as? Number)?.toDouble() ?: default.y
            val z = (value["z"] as? Number)?.toDouble() ?: default.z
            Vec3(x, y, z)
        }

        else -> default
    }

    /**
     * Stricter than coerceVec3: a short list, or a map missing any axis, gives null instead of
     * partial values.
     */
    fun coerceVec3OrNull(value: Any?): Vec3? = when (value) {
        null -> null
        is Vec3 -> value
        is List<*> -> {
            if (value.size < 3) null
            else Vec3(
                (value[0] as? Number)?.toDouble() ?: return null,
                (value[1] as? Number)?.toDouble() ?: return null,
                (value[2] as? Number)?.toDouble() ?: return null,
            )
        }

        is Map<*, *> -> Vec3(
            (value["x"] as? Number)?.toDouble() ?: return null,
            (value["y"] as? Number)?.toDouble() ?: return null,
            (value["z"] as? Number)?.toDouble() ?: return null,
        )

        else -> null
    }

    fun coercePath(value: Any?): List<FootPathPoint> = when (value) {
        is List<*> -> value.mapNotNull { coercePathPoint(it) }
        else -> emptyList()
    }

    /**
     * Each field accepts a camelCase, snake_case or short key, and the first non-null one wins.
     * The normal stays null only when all three of its keys are absent; a normal that is present
     * but unreadable becomes the zero vector.
     */
    fun coercePathPoint(value: Any?): FootPathPoint? = when (value) {
        is FootPathPoint -> value
        is Map<*, *> -> FootPathPoint(
            t = coerceFloat(value["t"], 0f),
            pointWorld = coerceVec3(value["pointWorld"] ?: value["point_world"] ?: value["point"], Vec3.ZERO),
            normalWorld = (value["normalWorld"] ?: value["normal_world"] ?: value["normal"])?.let {
                coerceVec3(it, Vec3.ZERO)
            },
        )
        else -> null
    }

    /**
     * Compares numerically when both sides are numbers or numeric strings, so "10" against 9 gives
     * 1; otherwise it uses string order. Null sorts first, and two nulls are equal.
     */
    fun compareValues(left: Any?, right: Any?): Int? {
        val leftNumber = when (left) {
            is Number -> left.toDouble()
            is String -> left.toDoubleOrNull()
            else -> null
        }
        val rightNumber = when (right) {
            is Number -> right.toDouble()
            is String -> right.toDoubleOrNull()
            else -> null
        }
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber)
        }
        val leftString = left?.toString() ?: return if (right == null) 0 else -1
        val rightString = right?.toString() ?: return 1
        return leftString.compareTo(rightString)
    }

    /**
     * Horizontal length that ignores y, so (3, 7, 4) gives 5.
     */
    fun planarMagnitude(vec: Vec3): Float = sqrt((vec.x * vec.x + vec.z * vec.z).toFloat())
}
