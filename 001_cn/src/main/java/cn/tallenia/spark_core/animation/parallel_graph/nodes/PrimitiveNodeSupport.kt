/*
 * Converts loosely typed node inputs (maps, lists, vectors and already-typed data objects) into
 * the animation graph's data classes, and turns a few of them back into ordered maps. Each coerce
 * function passes its own type through or copies it, reads map input through alias keys where the
 * first non-null alias wins, and returns null or a default for anything it does not recognise.
 * Scalar and Vec3 parsing goes through UpdateNodeSupport. Alongside sit vector and transform math
 * helpers, a critically damped smoother, and key-order-independent string signatures with a hash
 * of them.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.CandidateData
import cn.tallenia.spark_core.animation.parallel_graph.data.CapsuleSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.data.CollisionHitData
import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceMatchResultData
import cn.tallenia.spark_core.animation.parallel_graph.data.FootLockData
import cn.tallenia.spark_core.animation.parallel_graph.data.IkTargetData
import cn.tallenia.spark_core.animation.parallel_graph.data.PathData
import cn.tallenia.spark_core.animation.parallel_graph.data.PathPointData
import cn.tallenia.spark_core.animation.parallel_graph.data.SurfaceHitData
import cn.tallenia.spark_core.animation.parallel_graph.data.TransformData
import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import cn.tallenia.spark_core.util.math.RotationMath
import cn.tallenia.spark_core.util.math.VectorMath
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.abs

/**
 * Keys are stringified, so if two keys have the same text the later entry wins; any non-map input,
 * null included, yields an empty map.
 */
internal fun coerceMap(raw: Any?): Map<String, Any?> = when (raw) {
    is Map<*, *> -> raw.entries.associate { it.key.toString() to it.value }
    else -> emptyMap()
}

internal fun coerceVec3(raw: Any?, default: Vec3 = Vec3.ZERO): Vec3 =
    UpdateNodeSupport.coerceVec3(raw, default)

internal fun coerceVec3OrNull(raw: Any?): Vec3? =
    UpdateNodeSupport.coerceVec3OrNull(raw)

/**
 * Always returns a new Quaternionf, so callers may mutate the result without touching the input or
 * the default.
 */
internal fun coerceQuaternion(raw: Any?, default: Quaternionf = Quaternionf()): Quaternionf = when (raw) {
    is Quaternionf -> Quaternionf(raw)
    is Vec3 -> RotationMath.eulerToQuaternion(raw)
    is List<*> -> when {
        // Four or more list items are read as x, y, z, w in that order; a non-numeric item falls
        // back to the matching component of the default.
        raw.size >= 4 -> Quaternionf(
            (raw[0] as? Number)?.toFloat() ?: default.x,
            (raw[1] as? Number)?.toFloat() ?: default.y,
            (raw[2] as? Number)?.toFloat() ?: default.z,
            (raw[3] as? Number)?.toFloat() ?: default.w
        )
        // Exactly three items are treated as Euler angles, with non-numeric items read as 0.
        raw.size >= 3 -> RotationMath.eulerToQuaternion(
            Vec3(
                (raw[0] as? Number)?.toDouble() ?: 0.0,
                (raw[1] as? Number)?.toDouble() ?: 0.0,
                (raw[2] as? Number)?.toDouble() ?: 0.0
            )
        )
        else -> Quaternionf(default)
    }
    is Map<*, *> -> when {
        // The presence of "w" alone selects component form; otherwise the map is read as a Vec3
        // and converted as Euler angles.
        raw.containsKey("w") -> Quaternionf(
            (raw["x"] as? Number)?.toFloat() ?: default.x,
            (raw["y"] as? Number)?.toFloat() ?: default.y,
            (raw["z"] as? Number)?.toFloat() ?: default.z,
            (raw["w"] as? Number)?.toFloat() ?: default.w
        )
        else -> RotationMath.eulerToQuaternion(coerceVec3(raw, Vec3.ZERO))
    }
    else -> Quaternionf(default)
}

/**
 * Keys are inserted in x, y, z, w order, and the linked map keeps that order.
 */
internal fun quaternionToMap(q: Quaternionf): Map<String, Float> = linkedMapOf(
    "x" to q.x,
    "y" to q.y,
    "z" to q.z,
    "w" to q.w
)

