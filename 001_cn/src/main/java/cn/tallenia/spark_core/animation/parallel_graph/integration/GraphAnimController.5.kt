package cn.tallenia.spark_core.animation.parallel_graph.integration

import kotlin.math.sqrt
import net.minecraft.world.phys.Vec3

// Stair descent front-foot lock activation, stair top and path segment projections, body path anchoring,
// and the selection of a stair front-foot world target from candidate points.

fun shouldActivateStairDescentFrontFootLock(
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
    meshOffsetY: Double,
    requiredPressFraction: Double = 0.95,
    pressToleranceY: Double = 0.02,
): Boolean {
    // Missing or non-finite ground points mean the drop can't be measured, so the lock activates
    // rather than waiting.
    val start = bodyStartGround?.takeIf(::isFiniteVec3Payload) ?: return true
    val end = bodyEndGround?.takeIf(::isFiniteVec3Payload) ?: return true
    val requiredPress = (start.y - end.y).takeIf(Double::isFinite) ?: return true
    // Drops of 0.05 or less, and a rise, count as already pressed, so the lock activates at once.
    if (requiredPress <= 0.05) {
        return true
    }
    // Press depth is the downward mesh offset; an upward offset or non-finite value counts as no
    // press.
    val present = (-meshOffsetY).takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
    // Invalid fractions fall back to the default, and valid ones are capped at 1.0 so a full press
    // always suffices.
    val requiredFraction = requiredPressFraction.takeIf { it.isFinite() && it >= 0.0 }?.coerceIn(0.0, 1.0) ?: 0.95
    val tolerance = pressToleranceY.takeIf { it.isFinite() && it >= 0.0 } ?: 0.02
    // Lock activates once the current press plus tolerance reaches the required fraction of the
    // drop. Example: drop 1.0, fraction 0.95, tolerance 0.02 needs a press of at least 0.93.
    return present + tolerance >= requiredPress * requiredFraction
}

fun resolveStairBodyPathVisualPlanarAnchor(
    footProjectionWorld: Vec3?,
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
    edgeDistance: Double?,
    surfaceWorldTarget: Vec3?,
): Vec3? {
    // Generic descending body paths get no planar anchor, and callers then keep the body path as
    // it is.
    if (isGenericStairDescendingBodyPath(bodyStartGround, bodyEndGround)) {
        return null
    }
    return resolveStairFrontFootProjectionOnStairTopWorldTarget(
        footProjectionWorld = footProjectionWorld,
        bodyStartGround = bodyStartGround,
        bodyEndGround = bodyEndGround,
        edgeDistance = edgeDistance,
        surfaceWorldTarget = surfaceWorldTarget,
    )
}

fun resolveStairFrontFootProjectionOnStairTopWorldTarget(
    footProjectionWorld: Vec3?,
    bodyStartGround: Vec3?,
    bodyEndGround: Vec3?,
    edgeDistance: Double?,
    surfaceWorldTarget: Vec3?,
): Vec3? {
    val projection = footProjectionWorld?.takeIf(::isFiniteVec3Payload) ?: return null
    val surface = surfaceWorldTarget?.takeIf(::isFiniteVec3Payload) ?: return null
    val start = bodyStartGround?.takeIf(::isFiniteVec3Payload)
    val end = bodyEndGround?.takeIf(::isFiniteVec3Payload)
    val edge = edgeDistance?.takeIf { it.isFinite() && it >= 0.0 }
    // Without a full body path and edge distance, only the surface height is applied to the
    // projection.
    if (start == null || end == null || edge == null) {
        return resolveStairFrontFootProjectedTopWorldTarget(projection, surface)
    }
    val dx = end.x - start.x
    val dz = end.z - start.z
    val planarLength = sqrt(dx * dx + dz * dz).takeIf(Double::isFinite) ?: return resolveStairFrontFootProjectedTopWorldTarget(projection, surface)
    // A near-zero planar length gives no usable direction, so dividing by it is avoided.
    if (planarLength <= 0.0001) {
        return resolveStairFrontFootProjectedTopWorldTarget(projection, surface)
    }

    val dirX = dx / planarLength
    val dirZ = dz / planarLength
    val relX = projection.x - start.x
    val relZ = projection.z - start.z
    val footForward = relX * dirX + relZ * dirZ
    // Lateral offset from the body path is kept unchanged, so only the along-path position is
    // clamped and the foot keeps its side of the body.
    val lateralX = relX - dirX * footForward
    val lateralZ = relZ - dirZ * footForward
    val stairTopStart = edge.coerceIn(0.0, planarLength)
    // Keeps the foot on the stair top: the forward distance is held between the edge distance and
    // the path end, so a foot behind the edge is moved up to it. Example: edge 0.3 and path length
    // 1.0 turn a forward of 0.1 into 0.3 and a forward of 1.4 into 1.0.
    val stairTopForward = footForward.coerceIn(stairTopStart, planarLength)
    return Vec3(
        start.x + dirX * stairTopForward + lateralX,
        surface.y,
        start.z + dirZ * stairTopForward + lateralZ,
    ).takeIf(::isFiniteVec3Payload)
}

