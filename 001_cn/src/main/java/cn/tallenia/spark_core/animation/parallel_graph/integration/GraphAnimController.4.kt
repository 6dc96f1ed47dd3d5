package cn.tallenia.spark_core.animation.parallel_graph.integration

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.math.sqrt
import net.minecraft.world.phys.Vec3

private const val STAIR_TAKEOVER_PATH_SIGNATURE_SCALE = 1000.0
private const val STAIR_DESCENT_HEIGHT_EPSILON = 0.05
private const val STAIR_FRONT_FOOT_LOCK_SAME_LEVEL_TOLERANCE = 0.001
private const val STAIR_FRONT_FOOT_LOCK_DESCENT_EPSILON = 0.05
private const val STAIR_FRONT_FOOT_LOCK_BACKTRACK_TOLERANCE = 0.02
private const val STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_PATH_2_DEPTH = "descent_path_2_depth"
private const val STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_PATH_2 = "descent_path_2"
private const val STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_PATH_PROJECTION = "descent_path_projection"
private const val STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_END_PROJECTION = "descent_end_projection"
private const val STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_END_GROUND = "descent_end_ground"

fun computeStairTakeoverPathSignature(points: List<Vec3>): Long {
    // Long.MIN_VALUE marks an empty or non-finite path, so such paths all share one signature.
    if (points.isEmpty()) return Long.MIN_VALUE
    val hash = Ref.LongRef()
    hash.element = 1125899906842597L
    // Mixing the point count first keeps a path and its prefix from sharing a prefix hash state.
    computeStairTakeoverPathSignatureMix(hash, points.size.toLong())
    for (point in points) {
        if (!point.x.isFinite() || !point.y.isFinite() || !point.z.isFinite()) return Long.MIN_VALUE
        computeStairTakeoverPathSignatureMix(hash, quantizeStairTakeoverPathSignatureCoord(point.x))
        computeStairTakeoverPathSignatureMix(hash, quantizeStairTakeoverPathSignatureCoord(point.y))
        computeStairTakeoverPathSignatureMix(hash, quantizeStairTakeoverPathSignatureCoord(point.z))
    }
    return hash.element
}

fun computeStairTakeoverTargetSignature(points: List<Vec3>): Long {
    if (points.isEmpty()) return Long.MIN_VALUE
    // The first point is dropped so paths that differ only in their start point share a target
    // signature; a single point is kept as is.
    val targetPoints = if (points.size > 1) points.drop(1) else points
    return computeStairTakeoverPathSignature(targetPoints)
}

private fun quantizeStairTakeoverPathSignatureCoord(value: Double): Long {
    // Coordinates round to 1/1000 of a unit, e.g. 1.23449 -> 1234 and 1.2345 -> 1235, so
    // sub-millimetre jitter does not change the signature.
    return (value * STAIR_TAKEOVER_PATH_SIGNATURE_SCALE).roundToLong()
}

fun resolveStairMeshRecoveryHalfCollisionBoxPlanarLength(
    boxXSize: Double,
    boxZSize: Double,
    directionX: Double,
    directionZ: Double,
): Double? {
    if (
        !boxXSize.isFinite()
        || !boxZSize.isFinite()
        || boxXSize <= 0.0
        || boxZSize <= 0.0
    ) {
        return null
    }
    val length = sqrt(directionX * directionX + directionZ * directionZ)
    // Directions shorter than 1e-6 return null rather than dividing by near zero.
    if (!length.isFinite() || length <= 1.0e-6) return null
    val nx = directionX / length
    val nz = directionZ / length
    // Half the box extent along the unit direction; e.g. a 0.6 x 1.0 box along direction (3,4)
    // gives (0.6*0.6 + 0.8*1.0) * 0.5 = 0.58.
    return (abs(nx) * boxXSize + abs(nz) * boxZSize) * 0.5
}

fun resolveStairMeshRecoveryForwardPushDelta(
    startGround: Vec3?,
    endGround: Vec3?,
    boxXSize: Double,
    boxZSize: Double,
): Vec3? {
    val start = startGround?.takeIf { isFiniteVec3Payload(it) } ?: return null
    val end = endGround?.takeIf { isFiniteVec3Payload(it) } ?: return null
    val dx = end.x - start.x
    val dz = end.z - start.z
    val length = sqrt(dx * dx + dz * dz)
    if (!length.isFinite() || length <= 1.0e-6) return null
    val planarLength = resolveStairMeshRecoveryHalfCollisionBoxPlanarLength(
        boxXSize = boxXSize,
        boxZSize = boxZSize,
        directionX = dx,
        directionZ = dz,
    ) ?: return null
    // The push is purely horizontal: the start-to-end planar direction scaled to the half-box
    // length, with y always 0.
    return Vec3(
        dx / length * planarLength,
        0.0,
        dz / length * planarLength,
    ).takeIf { isFiniteVec3Payload(it) }
}

