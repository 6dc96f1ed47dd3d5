/*
 * Helpers for stateful nodes that wrap, blend and rate-limit values which may be vectors or
 * numbers.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3

/**
 * Wraps into [0, 1): Kotlin's % keeps the sign, so -0.25 gives -0.25, which is shifted to 0.75.
 */
internal fun floorMod01(value: Float): Float {
    val mod = value % 1.0f
    return if (mod < 0) mod + 1.0f else mod
}

internal fun blendAny(previous: Any?, value: Any?, alpha: Float): Any? = when {
    previous is Vec3 || value is Vec3 -> coerceVec3(previous).lerp(coerceVec3(value), alpha.toDouble())
    previous is Number || value is Number -> {
        val p = UpdateNodeSupport.coerceFloat(previous)
        val v = UpdateNodeSupport.coerceFloat(value)
        p + (v - p) * alpha
    }
    else -> value
}

/**
 * Moves previous toward value by at most maxDelta; e.g. numbers 0 toward 5 with maxDelta 2 give 2,
 * and a vector 5 away moves 2/5 of the way. A Vec3 on either side takes precedence over numbers;
 * other types return value unchanged.
 */
internal fun limitAny(previous: Any?, value: Any?, maxDelta: Float): Any? = when {
    previous is Vec3 || value is Vec3 -> {
        val p = coerceVec3(previous)
        val v = coerceVec3(value)
        val delta = v.subtract(p)
        val len = delta.length()
        if (len <= maxDelta || len <= 1.0e-9) v else p.add(delta.scale(maxDelta / len))
    }
    previous is Number || value is Number -> {
        val p = UpdateNodeSupport.coerceFloat(previous)
        val v = UpdateNodeSupport.coerceFloat(value)
        p + (v - p).coerceIn(-maxDelta, maxDelta)
    }
    else -> value
}
