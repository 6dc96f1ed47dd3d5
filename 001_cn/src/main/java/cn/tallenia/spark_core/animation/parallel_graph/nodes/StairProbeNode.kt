/*
 * Detects a step up or down ahead of a moving living entity on each update tick and turns it into
 * stair evidence for the rest of the graph. StairProbeNode reads a motion map, restores the
 * previous episode state and plans up to four forward probe distances. It probes the world at each
 * distance: first for a step up through the world query service, and otherwise by sampling the
 * ground ahead for a walkable drop. The chosen result is published, logged while continuation is
 * in play, and folded into a state map that is written to the memory store and returned, so each
 * tick depends on the one before. The top-level functions hold the descent geometry: capping the
 * distance, offsetting from the footprint, counting samples and placing the drop edge.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.PredictIkReleaseDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphWorldQueryService
import cn.tallenia.spark_core.animation.parallel_graph.execution.GroundProbeRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.StairProbeRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.StairProbeResult
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import cn.tallenia.spark_core.animation.parallel_graph.data.SurfaceHitData
import cn.tallenia.spark_core.animation.parallel_graph.execution.StairProbeDetectedStep
import kotlin.math.ceil

class StairProbeNode : NodeInstance() {
    /**
     * The update path relies on both capabilities: it keeps per-node values in
     * updateContext.memoryStore and probes through updateContext.worldQueryService.
     */
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL, NodeCapability.UPDATE_WORLD_QUERY)
    companion object {
        // The motion input is read as a map with the keys entity_y, on_ground, jumping, wants_move
        // and move_dir_world, and any missing key falls back to the coercion defaults.
        val INPUT_PORTS = listOf(PortDefinition("motion", DataType.ANY, false))
        val OUTPUT_PORTS = listOf(PortDefinition("sensor", DataType.ANY, false))
    }

    /**
     * Plain evaluation does no probing and yields an empty map, so sensor data only exists on
     * update evaluations.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any?>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val motion = UpdateNodeSupport.asMap(getInputOrNull("motion"))
        // The previous episode state comes from a graph-level snapshot parameter and from this
        // node's own stored state, which the method writes again at its end under the same key.
        val previousState = resolvePreviousStairProbeState(
            context.getGraphParameter("spark.stair_episode_state_snapshot"),
            updateContext.memoryStore.read(id, "stair_episode:state")
        )
        val enabled = UpdateNodeSupport.coerceBoolean(getParameter("enabled", context), true)
        // A motion map without entity_y is treated as height 0.0.
        val currentEntityY = (motion["entity_y"] as? Number)?.toDouble() ?: 0.0
        val previousEntityY = (updateContext.memoryStore.read(id, "last_entity_y") as Number?)?.toDouble()
        // On the first tick nothing is stored yet, so the delta is 0; for example, a previous Y of
        // 64.0 and a current Y of 64.5 give 0.5f.
        val verticalDelta = previousEntityY?.let { (currentEntityY - it).toFloat() } ?: 0.0f
        // This write comes after the read above, so next tick's delta is measured against this
        // tick's height.
        updateContext.memoryStore.write(id, "last_entity_y", currentEntityY)
        val onGround = UpdateNodeSupport.coerceBoolean(motion["on_ground"])
        val jumping = UpdateNodeSupport.coerceBoolean(motion["jumping"])
        val wantsMove = UpdateNodeSupport.coerceFloat(motion["wants_move"])
        val moveDirWorld = UpdateNodeSupport.coerceVec3(motion["move_dir_world"])
        val rawMinStepHeight = UpdateNodeSupport.coerceFloat(getParameter("min_step_height", context), 0.10f)
        val rawMaxStepHeight = UpdateNodeSupport.coerceFloat(getParameter("max_step_height", context), 0.60f)
        val minMoveIntent = UpdateNodeSupport.coerceFloat(getParameter("min_move_intent", context), 0.05f)
        // Both tick windows are clamped to at least 1, so a zero or negative parameter can never
        // disable them.
        val recentWindowTicks = UpdateNodeSupport.coerceInt(getParameter("recent_window_ticks", context), 4).coerceAtLeast(1)
        val continuousReleaseTicks = UpdateNodeSupport.coerceInt(getParameter("continuous_release_ticks", context), 3).coerceAtLeast(1)
        val baseForwardProbe = UpdateNodeSupport.coerceFloat(getParameter("forward_probe", context), 0.35f).toDouble().coerceAtLeast(0.0)
        val probeLeadTimeSec = UpdateNodeSupport.coerceFloat(getParameter("probe_lead_time_sec", context), 0.20f).toDouble().coerceAtLeast(0.0)
        val probeMax = UpdateNodeSupport.coerceFloat(getParameter("probe_max", context), 1.20f).toDouble().coerceAtLeast(0.0)
        // The hold distance defaults to the enter distance and is never allowed below it, which
        // keeps the hold distance at least as long as the enter distance.
        val probeHoldMax = UpdateNodeSupport.coerceFloat(getParameter("probe_hold_max", context), probeMax.toFloat()).toDouble().coerceAtLeast(probeMax)
        val prealignForwardProbe = UpdateNodeSupport.coerceFloat(getParameter("prealign_forward_probe", context), 1.20f)
        // Caps how far ahead the step-down fallback looks; see resolveDescentForwardProbe.
        val descentProbeMax = UpdateNodeSupport.coerceFloat(getParameter("descent_probe_max", context), 0.45f)
            .toDouble()
            .coerceAtLeast(0.0)
        val previousActive = UpdateNodeSupport.coerceBoolean(previousState["active"])
        val previousRecentStepUp = UpdateNodeSupport.coerceBoolean(previousState["recent_step_up"])
        val previousContinuousLatched = UpdateNodeSupport.coerceBoolean(previousState["continuous_latched"])
        val previousStairsDetected = UpdateNodeSupport.coerceBoolean(previousState["stairs_detected"])
        // These flags come from the stair path parameters that other graph nodes publish, and each
        // defaults to false when absent.
        val stairPathActive = context.readBooleanParam(arrayOf("spark.stair_path.active"), false)
        val stairPathMovementWindowActive = context.readBooleanParam(arrayOf("spark.stair_path.movement_window_active"), false)
        val stairPathTakeoverActive = context.readBooleanParam(arrayOf("spark.stair_path.takeover.active"), false)

        val stairPathContinuationActive = shouldUseStairPathForProbeContinuation(
            enabled = enabled,
            stairPathActive = stairPathActive,
            stairMovementWindowActive = stairPathMovementWindowActive,
            stairTakeoverActive = stairPathTakeoverActive,
            wantsMove = wantsMove,
            minMoveIntent = minMoveIntent,
            jumping = jumping
        )
        // Detection continuation also counts stairs merely detected last tick, while publish
        // continuation needs an active, recent, latched or stair-path episode.
        val probePlan = planStairProbeDistances(
            wantsMove = wantsMove,
            probeLeadTimeSec = probeLeadTimeSec,
            baseForwardProbe = baseForwardProbe,
            enterProbeMax = probeMax,
            holdProbeMax = probeHoldMax,
            prealignForwardProbe = prealignForwardProbe.toDouble(),
            continuationDetectionActive = previousStairsDetected || previousActive || previousRecentStepUp || previousContinuousLatched || stairPathContinuationActive,
            continuationPublishActive = previousActive || previousRecentStepUp || previousContinuousLatched || stairPathContinuationActive
        )
        // The short and continuation probes always run; either can be null when there is no
        // service, no entity or no step in range.
        val shortProbeResult = probe(context, updateContext, moveDirWorld, probePlan.shortForwardProbe, rawMinStepHeight, rawMaxStepHeight, onGround, descentProbeMax)
        val continuationProbeResult = probe(context, updateContext, moveDirWorld, probePlan.continuationForwardProbe, rawMinStepHeight, rawMaxStepHeight, onGround, descentProbeMax)
        // Farther probes run only when their distance exceeds the previous one by more than
        // 0.0001; otherwise they reuse that result, so lock falls back to continuation and
        // prealign falls back to lock.
        val lockProbeResult = if (probePlan.lockForwardProbe > probePlan.continuationForwardProbe + 0.0001) {
            probe(context, updateContext, moveDirWorld, probePlan.lockForwardProbe, rawMinStepHeight, rawMaxStepHeight, onGround, descentProbeMax)
        } else {
            continuationProbeResult
        }
        val prealignProbeResult = if (probePlan.prealignForwardProbe > probePlan.lockForwardProbe + 0.0001) {
            probe(context, updateContext, moveDirWorld, probePlan.prealignForwardProbe, rawMinStepHeight, rawMaxStepHeight, onGround, descentProbeMax)
        } else {
            lockProbeResult
        }
        // Selection combines the four results with the latch and the previous forward_probe_used,
        // then converts the selection into published evidence used for logging, publishing and the
        // state map.
        val published = buildStairProbeSelection(
            previousLatched = previousContinuousLatched,
            continuationPublishActive = probePlan.continuationPublishActive,
            continuationDetectionActive = probePlan.continuationDetectionActive,
            continuationForwardProbe = probePlan.continuationForwardProbe,
            lockForwardProbe = probePlan.lockForwardProbe,
            shortResult = shortProbeResult,
            longResult = continuationProbeResult,
            lockResult = lockProbeResult,
            prealignResult = prealignProbeResult,
            previousForwardProbeUsed = UpdateNodeSupport.coerceFloat(previousState["forward_probe_used"])
        ).toPublishedEvidence()
        logStairProbeContinuation(
            context = context,
            previousActive = previousActive,
            previousRecentStepUp = previousRecentStepUp,
            previousContinuousLatched = previousContinuousLatched,
            stairPathContinuationActive = stairPathContinuationActive,
            onGround = onGround,
            jumping = jumping,
            wantsMove = wantsMove,
            shortProbeResult = shortProbeResult,
            continuationProbeResult = continuationProbeResult,
            lockProbeResult = lockProbeResult,
            prealignProbeResult = prealignProbeResult,
            published = published
        )
        // Evidence is published before descent_probe_max is emitted, and both go out through
        // updateContext on this tick.
        publishStairProbeEvidence(updateContext, published)
        emitParameter(updateContext, stairProbeParamName("descent_probe_max"), descentProbeMax.toFloat())

        val state = stairProbeSensorMap(
            enabled = enabled,
            minStepHeight = rawMinStepHeight,
            maxStepHeight = rawMaxStepHeight,
            wantsMove = wantsMove,
            nowGameTime = updateContext.physicsTick,
            onGround = onGround,
            jumping = jumping,
            recentWindowTicks = recentWindowTicks,
            currentEntityY = currentEntityY,
            published = published,
            continuousReleaseTicks = continuousReleaseTicks,
            verticalDelta = verticalDelta,
            stairPathContinuationActive = stairPathContinuationActive
        )
        // Stored under the same key read at the start, so this map becomes next tick's previous
        // state.
        updateContext.memoryStore.write(id, "stair_episode:state", state)
        return NodeOutput.fromAny(state)
    }

    /**
     * Returns null when there is no world query service or no living entity; a step up found
     * directly wins over any step-down search.
     */
    private fun probe(
        context: GraphContext,
        updateContext: UpdateContext,
        moveDirWorld: Vec3,
        forwardProbe: Double,
        rawMinStepHeight: Float,
        rawMaxStepHeight: Float,
        onGround: Boolean,
        descentProbeMax: Double
    ): StairProbeResult? {
        val service = updateContext.worldQueryService ?: return null
        val entity = currentLivingEntity(context) ?: return null
        val directProbe = service.probeStair(
            StairProbeRequest(
                entity = entity,
                moveDirWorld = moveDirWorld,
                forwardProbe = forwardProbe,
                minStepHeight = rawMinStepHeight.toDouble(),
                maxStepHeight = rawMaxStepHeight.toDouble()
            )
        )
        if (directProbe != null) {
            return directProbe
        }
        // No step up found: fall back to looking for a step down ahead.
        return probeDescentSupport(
            service = service,
            entity = entity,
            moveDirWorld = moveDirWorld,
            forwardProbe = resolveDescentForwardProbe(forwardProbe, descentProbeMax),
            minStepDrop = rawMinStepHeight.toDouble(),
            maxStepDrop = rawMaxStepHeight.toDouble(),
            onGround = onGround
        )
    }

    /**
     * Searches ahead for a lower walkable surface and returns the first acceptable drop, or null
     * if nothing qualifies.
     */
    private fun probeDescentSupport(
        service: GraphWorldQueryService,
        entity: LivingEntity,
        moveDirWorld: Vec3,
        forwardProbe: Double,
        minStepDrop: Double,
        maxStepDrop: Double,
        onGround: Boolean
    ): StairProbeResult? {
        // Step-down detection applies only while on the ground, with a positive distance and a
        // finite, positive, ordered drop range.
        if (!onGround) return null
        if (forwardProbe <= 0.0001) return null
        if (!minStepDrop.isFinite() || !maxStepDrop.isFinite()) return null
        if (minStepDrop <= 0.0 || maxStepDrop <= 0.0 || minStepDrop > maxStepDrop) return null
        // The direction is flattened to the horizontal plane; a purely vertical or zero direction
        // gives no search.
        val dir = Vec3(moveDirWorld.x, 0.0, moveDirWorld.z)
        if (dir.lengthSqr() <= 1e-8) return null
        val dirN = dir.normalize()
        val startGround = Vec3(entity.x, entity.boundingBox.minY, entity.z)
        // Sampling starts at the edge of the bounding box along the move direction, not at the
        // entity's centre.
        val contactOriginOffset = resolveDescentProbeContactOriginOffset(
            entity.boundingBox.xsize,
            entity.boundingBox.zsize,
            dirN.x,
            dirN.z
        )
        // For example, a distance of 0.45 gives ceil(3.75) = 4 samples spaced 0.1125 apart.
        val sampleCount = descentProbeSampleCount(forwardProbe)
        val sampleStep = forwardProbe / sampleCount
        // Walk sample points forward from the footprint edge and take the first ground hit that forms a valid drop.
        for (sampleIndex in 1..sampleCount) {
            val sampleDistance = sampleStep * sampleIndex
            val origin = startGround.add(dirN.scale(contactOriginOffset + sampleDistance))
            // Each sample starts 0.35 above the point and searches down maxStepDrop plus 0.25, so
            // drops slightly past the maximum are still seen and judged by
            // buildStairDescentProbeResult.
            val hit = service.groundProbe(
                GroundProbeRequest(entity, origin, DESCENT_PROBE_UP_DISTANCE, maxStepDrop + DESCENT_PROBE_DOWN_MARGIN, DESCENT_PROBE_WALKABLE_NORMAL_Y, debugLabel = "stair_descent_probe")
            ) ?: continue
            val result = buildStairDescentProbeResult(
                startGround,
                dirN,
                hit,
                sampleDistance,
                sampleStep,
                contactOriginOffset,
                resolveDescentFootprintEdgeDistance(service, entity, startGround, dirN, contactOriginOffset, minStepDrop, maxStepDrop),
                forwardProbe,
                minStepDrop,
                maxStepDrop
            )
            // Samples are visited nearest first, so the closest valid drop is the one returned.
            if (result != null) {
                return result
            }
        }
        return null
    }

    private fun logStairProbeContinuation(
        context: GraphContext,
        previousActive: Boolean,
        previousRecentStepUp: Boolean,
        previousContinuousLatched: Boolean,
        stairPathContinuationActive: Boolean,
        onGround: Boolean,
        jumping: Boolean,
        wantsMove: Float,
        shortProbeResult: StairProbeResult?,
        continuationProbeResult: StairProbeResult?,
        lockProbeResult: StairProbeResult?,
        prealignProbeResult: StairProbeResult?,
        published: StairProbePublishedEvidence
    ) {
        // Diagnostics are recorded only while some continuation signal is present or the published
        // evidence marks a continuous stair candidate.
        if (!stairPathContinuationActive && !previousActive && !previousRecentStepUp && !previousContinuousLatched &&
            !published.continuousStairCandidate
        ) {
            return
        }
        val entity = currentLivingEntity(context) ?: return
        PredictIkReleaseDiagnostics.record(
            entity,
            "stair_probe_continuation",
            "continuation=$stairPathContinuationActive" +
                " previousActive=$previousActive" +
                " previousRecent=$previousRecentStepUp" +
                " previousLatched=$previousContinuousLatched" +
                " onGround=$onGround" +
                " jumping=$jumping" +
                " wantsMove=${PredictIkReleaseDiagnostics.formatFloat(wantsMove)}" +
                " shortDetected=${shortProbeResult?.stairsDetected ?: false}" +
                " longDetected=${continuationProbeResult?.stairsDetected ?: false}" +
                " lockDetected=${lockProbeResult?.stairsDetected ?: false}" +
                " prealignDetected=${prealignProbeResult?.stairsDetected ?: false}" +
                " selectedDetected=${published.selected?.stairsDetected ?: false}" +
                " selectedTarget=${PredictIkReleaseDiagnostics.formatVec3(published.selected?.detectedStep?.topSurfaceWorld)}" +
                " forwardProbe=${PredictIkReleaseDiagnostics.formatFloat(published.forwardProbeUsed)}" +
                " prealignProbe=${PredictIkReleaseDiagnostics.formatFloat(published.prealignForwardProbeUsed)}" +
                " lockProbe=${PredictIkReleaseDiagnostics.formatFloat(published.forwardProbeLockUsed)}" +
                " continuousCandidate=${published.continuousStairCandidate}"
        )
    }

}