fun resolveStairFrontFootRecoveryLockActive(
    takeoverActive: Boolean,
    takeoverAscentActive: Boolean = takeoverActive,
    recoveryPausedForInput: Boolean,
    meshRecoveryVisible: Boolean,
): Boolean =
    if (meshRecoveryVisible) true
    else if (takeoverActive) recoveryPausedForInput || !takeoverAscentActive
    else false

fun shouldAllowStairFrontFootRecoveryLockAfterDescentReady(
    descentFrontLockReady: Boolean,
    meshRecoveryVisible: Boolean,
    lockReadyLatched: Boolean,
): Boolean =
    descentFrontLockReady || meshRecoveryVisible

fun shouldRefreshStairFrontFootRecoveryLockTarget(
    frontLockActive: Boolean,
    recoveryPausedForInput: Boolean,
    cachedWorldTarget: Vec3?,
): Boolean =
    cachedWorldTarget == null || (!frontLockActive && !recoveryPausedForInput)

fun shouldUpgradeStairFrontFootRecoveryLockTargetToDescentPath(
    cachedSource: String?,
    candidateSource: String?,
): Boolean {
    val cachedRank = stairFrontFootRecoveryLockTargetSourceRank(cachedSource)
    val candidateRank = stairFrontFootRecoveryLockTargetSourceRank(candidateSource)
    return candidateRank > cachedRank
}

// A candidate source replaces the cached one only when its rank is higher; unknown sources rank 0.
private fun stairFrontFootRecoveryLockTargetSourceRank(source: String?): Int =
    when (source) {
        STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_PATH_2_DEPTH -> 5
        STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_PATH_PROJECTION -> 4
        STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_PATH_2 -> 3
        STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_END_PROJECTION -> 2
        STAIR_FRONT_FOOT_LOCK_METHOD_DESCENT_END_GROUND -> 1
        else -> 0
    }

fun shouldAcceptStairFrontFootRecoveryLockTargetRefresh(
    cachedWorldTarget: Vec3?,
    candidateWorldTarget: Vec3?,
    bodyStart: Vec3?,
    bodyEnd: Vec3?,
    backtrackTolerance: Double = STAIR_FRONT_FOOT_LOCK_BACKTRACK_TOLERANCE,
): Boolean {
    // A missing or non-finite candidate is always rejected, while missing cached or body data
    // accepts it, so the first usable candidate always fills an empty cache.
    val candidate = candidateWorldTarget?.takeIf { isFiniteVec3Payload(it) } ?: return false
    val cached = cachedWorldTarget?.takeIf { isFiniteVec3Payload(it) } ?: return true
    val start = bodyStart?.takeIf { isFiniteVec3Payload(it) } ?: return true
    val end = bodyEnd?.takeIf { isFiniteVec3Payload(it) } ?: return true
    val dx = end.x - start.x
    val dz = end.z - start.z
    val length = sqrt(dx * dx + dz * dz)
    if (!length.isFinite() || length <= 1.0e-4) return true
    // Signed planar movement of the candidate along the body direction; e.g. body (0,0)->(2,0),
    // cached x=1.0, candidate x=0.99 gives -0.01, accepted under the 0.02 tolerance, while x=0.97
    // gives -0.03 and is rejected.
    val forwardDelta = ((candidate.x - cached.x) * dx + (candidate.z - cached.z) * dz) / length
    // A negative tolerance is clamped to zero, so any backtrack at all is then rejected.
    return forwardDelta >= -backtrackTolerance.coerceAtLeast(0.0)
}

fun resolveStairFrontFootProjectedTopWorldTarget(
    footProjectionWorld: Vec3?,
    surfaceWorldTarget: Vec3?,
): Vec3? {
    val projection = footProjectionWorld?.takeIf { isFiniteVec3Payload(it) } ?: return null
    val surface = surfaceWorldTarget?.takeIf { isFiniteVec3Payload(it) } ?: return null
    return Vec3(projection.x, surface.y, projection.z).takeIf { isFiniteVec3Payload(it) }
}

fun isGenericStairDescendingBodyPath(
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
    descentHeightEpsilon: Double = STAIR_DESCENT_HEIGHT_EPSILON,
): Boolean {
    val start = bodyStartGround?.takeIf { isFiniteVec3Payload(it) } ?: return false
    val end = bodyEndGround?.takeIf { isFiniteVec3Payload(it) } ?: return false
    val epsilon = descentHeightEpsilon
        .takeIf { it.isFinite() && it >= 0.0 }
        ?: STAIR_DESCENT_HEIGHT_EPSILON
    // A path counts as descending only when it drops more than epsilon; an invalid epsilon falls
    // back to the default 0.05.
    return end.y < start.y - epsilon
}

