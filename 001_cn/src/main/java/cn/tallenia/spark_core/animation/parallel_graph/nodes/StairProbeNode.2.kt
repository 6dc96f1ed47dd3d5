package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.SurfaceHitData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphWorldQueryService
import cn.tallenia.spark_core.animation.parallel_graph.execution.GroundProbeRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.StairProbeDetectedStep
import cn.tallenia.spark_core.animation.parallel_graph.execution.StairProbeResult

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import kotlin.math.ceil

private const val DESCENT_PROBE_DISTANCE_EPSILON = 1.0E-4
private const val DESCENT_PROBE_SAMPLE_STEP = 0.12
private const val DESCENT_PROBE_MAX_SAMPLES = 12
private const val DESCENT_FOOTPRINT_EDGE_SAMPLES = 18
private const val DESCENT_PROBE_UP_DISTANCE = 0.35
private const val DESCENT_PROBE_DOWN_MARGIN = 0.25
private const val DESCENT_PROBE_WALKABLE_NORMAL_Y = 0.7

internal fun resolveDescentForwardProbe(
    forwardProbe: Double,
    descentProbeMax: Double
): Double {
    // A non-finite or non-positive probe disables descent probing entirely, while an unusable cap
    // leaves the probe uncapped.
    if (!forwardProbe.isFinite() || forwardProbe <= 0.0) return 0.0
    if (!descentProbeMax.isFinite() || descentProbeMax <= 0.0) return forwardProbe
    return forwardProbe.coerceAtMost(descentProbeMax)
}

internal fun resolveDescentProbeContactOriginOffset(
    boxXSize: Double,
    boxZSize: Double,
    directionX: Double,
    directionZ: Double
): Double {
    return resolveStairTakeoverHalfCollisionBoxPlanarLength(
        boxXSize = boxXSize,
        boxZSize = boxZSize,
        directionX = directionX,
        directionZ = directionZ
    )
        ?.coerceAtLeast(0.0)
        ?: 0.0
}

internal fun descentProbeSampleCount(forwardProbe: Double): Int {
    // Rounds up so the last sample reaches the full probe, e.g. 0.5 / 0.12 = 4.17 gives 5 samples;
    // the result is clamped to 1..12, so probes beyond about 1.44 are undersampled.
    return ceil(forwardProbe.coerceAtLeast(0.0) / DESCENT_PROBE_SAMPLE_STEP)
        .toInt()
        .coerceIn(1, DESCENT_PROBE_MAX_SAMPLES)
}

internal fun buildStairDescentProbeResult(
    startGround: Vec3,
    moveDirWorld: Vec3,
    hit: SurfaceHitData,
    sampleDistance: Double,
    sampleStep: Double,
    originOffsetDistance: Double = 0.0,
    edgeDistanceOverride: Double? = null,
    forwardProbe: Double,
    minStepDrop: Double,
    maxStepDrop: Double
): StairProbeResult? {
    // Rejects unwalkable hits and drops outside the step range; the upper bound allows 0.1 of
    // slack over maxStepDrop, the lower only a 1e-4 epsilon.
    if (!hit.walkable) return null
    val drop = startGround.y - hit.supportY
    if (!drop.isFinite()) return null
    if (drop < minStepDrop - DESCENT_PROBE_DISTANCE_EPSILON) return null
    if (drop > maxStepDrop + 0.1) return null
    // Without a usable override, the edge is assumed one sample step before the hit sample.
    val edgeDistance = edgeDistanceOverride?.takeIf { it.isFinite() }
        ?: (originOffsetDistance + sampleDistance - sampleStep).coerceAtLeast(0.0)
    // The edge is placed along the move direction from the start ground point, so moveDirWorld is
    // expected to be planar and normalised.
    val edgeWorld = startGround.add(moveDirWorld.scale(edgeDistance))
    return StairProbeResult(
        StairProbeDetectedStep((-drop).toFloat(), edgeDistance, edgeWorld, hit.position),
        forwardProbe.toFloat(),
        edgeDistance
    )
}

// Walks the collision footprint along the move direction and returns the midpoint between
// the last sample without lower support and the first sample that finds a valid lower step.
internal fun resolveDescentFootprintEdgeDistance(
    service: GraphWorldQueryService,
    entity: LivingEntity,
    startGround: Vec3,
    moveDirWorld: Vec3,
    halfCollisionLength: Double,
    minStepDrop: Double,
    maxStepDrop: Double
): Double? {
    // A footprint of zero or near-zero length gives no span to walk, so no edge is reported.
    if (!halfCollisionLength.isFinite() || halfCollisionLength <= DESCENT_PROBE_DISTANCE_EPSILON) return null
    val half = halfCollisionLength
    val samples = DESCENT_FOOTPRINT_EDGE_SAMPLES
    // Covers the full collision length in 18 equal steps, e.g. half 0.3 gives a step of 0.6 / 18 ≈
    // 0.033.
    val sampleStep = half * 2.0 / samples
    var previousDistance = -half
    // Starts at index 1 because -half itself is the first previousDistance and is never probed.
    for (index in 1..samples) {
        val distance = -half + sampleStep * index
        val sampleStart = startGround.add(moveDirWorld.scale(distance))
        val hit = service.groundProbe(
            GroundProbeRequest(
                entity = entity,
                lookupStart = sampleStart,
                upDistance = DESCENT_PROBE_UP_DISTANCE,
                downDistance = maxStepDrop + DESCENT_PROBE_DOWN_MARGIN,
                walkableNormalY = DESCENT_PROBE_WALKABLE_NORMAL_Y,
                tag = "stair_descent_footprint_probe"
            )
        )
        val drop = hit?.let { startGround.y - it.supportY }
        val validDrop = hit != null &&
            drop != null &&
            hit.walkable &&
            drop.isFinite() &&
            drop >= minStepDrop - DESCENT_PROBE_DISTANCE_EPSILON &&
            drop <= maxStepDrop + 0.1
        // The edge lies somewhere between the two samples, so the midpoint bounds the error to
        // half a step.
        if (validDrop) return ((previousDistance + distance) * 0.5).coerceIn(-half, half)
        previousDistance = distance
    }
    return null
}