/**
 * A TransformData input gets a fresh rotation quaternion, because Quaternionf is mutable and would
 * otherwise be shared with the caller.
 */
internal fun coerceTransform(raw: Any?, default: TransformData = TransformData()): TransformData = when (raw) {
    is TransformData -> raw.copy(rotation = Quaternionf(raw.rotation))
    is KeyAnimData -> TransformData(
        position = raw.position,
        rotation = RotationMath.eulerToQuaternion(raw.rotation),
        scale = raw.scale,
        space = "local"
    )
    is Map<*, *> -> {
        val map = coerceMap(raw)
        // The aliases are tried in order, so "position" beats "pos", which beats "translation".
        val position = coerceVec3(map["position"] ?: map["pos"] ?: map["translation"], default.position)
        val rotation = coerceQuaternion(map["rotation"] ?: map["rot"], default.rotation)
        val scale = coerceVec3(map["scale"], default.scale)
        val space = UpdateNodeSupport.coerceString(map["space"], default.space)
        TransformData(position, rotation, scale, space)
    }
    else -> default
}

internal fun transformToMap(transform: TransformData): Map<String, Any?> = linkedMapOf(
    "position" to transform.position,
    "rotation" to quaternionToMap(transform.rotation),
    "scale" to transform.scale,
    "space" to transform.space
)

/**
 * Returns null for unrecognised input, so list callers can drop such entries with mapNotNull.
 */
internal fun coercePathPointData(raw: Any?): PathPointData? = when (raw) {
    is PathPointData -> raw
    is FootPathPoint -> PathPointData.from(raw)
    is Vec3 -> PathPointData(pointWorld = raw)
    is Map<*, *> -> {
        val map = coerceMap(raw)
        PathPointData(
            t = UpdateNodeSupport.coerceFloat(map["t"] ?: map["progress"], 0f),
            pointWorld = coerceVec3(map["pointWorld"] ?: map["point_world"] ?: map["point"]),
            normalWorld = coerceVec3OrNull(map["normalWorld"] ?: map["normal_world"] ?: map["normal"]),
            tangentWorld = coerceVec3OrNull(map["tangentWorld"] ?: map["tangent_world"] ?: map["tangent"]),
            timeSeconds = (map["timeSeconds"] as? Number)?.toFloat() ?: (map["time_seconds"] as? Number)?.toFloat(),
            metadata = coerceMap(map["metadata"]).filterValues { it != null } as Map<String, Any>
        )
    }
    else -> null
}

internal fun coercePathData(raw: Any?): PathData = when (raw) {
    is PathData -> raw
    is List<*> -> {
        // A point whose t is exactly 0 gets its index spread evenly over the raw list: three
        // points with t 0 become 0, 0.5 and 1. The index counts entries later dropped as null, and
        // a one-item list keeps its t.
        val points = raw.mapIndexedNotNull { index, value ->
            coercePathPointData(value)?.let { point ->
                if (point.t == 0f && raw.size > 1) point.copy(t = index.toFloat() / (raw.size - 1)) else point
            }
        }
        PathData(points = points)
    }
    is Map<*, *> -> {
        val map = coerceMap(raw)
        // A map-form path takes no fill-in for t; points keep whatever t they carry.
        val rawPoints = map["points"] ?: map["path"]
        val points = when (rawPoints) {
            is List<*> -> rawPoints.mapNotNull(::coercePathPointData)
            else -> emptyList()
        }
        PathData(
            points = points,
            space = UpdateNodeSupport.coerceString(map["space"], "world"),
            closed = UpdateNodeSupport.coerceBoolean(map["closed"]),
            metadata = coerceMap(map["metadata"]).filterValues { it != null } as Map<String, Any>
        )
    }
    else -> PathData()
}

