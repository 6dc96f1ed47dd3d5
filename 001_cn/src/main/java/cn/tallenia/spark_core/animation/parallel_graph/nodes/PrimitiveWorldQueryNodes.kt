/*
 * Turns a loosely typed motion context into a probe origin and a probe direction for world
 * queries, and builds the shared miss result. The two coerce functions read named keys from a map
 * view of the input, then fall back to reading the raw value as a vector, and finally to the given
 * fallback.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.CollisionHitData
import net.minecraft.world.phys.Vec3

/** 从 motion 上下文中提取世界探针起点（脚底位置优先）。 */
internal fun coerceMotionProbeOrigin(raw: Any?, fallback: Vec3): Vec3 {
    val map = coerceMap(raw)
    // Only the first non-null key among ground_position, entity_position and position is
    // converted. If that value is not a vector, the later keys are not tried and raw itself is
    // read with the fallback.
    return coerceVec3OrNull(map["ground_position"] ?: map["entity_position"] ?: map["position"]) ?: coerceVec3(raw, fallback)
}

/** 从 motion 上下文中提取世界探针方向（移动方向优先），仅对 motion 字段给出的方向做归一化。 */
internal fun coerceMotionProbeForward(raw: Any?, fallback: Vec3): Vec3 {
    val map = coerceMap(raw)
    val fromMotion = coerceVec3OrNull(map["move_dir_world"] ?: map["forward"] ?: map["look_direction"])
    val forward = fromMotion ?: coerceVec3(raw, fallback)
    // A direction with squared length at or below 1e-12 is left as it is, so a zero vector is
    // never normalized. Results from the raw or fallback path are never normalized.
    return if (fromMotion != null && forward.lengthSqr() > 1.0E-12) forward.normalize() else forward
}

/** 生成项目内统一的空命中数据对象。 */
internal fun collisionMiss(start: Vec3, delta: Vec3, debugLabel: String, reason: String): CollisionHitData {
    // A miss reports the full sweep: start (0,0,0) and delta (0,-2,0) give position (0,-2,0),
    // distance 2 and fraction 1.
    return CollisionHitData(
        position = start.add(delta),
        normal = Vec3.ZERO,
        distance = delta.length(),
        fraction = 1.0,
        blocked = false,
        requestedDelta = delta,
        clampedDelta = delta,
        metadata = linkedMapOf(
            "valid" to false,
            "miss" to true,
            "reason" to reason,
            "debug_label" to debugLabel,
        )
    )
}