/**
 * The 1e-4 epsilon loosens the minimum-drop check, while the maximum-drop check uses a separate
 * fixed tolerance of 0.1.
 */
private const val DESCENT_PROBE_DISTANCE_EPSILON = 1.0E-4
private const val DESCENT_PROBE_SAMPLE_STEP = 0.12
private const val DESCENT_PROBE_MAX_SAMPLES = 12
private const val DESCENT_FOOTPRINT_EDGE_SAMPLES = 18
private const val DESCENT_PROBE_UP_DISTANCE = 0.35
private const val DESCENT_PROBE_DOWN_MARGIN = 0.25
private const val DESCENT_PROBE_WALKABLE_NORMAL_Y = 0.7

/**
 * Clamps the descent distance: a non-finite or non-positive forward distance gives 0.0, which
 * probeDescentSupport rejects. A non-finite or non-positive cap leaves the distance uncapped. For
 * example, a distance of 0.8 with a cap of 0.45 gives 0.45.
 */
internal fun resolveDescentForwardProbe(
    forwardProbe: Double,
    descentProbeMax: Double
): Double {
    if (!forwardProbe.isFinite() || forwardProbe <= 0.0) return 0.0
    if (!descentProbeMax.isFinite() || descentProbeMax <= 0.0) return forwardProbe
    return forwardProbe.coerceAtMost(descentProbeMax)
}