internal fun coerceSurfaceHit(raw: Any?): SurfaceHitData? = when (raw) {
    null -> null
    is SurfaceHitData -> raw
    is Map<*, *> -> {
        val map = coerceMap(raw)
        val position = coerceVec3(map["position"] ?: map["point"] ?: map["point_world"])
        // The normal is normalised; a missing or near-zero normal becomes straight up.
        val normal = normalizeOrUp(coerceVec3(map["normal"] ?: map["normal_world"], Vec3(0.0, 1.0, 0.0)))
        SurfaceHitData(
            position = position,
            normal = normal,
            distance = UpdateNodeSupport.coerceDouble(map["distance"], 0.0),
            walkable = UpdateNodeSupport.coerceBoolean(map["walkable"], true),
            supportY = UpdateNodeSupport.coerceDouble(map["supportY"] ?: map["support_y"], position.y),
            material = map["material"]?.toString(),
            metadata = coerceMap(map["metadata"]).filterValues { it != null } as Map<String, Any>
        )
    }
    else -> null
}

internal fun coerceCollisionHit(raw: Any?): CollisionHitData? = when (raw) {
    null -> null
    is CollisionHitData -> raw
    is Map<*, *> -> {
        val map = coerceMap(raw)
        CollisionHitData(
            position = coerceVec3(map["position"] ?: map["point"] ?: map["point_world"]),
            normal = coerceVec3(map["normal"] ?: map["normal_world"], Vec3.ZERO),
            distance = UpdateNodeSupport.coerceDouble(map["distance"], 0.0),
            fraction = UpdateNodeSupport.coerceDouble(map["fraction"], 1.0),
            blocked = UpdateNodeSupport.coerceBoolean(map["blocked"]),
            requestedDelta = coerceVec3(map["requestedDelta"] ?: map["requested_delta"], Vec3.ZERO),
            clampedDelta = coerceVec3(map["clampedDelta"] ?: map["clamped_delta"], Vec3.ZERO),
            metadata = coerceMap(map["metadata"]).filterValues { it != null } as Map<String, Any>
        )
    }
    else -> null
}

internal fun coerceCapsule(raw: Any?): CapsuleSnapshot? = when (raw) {
    null -> null
    is CapsuleSnapshot -> raw
    is Map<*, *> -> {
        val map = coerceMap(raw)
        val center = coerceVec3(map["center"], Vec3.ZERO)
        // minY and maxY default to the center height, so a map without them gives zero default
        // height and halfHeight.
        val minY = UpdateNodeSupport.coerceDouble(map["minY"] ?: map["min_y"], center.y)
        val maxY = UpdateNodeSupport.coerceDouble(map["maxY"] ?: map["max_y"], center.y)
        CapsuleSnapshot(
            center = center,
            minY = minY,
            maxY = maxY,
            radius = UpdateNodeSupport.coerceDouble(map["radius"], 0.0),
            halfHeight = UpdateNodeSupport.coerceDouble(map["halfHeight"] ?: map["half_height"], (maxY - minY) * 0.5),
            halfExtents = coerceVec3(map["halfExtents"] ?: map["half_extents"], Vec3.ZERO),
            stepHeight = UpdateNodeSupport.coerceDouble(map["stepHeight"] ?: map["step_height"], 0.0),
            height = UpdateNodeSupport.coerceDouble(map["height"], maxY - minY)
        )
    }
    else -> null
}

internal fun coerceCandidate(raw: Any?): CandidateData? = when (raw) {
    null -> null
    is CandidateData -> raw
    is Map<*, *> -> {
        val map = coerceMap(raw)
        val surface = coerceSurfaceHit(map["surface"])
        CandidateData(
            target = coerceVec3(map["target"] ?: map["position"] ?: map["point"], surface?.position ?: Vec3.ZERO),
            surface = surface,
            score = UpdateNodeSupport.coerceFloat(map["score"], 0f),
            reason = UpdateNodeSupport.coerceString(map["reason"]),
            walkable = UpdateNodeSupport.coerceBoolean(map["walkable"], surface?.walkable ?: true),
            clearance = UpdateNodeSupport.coerceBoolean(map["clearance"], true),
            heightDelta = UpdateNodeSupport.coerceDouble(map["heightDelta"] ?: map["height_delta"], 0.0),
            signature = UpdateNodeSupport.coerceString(map["signature"]),
            metadata = coerceMap(map["metadata"])
        )
    }
    else -> null
}