fun shouldRejectLatchedStairBodyPathByDistance(
    entityPos: Vec3?,
    pathStart: Vec3?,
    pathEnd: Vec3?,
    maxPlanarDistance: Double,
): Boolean {
    val entity = entityPos?.takeIf { isFiniteVec3Payload(it) } ?: return false
    // A missing endpoint is tolerated so distance can be measured to whichever end is known; with
    // neither, the path is not rejected.
    val start = pathStart?.takeIf { isFiniteVec3Payload(it) }
    val end = pathEnd?.takeIf { isFiniteVec3Payload(it) }
    val maxDistance = maxPlanarDistance
        .takeIf { it.isFinite() && it >= 0.0 }
        ?: return false
    val distance = when {
        start != null && end != null -> planarDistanceToSegment(entity, start, end)
        start != null -> planarDistance(entity, start)
        end != null -> planarDistance(entity, end)
        else -> return false
    }
    // Only a finite distance strictly beyond the limit rejects, so a distance equal to the limit
    // is kept.
    return distance.isFinite() && distance > maxDistance
}

private fun planarDistanceToSegment(
    point: Vec3,
    segmentStart: Vec3,
    segmentEnd: Vec3,
): Double {
    val dx = segmentEnd.x - segmentStart.x
    val dz = segmentEnd.z - segmentStart.z
    val lengthSq = dx * dx + dz * dz
    // A degenerate segment shorter than 1e-4 collapses to its start point.
    if (!lengthSq.isFinite() || lengthSq <= 1.0e-8) {
        return planarDistance(point, segmentStart)
    }
    // Projection parameter clamped to the segment, so points beyond either end measure to the
    // nearer endpoint.
    val t = (((point.x - segmentStart.x) * dx + (point.z - segmentStart.z) * dz) / lengthSq)
        .coerceIn(0.0, 1.0)
    return planarDistance(
        point,
        Vec3(segmentStart.x + dx * t, point.y, segmentStart.z + dz * t),
    )
}

private fun planarDistance(
    a: Vec3,
    b: Vec3,
): Double {
    val dx = a.x - b.x
    val dz = a.z - b.z
    return sqrt(dx * dx + dz * dz)
}

fun resolveStairFrontFootDescentEndGroundLockTarget(
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
): Vec3? =
    bodyEndGround
        ?.takeIf { isFiniteVec3Payload(it) }
        ?.takeIf { isGenericStairDescendingBodyPath(bodyStartGround, it) }

fun resolveStairFrontFootDescentPathLockTarget(
    path: List<Map<String, Any?>>,
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
    sameLevelToleranceY: Double = STAIR_FRONT_FOOT_LOCK_SAME_LEVEL_TOLERANCE,
    descentDropEpsilon: Double = STAIR_FRONT_FOOT_LOCK_DESCENT_EPSILON,
): Vec3? {
    if (!isGenericStairDescendingBodyPath(bodyStartGround, bodyEndGround)) return null
    // Entries that cannot be read as points are dropped before indexing, so indices refer to
    // readable points only.
    val points = path.mapNotNull { readStairPathPointWorld(it) }
    if (points.size < 3) return null
    val upperStart = points[0].takeIf { isFiniteVec3Payload(it) } ?: return null
    val upperEdge = points[1].takeIf { isFiniteVec3Payload(it) } ?: return null
    val lowerTarget = points[2].takeIf { isFiniteVec3Payload(it) } ?: return null
    // Points 0 and 1 must lie on one level (the upper tread) and point 2 must sit at least the
    // drop epsilon below point 1.
    if (
        kotlin.math.abs(upperStart.y - upperEdge.y) >
        sameLevelToleranceY.coerceAtLeast(0.0)
    ) {
        return null
    }
    if (lowerTarget.y >= upperEdge.y - descentDropEpsilon) return null
    return lowerTarget
}

fun resolveStairFrontFootProjectionOnDescentPathWorldTarget(
    footProjectionWorld: Vec3?,
    path: List<Map<String, Any?>>,
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
    sameLevelToleranceY: Double,
    descentDropEpsilon: Double,
): Vec3? {
    if (!isGenericStairDescendingBodyPath(bodyStartGround, bodyEndGround)) return null
    val points = path.mapNotNull { readStairPathPointWorld(it) }
    if (points.size < 3) return null
    val upperStart = points[0].takeIf { isFiniteVec3Payload(it) } ?: return null
    val upperEdge = points[1].takeIf { isFiniteVec3Payload(it) } ?: return null
    val lowerTarget = points[2].takeIf { isFiniteVec3Payload(it) } ?: return null
    if (
        kotlin.math.abs(upperStart.y - upperEdge.y) >
        sameLevelToleranceY.coerceAtLeast(0.0)
    ) {
        return null
    }
    if (lowerTarget.y >= upperEdge.y - descentDropEpsilon) return null
    // The lower target is passed both as the segment end and as the depth reference.
    return resolveStairFootProjectionAtPathSegmentEndDepthWorldTarget(
        footProjectionWorld,
        upperEdge,
        lowerTarget,
        lowerTarget,
    )
}