/**
 * Gives the half-length of the collision box along the direction, with a null result from the
 * helper turned into 0.0 and a negative one raised to 0.0.
 */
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

/**
 * Rounds up to steps of 0.12 and keeps the count between 1 and 12; for example, a distance of 0
 * gives 1 sample and 2.0 gives ceil(16.67) = 17, capped to 12.
 */
internal fun descentProbeSampleCount(forwardProbe: Double): Int {
    return ceil(forwardProbe.coerceAtLeast(0.0) / DESCENT_PROBE_SAMPLE_STEP)
        .toInt()
        .coerceIn(1, DESCENT_PROBE_MAX_SAMPLES)
}

/**
 * Turns a ground hit into a step-down result, returning null unless the surface is walkable and
 * the drop falls within the allowed range.
 */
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
    if (!hit.walkable) return null
    // A positive drop means the hit is below the feet; for example, a start Y of 64.0 and a
    // support Y of 63.5 give a drop of 0.5, which is accepted with min 0.1 and max 0.6.
    val drop = startGround.y - hit.supportY
    if (!drop.isFinite()) return null
    if (drop < minStepDrop - DESCENT_PROBE_DISTANCE_EPSILON) return null
    // The upper bound allows 0.1 beyond maxStepDrop, matching the check in
    // resolveDescentFootprintEdgeDistance.
    if (drop > maxStepDrop + 0.1) return null
    // Without a usable override, the edge is assumed one sample step before the hit sample.
    val edgeDistance = edgeDistanceOverride?.takeIf { it.isFinite() }
        ?: (originOffsetDistance + sampleDistance - sampleStep).coerceAtLeast(0.0)
    val edgeWorld = startGround.add(moveDirWorld.scale(edgeDistance))
    // The step height is stored negated, so a descent shows as a negative height such as -0.5f,
    // and the edge distance is passed both inside the step and as the result's last argument.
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
    // A missing or near-zero half-length gives null, so the caller estimates the edge from the
    // sample position instead.
    if (!halfCollisionLength.isFinite() || halfCollisionLength <= DESCENT_PROBE_DISTANCE_EPSILON) return null
    val half = halfCollisionLength
    val samples = DESCENT_FOOTPRINT_EDGE_SAMPLES
    // The footprint from -half to +half is split into 18 steps; for example, a half of 0.3 gives
    // steps of about 0.0333.
    val sampleStep = half * 2.0 / samples
    // Starting at -half means a valid hit on the very first sample puts the edge halfway between
    // the rear edge and that sample.
    var previousDistance = -half
    for (index in 1..samples) {
        val distance = -half + sampleStep * index
        val sampleStart = startGround.add(moveDirWorld.scale(distance))
        val hit = service.groundProbe(
            GroundProbeRequest(
                entity = entity,
                origin = sampleStart,
                upDistance = DESCENT_PROBE_UP_DISTANCE,
                downDistance = maxStepDrop + DESCENT_PROBE_DOWN_MARGIN,
                walkableNormalY = DESCENT_PROBE_WALKABLE_NORMAL_Y,
                debugLabel = "stair_descent_footprint_probe"
            )
        )
        val drop = hit?.let { startGround.y - it.supportY }
        // The acceptance bounds match buildStairDescentProbeResult, so the edge found here lines
        // up with what that function accepts.
        val validDrop = hit != null &&
            drop != null &&
            hit.walkable &&
            drop.isFinite() &&
            drop >= minStepDrop - DESCENT_PROBE_DISTANCE_EPSILON &&
            drop <= maxStepDrop + 0.1
        // The result is measured from the entity's centre and may be negative; for example, a half
        // of 0.3 with the first valid hit at sample 10 gives the midpoint of 0.0 and 0.0333, about
        // 0.0167.
        if (validDrop) return ((previousDistance + distance) * 0.5).coerceIn(-half, half)
        previousDistance = distance
    }
    // Null means no footprint sample saw a valid drop, so the caller falls back to the
    // sample-based edge estimate.
    return null
}