fun resolveStairFootProjectionOnPathSegmentWorldTarget(
    footProjectionWorld: Vec3?,
    segmentStart: Vec3?,
    segmentEnd: Vec3?,
    surfaceWorldTarget: Vec3? = segmentEnd,
): Vec3? {
    val projection = footProjectionWorld?.takeIf(::isFiniteVec3Payload) ?: return null
    val start = segmentStart?.takeIf(::isFiniteVec3Payload) ?: return null
    val end = segmentEnd?.takeIf(::isFiniteVec3Payload) ?: return null
    // Surface height defaults to the segment end when no finite surface target is given.
    val surface = surfaceWorldTarget?.takeIf(::isFiniteVec3Payload) ?: end
    val dx = end.x - start.x
    val dz = end.z - start.z
    val planarLength = sqrt(dx * dx + dz * dz)
    // A degenerate or non-finite segment leaves the foot where it is and only takes the surface
    // height.
    if (!planarLength.isFinite() || planarLength <= 0.0001) {
        return Vec3(projection.x, surface.y, projection.z).takeIf(::isFiniteVec3Payload)
    }

    val dirX = dx / planarLength
    val dirZ = dz / planarLength
    val relX = projection.x - start.x
    val relZ = projection.z - start.z
    val footForward = relX * dirX + relZ * dirZ
    val lateralX = relX - dirX * footForward
    val lateralZ = relZ - dirZ * footForward
    val clampedForward = footForward.coerceIn(0.0, planarLength)
    return Vec3(
        start.x + dirX * clampedForward + lateralX,
        surface.y,
        start.z + dirZ * clampedForward + lateralZ,
    ).takeIf(::isFiniteVec3Payload)
}

fun resolveStairFootProjectionAtPathSegmentEndDepthWorldTarget(
    footProjectionWorld: Vec3?,
    segmentStart: Vec3?,
    segmentEnd: Vec3?,
    surfaceWorldTarget: Vec3? = segmentEnd,
): Vec3? {
    val projection = footProjectionWorld?.takeIf(::isFiniteVec3Payload) ?: return null
    val start = segmentStart?.takeIf(::isFiniteVec3Payload) ?: return null
    val end = segmentEnd?.takeIf(::isFiniteVec3Payload) ?: return null
    val surface = surfaceWorldTarget?.takeIf(::isFiniteVec3Payload) ?: end
    val dx = end.x - start.x
    val dz = end.z - start.z
    val planarLength = sqrt(dx * dx + dz * dz)
    if (!planarLength.isFinite() || planarLength <= 0.0001) {
        return Vec3(projection.x, surface.y, projection.z).takeIf(::isFiniteVec3Payload)
    }

    val dirX = dx / planarLength
    val dirZ = dz / planarLength
    val relX = projection.x - start.x
    val relZ = projection.z - start.z
    val footForward = relX * dirX + relZ * dirZ
    val lateralX = relX - dirX * footForward
    val lateralZ = relZ - dirZ * footForward
    // Unlike the segment projection, the forward part is dropped entirely and the foot is placed
    // at the segment end's depth, keeping only its lateral offset.
    return Vec3(
        end.x + lateralX,
        surface.y,
        end.z + lateralZ,
    ).takeIf(::isFiniteVec3Payload)
}