internal fun coerceFootLock(raw: Any?): FootLockData? = when (raw) {
    null -> null
    is FootLockData -> raw
    is Map<*, *> -> {
        val map = coerceMap(raw)
        FootLockData(
            side = UpdateNodeSupport.coerceString(map["side"]),
            target = coerceTransform(map["target"], TransformData()),
            alpha = UpdateNodeSupport.coerceFloat(map["alpha"], 0f),
            source = UpdateNodeSupport.coerceString(map["source"]),
            priority = UpdateNodeSupport.coerceInt(map["priority"], 0),
            releasePolicy = UpdateNodeSupport.coerceString(map["releasePolicy"] ?: map["release_policy"], "manual"),
            version = (map["version"] as? Number)?.toLong() ?: 0L
        )
    }
    else -> null
}

internal fun coerceIkTarget(raw: Any?): IkTargetData? = when (raw) {
    null -> null
    is IkTargetData -> raw
    is Map<*, *> -> {
        val map = coerceMap(raw)
        IkTargetData(
            side = UpdateNodeSupport.coerceString(map["side"]),
            target = coerceTransform(map["target"], TransformData()),
            alpha = UpdateNodeSupport.coerceFloat(map["alpha"], 1f),
            source = UpdateNodeSupport.coerceString(map["source"]),
            priority = UpdateNodeSupport.coerceInt(map["priority"], 0)
        )
    }
    else -> null
}

/**
 * The threshold is on squared length, so any vector shorter than 1e-6 is treated as degenerate.
 */
internal fun normalizeOrUp(v: Vec3): Vec3 =
    if (v.lengthSqr() <= 1.0e-12) Vec3(0.0, 1.0, 0.0) else v.normalize()

/**
 * Returns the component of vector along onto, for example vector (2,3,0) onto (0,2,0): dot 6 over
 * squared length 4 scales onto by 1.5, giving (0,3,0). A near-zero onto yields zero.
 */
internal fun vecProject(vector: Vec3, onto: Vec3): Vec3 {
    val denom = onto.lengthSqr()
    if (denom <= 1.0e-12) return Vec3.ZERO
    return onto.scale(vector.dot(onto) / denom)
}

/**
 * The normal is normalised first, so its length does not matter, and a zero normal is treated as
 * up.
 */
internal fun vecProjectOnPlane(vector: Vec3, normal: Vec3): Vec3 {
    val n = normalizeOrUp(normal)
    return vector.subtract(n.scale(vector.dot(n)))
}

/**
 * Applies scale, then rotation, then translation; inverseTransformPoint undoes these in reverse
 * order.
 */
internal fun transformPoint(transform: TransformData, point: Vec3): Vec3 {
    val scaled = Vec3(point.x * transform.scale.x, point.y * transform.scale.y, point.z * transform.scale.z)
    val rotated = VectorMath.rotateVector(transform.rotation, scaled)
    return transform.position.add(rotated)
}

internal fun inverseTransformPoint(transform: TransformData, point: Vec3): Vec3 {
    val translated = point.subtract(transform.position)
    // The rotation is copied before invert because Quaternionf.invert works in place.
    val inv = Quaternionf(transform.rotation).invert()
    val rotated = VectorMath.rotateVector(inv, translated)
    // Near-zero scale components are left undivided
    return Vec3(
        if (abs(transform.scale.x) > 1.0e-9) rotated.x / transform.scale.x else rotated.x,
        if (abs(transform.scale.y) > 1.0e-9) rotated.y / transform.scale.y else rotated.y,
        if (abs(transform.scale.z) > 1.0e-9) rotated.z / transform.scale.z else rotated.z
    )
}

/**
 * Builds an orthonormal frame on a surface. The tangent is forward flattened onto the surface, and
 * binormal is normal cross tangent. For example, normal up with forward (0,0,1) gives tangent
 * (0,0,1) and binormal (1,0,0).
 */
internal fun buildSurfaceFrame(normal: Vec3, forward: Vec3): Map<String, Vec3> {
    val n = normalizeOrUp(normal)
    var tangent = vecProjectOnPlane(forward, n)
    tangent = if (tangent.lengthSqr() > 1.0e-12) tangent.normalize() else {
        // When forward is parallel to the normal, a fallback axis that is not nearly parallel to n
        // is crossed with it to get a perpendicular tangent.
        val fallback = if (abs(n.y) < 0.95) Vec3(0.0, 1.0, 0.0) else Vec3(1.0, 0.0, 0.0)
        fallback.cross(n).normalize()
    }
    var binormal = n.cross(tangent)
    binormal = if (binormal.lengthSqr() > 1.0e-12) binormal.normalize() else Vec3(0.0, 0.0, 1.0)
    return linkedMapOf("tangent" to tangent, "normal" to n, "binormal" to binormal)
}