fun resolveBodyPathVisualPathWithPlanarAnchor(
    bodyPath: List<Map<String, Any?>>,
    planarAnchor: Vec3?,
): List<Map<String, Any?>> {
    val anchor = planarAnchor?.takeIf(::isFiniteVec3Payload) ?: return bodyPath
    if (bodyPath.isEmpty()) {
        return bodyPath
    }
    // Points without a Vec3 under any known key are passed through untouched.
    return bodyPath.map { point ->
        val pointWorld = (point["point_world"] ?: point["pointWorld"] ?: point["point"]) as? Vec3
            ?: return@map point
        // Only the horizontal position is pinned to the anchor; each point keeps its own height.
        val anchoredPoint = Vec3(anchor.x, pointWorld.y, anchor.z)
        point.toMutableMap().also { mutable ->
            mutable["point_world"] = anchoredPoint
            if (mutable.containsKey("pointWorld")) {
                mutable["pointWorld"] = anchoredPoint
            }
            if (mutable.containsKey("point")) {
                mutable["point"] = anchoredPoint
            }
        }
    }
}

fun resolveStairFrontFootProjectionWorldTarget(
    preBodyPathProjectionWorld: Vec3? = null,
    snapshotOriginalBoneWorld: Vec3?,
    snapshotWorldHitPoint: Vec3?,
    effectorSupportGroundAnchor: Vec3?,
    effectorLaunchStartGround: Vec3?,
    effectorSupportGround: Vec3?,
    effectorStartGround: Vec3?,
): Vec3? {
    return resolveStairFrontFootProjectionWorldCandidate(
        preBodyPathProjectionWorld = preBodyPathProjectionWorld,
        snapshotOriginalBoneWorld = snapshotOriginalBoneWorld,
        snapshotWorldHitPoint = snapshotWorldHitPoint,
        effectorSupportGroundAnchor = effectorSupportGroundAnchor,
        effectorLaunchStartGround = effectorLaunchStartGround,
        effectorSupportGround = effectorSupportGround,
        effectorStartGround = effectorStartGround,
    )?.worldTarget
}

fun resolveStairFrontFootProjectionWorldCandidate(
    preBodyPathProjectionWorld: Vec3? = null,
    snapshotOriginalBoneWorld: Vec3?,
    snapshotWorldHitPoint: Vec3?,
    effectorSupportGroundAnchor: Vec3?,
    effectorLaunchStartGround: Vec3?,
    effectorSupportGround: Vec3?,
    effectorStartGround: Vec3?,
): StairFrontFootProjectionWorldTarget? {
    // Order sets priority: the first finite candidate wins, and its key is reported as the source.
    val candidates = listOf(
        "pre_body_path_projection" to preBodyPathProjectionWorld,
        "snapshot_original_bone_world" to snapshotOriginalBoneWorld,
        "snapshot_world_hit_point" to snapshotWorldHitPoint,
        "effector_support_ground_anchor" to effectorSupportGroundAnchor,
        "effector_launch_start_ground" to effectorLaunchStartGround,
        "effector_support_ground" to effectorSupportGround,
        "effector_start_ground" to effectorStartGround,
    )
    return candidates.firstNotNullOfOrNull { (source, candidate) ->
        candidate?.takeIf(::isFiniteVec3Payload)?.let {
            StairFrontFootProjectionWorldTarget(worldTarget = it, source = source)
        }
    }
}