internal fun quatFromAxes(tangent: Vec3, normal: Vec3, binormal: Vec3): Quaternionf {
    val y = Vector3f(normal.x.toFloat(), normal.y.toFloat(), normal.z.toFloat())
    val z = Vector3f(binormal.x.toFloat(), binormal.y.toFloat(), binormal.z.toFloat())
    // If either axis has zero length, the identity rotation is returned.
    return if (y.lengthSquared() <= 1.0e-12f || z.lengthSquared() <= 1.0e-12f) {
        Quaternionf()
    } else {
        // lookAlong normalises in place, so y and z are used only after normalize. lookAlong turns
        // its direction onto -Z, so the negated binormal and the conjugate give the frame's
        // orientation: +Z onto binormal, +Y onto normal.
        Quaternionf().lookAlong(z.normalize().negate(), y.normalize()).conjugate()
    }
}

/**
 * Replaces NaN or infinite values with the default; note that the default comes first in the
 * argument list.
 */
internal fun finiteOr(default: Float, value: Float): Float =
    if (value.isFinite()) value else default

internal fun finiteOr(default: Double, value: Double): Double =
    if (value.isFinite()) value else default

internal fun finiteVec3Or(default: Vec3, value: Vec3): Vec3 =
    if (value.x.isFinite() && value.y.isFinite() && value.z.isFinite()) value else default

// Critically damped smoothing step; returns the new value and the new velocity
internal fun smoothDamp(
    current: Float,
    target: Float,
    currentVelocity: Float,
    smoothTime: Float,
    deltaTime: Float
): Pair<Float, Float> {
    // A near-zero smooth time or a non-positive step snaps straight to the target and stops.
    if (smoothTime <= 1.0e-5f || deltaTime <= 0f) {
        return target to 0f
    }
    val omega = 2f / smoothTime
    val x = omega * deltaTime
    // The cubic denominator approximates e^x, so exp is close to e^-x. With smoothTime 0.5 and
    // deltaTime 0.1, omega is 4, x is 0.4 and exp is about 0.670.
    val exp = 1f / (1f + x + 0.48f * x * x + 0.235f * x * x * x)
    val change = current - target
    val temp = (currentVelocity + omega * change) * deltaTime
    val newVelocity = (currentVelocity - omega * temp) * exp
    // Continuing that example from value 1, target 0 and velocity 0: temp is 0.4, the new value is
    // about 0.938 and the new velocity about -1.07.
    val newValue = target + (change + temp) * exp
    return newValue to newVelocity
}

/**
 * Uses snake_case keys in a fixed insertion order.
 */
internal fun distanceMatchResultToMap(result: DistanceMatchResultData): Map<String, Any?> = linkedMapOf(
    "matched_time" to result.matchedTime,
    "matched_play_rate" to result.matchedPlayRate,
    "remaining_distance" to result.remainingDistance,
    "valid" to result.valid,
    "reason" to result.reason
)

/**
 * Produces a text form that does not depend on map insertion order, because entries are sorted by
 * key text. Vectors are rounded to four decimals, so differences below that do not change the
 * signature. A path is reduced to its point positions only.
 */
internal fun stableSignature(value: Any?): String = when (value) {
    null -> "null"
    is Vec3 -> "%.4f,%.4f,%.4f".format(value.x, value.y, value.z)
    is PathData -> value.points.joinToString("|") { stableSignature(it.pointWorld) }
    is CandidateData -> listOf(value.signature, stableSignature(value.target), "%.4f".format(value.score)).joinToString("|")
    is Map<*, *> -> value.entries.sortedBy { it.key.toString() }.joinToString("|") { "${it.key}=${stableSignature(it.value)}" }
    is List<*> -> value.joinToString("[", "]") { stableSignature(it) }
    else -> value.toString()
}

/**
 * String.hashCode is defined by the JDK, so equal signatures hash the same in every run; toUInt
 * turns negative hashes into unsigned values, so -1 becomes "ffffffff".
 */
internal fun stableHashString(value: Any?): String =
    stableSignature(value).hashCode().toUInt().toString(16)
