/*
 * Implements the stair logic shared by the animation graph nodes: reading graph parameters,
 * choosing among stair probe results, deciding when a stair path may be built, held or reused, and
 * building the foot path points for climbing or stepping down. Probe results go through
 * buildStairProbeSelection and toPublishedEvidence. They are then written out by
 * publishStairProbeEvidence and stairProbeSensorMap, and readStairProbeEvidence reads them back on
 * a later update. selectStairPathTarget picks a raw, prealign or latched target and returns the
 * next latch. resolveStairPathBuildBlockedReason gates the build, and buildStairTakeoverPath turns
 * the start and target into points that publishStairPathState emits. No mutable state is kept
 * here: everything passes through arguments, graph parameters, curves and the returned maps.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.PredictIkReleaseDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.StairProbeResult
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.predictik.FootPathPoint

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Default tuning values, passed as default arguments to the path builders and trigger helpers
 * below; callers may override them per call.
 */
internal const val DEFAULT_STAIR_TAKEOVER_TARGET_Y_MARGIN = 0.05
internal const val DEFAULT_STAIR_TAKEOVER_TIGHT_PLANAR_INSET = 0.08
internal const val DEFAULT_STAIR_TAKEOVER_TIGHT_COLLISION_PLANAR_BACKOFF = 0.30
internal const val DEFAULT_STAIR_TAKEOVER_CONTINUATION_START_DISTANCE = 1.2
internal const val DEFAULT_STEP_UP_TAKEOVER_DURATION_SECONDS = 0.50
internal const val DEFAULT_STAIR_TAKEOVER_DESCENT_EDGE_CLEARANCE = 0.05
/**
 * With this fraction, the descent trigger edge distance is halfLength * (2/3 - 1), which is
 * -halfLength / 3. For a 0.3 half length that is -0.1.
 */
internal const val DEFAULT_STAIR_TAKEOVER_DESCENT_REMAINING_CONTACT_FRACTION = 1.0 / 3.0
internal const val DEFAULT_STAIR_TAKEOVER_DESCENT_LOWER_TARGET_FORWARD_DISTANCE = 0.5
/**
 * Upper caps applied when caller-supplied margins, insets and clearances are clamped, so an
 * override can shrink these values but never grow them past the caps.
 */
private const val MAX_STAIR_TAKEOVER_TARGET_Y_MARGIN = 0.05
private const val MAX_STAIR_TAKEOVER_TIGHT_PLANAR_INSET = 0.12
private const val MAX_STAIR_TAKEOVER_DESCENT_EDGE_CLEARANCE = 0.12
/**
 * Bounds that every remaining-contact fraction is coerced into before use; a non-finite fraction
 * falls back to the one-third default instead.
 */
private const val MIN_STAIR_TAKEOVER_DESCENT_CONTACT_FRACTION = 0.05
private const val MAX_STAIR_TAKEOVER_DESCENT_CONTACT_FRACTION = 0.95
/**
 * Thresholds for the tight vertical ascent path: the climb must rise more than the minimum ascent,
 * and the edge (or, when no edge is known, the planar distance) must be within 0.12.
 */
private const val STAIR_TAKEOVER_VERTICAL_PATH_MAX_EDGE_DISTANCE = 0.12
private const val STAIR_TAKEOVER_VERTICAL_PATH_MAX_PLANAR_DISTANCE = 0.12
private const val STAIR_TAKEOVER_VERTICAL_PATH_MIN_ASCENT = 0.05
private const val STAIR_TAKEOVER_VERTICAL_PATH_LIFT_T = 0.50f
/**
 * A target more than this far below the start is routed to the descent builder, and this value is
 * also the fallback minimum drop when checking a descent path.
 */
private const val STAIR_TAKEOVER_DESCENT_MIN_DROP = 0.05
/**
 * Edge progress values for descent paths: the default share used when no edge is known, the upper
 * clamp on the computed share, and the float range for the upper point's t.
 */
private const val STAIR_TAKEOVER_DESCENT_DEFAULT_EDGE_PROGRESS = 0.35
private const val STAIR_TAKEOVER_DESCENT_MAX_EDGE_PROGRESS = 0.85
private const val STAIR_TAKEOVER_DESCENT_MIN_EDGE_T = 0.20f
private const val STAIR_TAKEOVER_DESCENT_MAX_EDGE_T = 0.45f
private const val MIN_STAIR_TAKEOVER_PATH_MOVEMENT_DISTANCE = 0.03
private const val MIN_STAIR_TAKEOVER_DESCENT_SLOPE_FORWARD_DISTANCE = 0.08
private const val STAIR_TAKEOVER_DESCENT_LATE_WINDOW_TOLERANCE = 0.03

/**
 * Writes one graph parameter by emitting a WriteParameter command on the update context's command
 * sink; null values are emitted as well, so a null overwrites whatever value was there before.
 */
internal fun NodeInstance.emitParameter(context: UpdateContext, name: String, value: Any?) {
    context.commandSink.emit(GraphCommand.WriteParameter(name, value))
}

/**
 * Tries each name in order and returns the first value that converts; numbers above 0.5 count as
 * true. A string outside "1", "true", "yes", "on" (after trimming and lowercasing) yields false
 * rather than null, so it ends the search. Only null or other types fall through to the next name.
 * Example: a value of 0.7 gives true.
 */
internal fun GraphContext.readBooleanParam(names: Array<String>, default: Boolean = false): Boolean = names.firstNotNullOfOrNull { name ->
    val raw = getGraphParameter(name)
    when (raw) {
        is Boolean -> raw
        is Number -> raw.toDouble() > 0.5
        is String -> raw.trim().lowercase() in setOf("1", "true", "yes", "on")
        else -> null
    }
} ?: default

/**
 * Returns the first name whose value is numeric or a parseable string; unparseable strings give
 * null and move on to the next name. Callers pass NaN as the default to detect that no name was
 * present.
 */
internal fun GraphContext.readDoubleParam(names: Array<String>, default: Double = 0.0): Double = names.firstNotNullOfOrNull { name ->
    when (val raw = getGraphParameter(name)) {
        is Double -> raw
        is Float -> raw.toDouble()
        is Number -> raw.toDouble()
        is String -> raw.toDoubleOrNull()
        else -> null
    }
} ?: default

/**
 * Any non-null value counts and is turned into a string, so the first name that is present wins,
 * whatever its type.
 */
internal fun GraphContext.readStringParam(names: Array<String>, default: String = ""): String = names.firstNotNullOfOrNull { name ->
    getGraphParameter(name)?.toString()
} ?: default

/**
 * Yields null when the animated object is not a LivingEntity.
 */
internal fun currentLivingEntity(context: GraphContext): LivingEntity? = context.animatable.animatable as? LivingEntity

/**
 * Only an actual Vec3 instance is returned; values stored as maps, lists or any other type read as
 * null.
 */
internal fun GraphContext.readVec3Param(name: String): Vec3? = getGraphParameter(name) as? Vec3

/**
 * A blank or null prefix gives the unscoped name. Example: field "edge_distance" with prefix
 * "prealign" gives "spark.stair_probe.prealign.edge_distance".
 */
internal fun stairProbeParamName(field: String, prefix: String? = null): String {
    val scope = prefix?.takeIf { it.isNotBlank() }
    return if (scope == null) "spark.stair_probe." + field else "spark.stair_probe." + scope + "." + field
}

internal fun stairProbeEvidence(
    targetGround: Vec3?,
    stairsDetected: Boolean,
    edgeDistance: Double,
    startGround: Vec3,
    edgeWorld: Vec3? = null,
): StairProbeEvidence {
    // Height delta is target y minus start y, and NaN when there is no target. Example: target y
    // 65.0 and start y 64.0 give 1.0, which later checks compare against the step rise and drop.
    val heightDelta = targetGround?.y?.minus(startGround.y) ?: Double.NaN
    return StairProbeEvidence(
        stairsDetected = stairsDetected,
        targetGround = targetGround,
        edgeWorld = edgeWorld,
        edgeDistance = edgeDistance,
        heightDelta = heightDelta,
    )
}

/**
 * Keys go through string templates, so a null key becomes "null". Anything that is not a Map
 * yields an empty map.
 */
private fun coerceStringKeyMap(value: Any?): Map<String, Any?> = when (value) {
    is Map<*, *> -> value.entries.associate { "${it.key}" to it.value }
    else -> emptyMap()
}

/**
 * The graph parameter copy wins whenever it is non-empty; an empty or non-map graph value falls
 * back to the node's local copy.
 */
internal fun resolvePreviousStairProbeState(
    graphParameterState: Any?,
    localProbeState: Any?,
): Map<String, Any?> {
    val graphState = coerceStringKeyMap(graphParameterState)
    if (graphState.isNotEmpty()) return graphState
    return coerceStringKeyMap(localProbeState)
}

/**
 * Builds probe evidence field by field: the sensor map value is preferred and the graph parameter
 * is the fallback.
 */
internal fun readStairProbeEvidence(
    context: GraphContext,
    sensor: Map<String, Any?>,
    startGround: Vec3,
    prefix: String? = null,
): StairProbeEvidence {
    // Sensor keys use an underscore scope ("prealign_target_ground"), while graph parameter names
    // use the dotted scope from stairProbeParamName.
    val scopedPrefix = prefix?.takeIf { it.isNotBlank() }?.let { "${it}_" }.orEmpty()
    val targetGround = UpdateNodeSupport.coerceVec3OrNull(sensor["${scopedPrefix}target_ground"])
        ?: context.readVec3Param(stairProbeParamName("target_ground", prefix))
    // The sensor value is passed first and the graph parameter reading second to
    // UpdateNodeSupport.coerceBoolean.
    val stairsDetected = UpdateNodeSupport.coerceBoolean(
        sensor["${scopedPrefix}stairs_detected"],
        context.readBooleanParam(arrayOf(stairProbeParamName("stairs_detected", prefix))),
    )
    // The sensor edge distance counts only when it is a Number; otherwise the graph parameter is
    // read with a NaN default, so a distance missing from both sources stays NaN.
    val edgeDistance = (sensor["${scopedPrefix}edge_distance"] as? Number)?.toDouble()
        ?: context.readDoubleParam(arrayOf(stairProbeParamName("edge_distance", prefix)), Double.NaN)
    val edgeWorld = UpdateNodeSupport.coerceVec3OrNull(sensor["${scopedPrefix}edge_world"])
        ?: context.readVec3Param(stairProbeParamName("edge_world", prefix))
    return stairProbeEvidence(
        targetGround = targetGround,
        stairsDetected = stairsDetected,
        edgeDistance = edgeDistance,
        startGround = startGround,
        edgeWorld = edgeWorld,
    )
}

/**
 * Plans the probe reach for this update. Example: wantsMove 0.8 and lead time 0.5 give dynamic
 * 0.4; with base 0.3 and enterProbeMax 0.6, short is 0.4. With continuation detection on and
 * holdProbeMax 1.2, continuation and lock are 1.2, and prealign is max(prealignForwardProbe, 1.2).
 */
internal fun planStairProbeDistances(
    wantsMove: Float,
    probeLeadTimeSec: Double,
    baseForwardProbe: Double,
    enterProbeMax: Double,
    holdProbeMax: Double,
    prealignForwardProbe: Double,
    continuationDetectionActive: Boolean,
    continuationPublishActive: Boolean,
): StairProbePlan {
    val dynamicForwardProbe = maxOf(0.0, wantsMove * probeLeadTimeSec)
    // coerceIn throws when enterProbeMax is negative, so callers must pass a value of zero or
    // more.
    val shortForwardProbe = maxOf(baseForwardProbe, dynamicForwardProbe).coerceIn(0.0, enterProbeMax)
    // Each later distance is at least the one before it, so short <= continuation <= lock <=
    // prealign always holds.
    val continuationForwardProbe = when {
        continuationDetectionActive -> holdProbeMax.coerceAtLeast(shortForwardProbe)
        else -> shortForwardProbe
    }
    val lockForwardProbe = holdProbeMax.coerceAtLeast(continuationForwardProbe)
    val prealignForward = prealignForwardProbe.coerceAtLeast(lockForwardProbe)
    return StairProbePlan(
        shortForwardProbe = shortForwardProbe,
        continuationForwardProbe = continuationForwardProbe,
        lockForwardProbe = lockForwardProbe,
        prealignForwardProbe = prealignForward,
        continuationDetectionActive = continuationDetectionActive,
        continuationPublishActive = continuationPublishActive,
    )
}

/**
 * Chooses which probe result drives stair detection. When both detected stairs, the long result
 * wins only if its edge is at least 1e-4 farther, so ties go to the short result. A long result
 * alone counts only when long-only selection is allowed and it detected stairs.
 */
internal fun selectStairProbeResult(
    shortResult: StairProbeResult?,
    longResult: StairProbeResult?,
    allowLongOnlySelection: Boolean,
): StairProbeResult? = when {
    shortResult?.stairsDetected == true && longResult?.stairsDetected == true -> {
        // Example: short edge 0.40 and long edge 0.40005 keep the short result; a long edge of
        // 0.41 would be chosen.
        if (longResult.edgeDistance >= shortResult.edgeDistance + 1.0E-4) longResult else shortResult
    }

    shortResult?.stairsDetected == true -> shortResult
    longResult != null -> longResult.takeIf { allowLongOnlySelection && it.stairsDetected }
    else -> null
}

/**
 * Reports whether a farther probe confirms the stairs beyond the chosen edge: first long against
 * short, then the lock result against the selected one. Example: selected edge 0.5 and lock edge
 * 0.9 give true. Undetected results never count.
 */
internal fun hasExtendedStairLockEvidence(
    shortResult: StairProbeResult?,
    longResult: StairProbeResult?,
    selected: StairProbeResult?,
    lockResult: StairProbeResult?,
): Boolean {
    val shortEdgeDistance = shortResult?.takeIf { it.stairsDetected }?.edgeDistance
    val longEdgeDistance = longResult?.takeIf { it.stairsDetected }?.edgeDistance
    val longExtendsShort = shortEdgeDistance != null &&
        longEdgeDistance != null &&
        longEdgeDistance >= shortEdgeDistance + 1.0E-4
    if (longExtendsShort) return true
    val selectedResult = selected?.takeIf { it.stairsDetected } ?: return false
    if (lockResult == null || !lockResult.stairsDetected) return false
    return lockResult.edgeDistance >= selectedResult.edgeDistance + 1.0E-4
}

/**
 * Requires continuation publishing plus a detected prealign result with a finite positive step
 * height, a finite edge no more than 1e-4 behind, and a finite positive forward probe.
 */
internal fun hasPrealignContinuousStairEvidence(
    continuationPublishActive: Boolean,
    prealignResult: StairProbeResult?,
): Boolean {
    return continuationPublishActive && prealignResult?.stairsDetected == true &&
        prealignResult.detectedStepHeight.toDouble().let { it.isFinite() && it > 1.0E-4 } &&
        prealignResult.edgeDistance.let { it.isFinite() && it >= -1.0E-4 } &&
        prealignResult.forwardProbeUsed.toDouble().let { it.isFinite() && it > 1.0E-4 }
}

/**
 * Combines the probe results into what gets published: the selection, the forward probe distance
 * to advertise, the lock distance and whether the stairs look continuous.
 */
internal fun buildStairProbeSelection(
    previousLatched: Boolean,
    continuationPublishActive: Boolean,
    continuationDetectionActive: Boolean,
    continuationForwardProbe: Double,
    lockForwardProbe: Double,
    shortResult: StairProbeResult?,
    longResult: StairProbeResult?,
    lockResult: StairProbeResult?,
    prealignResult: StairProbeResult?,
    previousForwardProbeUsed: Float,
): StairProbeSelection {
    val selectedProbe = selectStairProbeResult(
        shortResult = shortResult,
        longResult = longResult,
        allowLongOnlySelection = continuationDetectionActive,
    )
    val extendedStairEvidence = hasExtendedStairLockEvidence(
        shortResult = shortResult,
        longResult = longResult,
        selected = selectedProbe,
        lockResult = lockResult,
    )
    val prealignContinuousEvidence = hasPrealignContinuousStairEvidence(
        continuationPublishActive = continuationPublishActive,
        prealignResult = prealignResult,
    )
    // Priority order: a latched previous state keeps its old distance; continuation publishing
    // prefers the planned continuation reach when the long probe hits, then the short probe's own
    // reach; next comes prealign evidence, then a plain short hit; otherwise zero.
    val publishedForwardProbe = when {
        previousLatched -> previousForwardProbeUsed
        continuationPublishActive && longResult?.stairsDetected == true -> continuationForwardProbe.toFloat()
        continuationPublishActive && shortResult?.stairsDetected == true -> shortResult.forwardProbeUsed
        prealignContinuousEvidence -> prealignResult?.forwardProbeUsed ?: 0.0f
        shortResult?.stairsDetected == true -> shortResult.forwardProbeUsed
        else -> 0.0f
    }
    // A lock distance is published only when a detected selection also has extended evidence.
    // Without a lock result, the planned lock reach is used instead.
    val forwardProbeLock = when {
        selectedProbe?.stairsDetected == true && extendedStairEvidence -> {
            lockResult?.forwardProbeUsed ?: lockForwardProbe.toFloat()
        }
        else -> 0.0f
    }
    // The continuous candidate needs continuation publishing plus either extended lock evidence or
    // prealign continuous evidence.
    val continuousCandidate = continuationPublishActive && (extendedStairEvidence || prealignContinuousEvidence)
    return StairProbeSelection(
        selected = selectedProbe,
        prealign = prealignResult,
        hasExtendedLockEvidence = extendedStairEvidence,
        publishedForwardProbeUsed = publishedForwardProbe,
        forwardProbeLockUsed = forwardProbeLock,
        continuousStairCandidate = continuousCandidate,
    )
}

/**
 * Decides whether the continuous stair probe latch survives this update. The order matters:
 * disabled, jumping or too little movement always release it.
 */
internal fun shouldKeepContinuousStairProbeLatch(
    enabled: Boolean,
    onGround: Boolean,
    jumping: Boolean,
    wantsMove: Float,
    minMoveIntent: Float,
    previousActive: Boolean,
    previousRecent: Boolean,
    previousLatched: Boolean,
    continuousCandidate: Boolean = false,
    stairPathContinuationActive: Boolean = false,
): Boolean = when {
    !enabled || jumping || wantsMove < minMoveIntent -> false
    // While on the ground the latch is kept. In the air it survives only through a prior active,
    // recent or latched flag, or a continuous candidate while the stair path continues.
    onGround -> true
    previousActive || previousRecent || previousLatched -> true
    continuousCandidate && stairPathContinuationActive -> true
    else -> false
}

/**
 * True only when the feature is enabled, the entity is moving with enough intent and not jumping,
 * and one of the path, movement window or takeover flags is set.
 */
internal fun shouldUseStairPathForProbeContinuation(
    enabled: Boolean,
    stairPathActive: Boolean,
    stairMovementWindowActive: Boolean,
    stairTakeoverActive: Boolean,
    wantsMove: Float,
    minMoveIntent: Float,
    jumping: Boolean,
): Boolean = when {
    !enabled || jumping || wantsMove < minMoveIntent -> false
    else -> stairPathActive || stairMovementWindowActive || stairTakeoverActive
}

/**
 * Carries the selection over into the published form; the prealign forward probe is taken from the
 * prealign result, or is 0 when there is none.
 */
internal fun StairProbeSelection.toPublishedEvidence(): StairProbePublishedEvidence = StairProbePublishedEvidence(
    selected = selected,
    prealign = prealign,
    forwardProbeUsed = publishedForwardProbeUsed,
    prealignForwardProbeUsed = prealign?.forwardProbeUsed ?: 0.0f,
    forwardProbeLockUsed = forwardProbeLockUsed,
    continuousStairCandidate = continuousStairCandidate,
)

/**
 * Emits six unscoped parameters from the selected result and six "prealign"-scoped ones. When
 * nothing was selected, stairs_detected becomes false and the others null, which clears the values
 * from earlier updates. These names are the ones readStairProbeEvidence reads as its fallback.
 */
internal fun NodeInstance.publishStairProbeEvidence(
    updateContext: UpdateContext,
    published: StairProbePublishedEvidence,
) {
    emitParameter(updateContext, stairProbeParamName("stairs_detected"), published.selected?.stairsDetected == true)
    emitParameter(updateContext, stairProbeParamName("target_ground"), published.selected?.detectedStep?.topSurfaceWorld)
    emitParameter(updateContext, stairProbeParamName("edge_world"), published.selected?.detectedStep?.edgeWorld)
    emitParameter(updateContext, stairProbeParamName("edge_distance"), published.selected?.edgeDistance)
    emitParameter(updateContext, stairProbeParamName("detected_step_height"), published.selected?.detectedStepHeight)
    // The published forward probe comes from the selection logic, not from the selected result
    // itself, so a latched earlier distance can appear here.
    emitParameter(updateContext, stairProbeParamName("forward_probe_used"), published.forwardProbeUsed)

    emitParameter(updateContext, stairProbeParamName("stairs_detected", "prealign"), published.prealign?.stairsDetected == true)
    emitParameter(updateContext, stairProbeParamName("target_ground", "prealign"), published.prealign?.detectedStep?.topSurfaceWorld)
    emitParameter(updateContext, stairProbeParamName("edge_world", "prealign"), published.prealign?.detectedStep?.edgeWorld)
    emitParameter(updateContext, stairProbeParamName("edge_distance", "prealign"), published.prealign?.edgeDistance)
    emitParameter(updateContext, stairProbeParamName("detected_step_height", "prealign"), published.prealign?.detectedStepHeight)
    emitParameter(updateContext, stairProbeParamName("forward_probe_used", "prealign"), published.prealignForwardProbeUsed)
}

/**
 * Snapshot of the probe inputs and published evidence, kept in insertion order by linkedMapOf.
 * Missing distances and heights are written as 0.0, not NaN, so readStairProbeEvidence reads 0.0
 * from this map. No prealign_edge_world key is written, so reading back with the "prealign" prefix
 * takes edge_world from the graph parameter instead.
 */
internal fun stairProbeSensorMap(
    enabled: Boolean,
    minStepHeight: Float,
    maxStepHeight: Float,
    wantsMove: Float,
    nowGameTime: Long,
    onGround: Boolean,
    jumping: Boolean,
    recentWindowTicks: Int,
    currentEntityY: Double,
    published: StairProbePublishedEvidence,
    continuousReleaseTicks: Int,
    verticalDelta: Float,
    stairPathContinuationActive: Boolean = false,
): Map<String, Any?> = linkedMapOf(
    "enabled" to enabled,
    "min_step_height" to minStepHeight,
    "max_step_height" to maxStepHeight,
    "wants_move" to wantsMove,
    "now_game_time" to nowGameTime,
    "stairs_detected" to (published.selected?.stairsDetected == true),
    "detected_step_height" to (published.selected?.detectedStepHeight ?: 0.0f),
    "edge_world" to published.selected?.detectedStep?.edgeWorld,
    "target_ground" to published.selected?.detectedStep?.topSurfaceWorld,
    "vertical_delta" to verticalDelta,
    "on_ground" to onGround,
    "jumping" to jumping,
    "recent_window_ticks" to recentWindowTicks,
    "current_entity_y" to currentEntityY,
    "forward_probe_used" to published.forwardProbeUsed,
    "prealign_forward_probe_used" to published.prealignForwardProbeUsed,
    "prealign_stairs_detected" to (published.prealign?.stairsDetected == true),
    "prealign_target_ground" to published.prealign?.detectedStep?.topSurfaceWorld,
    "prealign_edge_distance" to (published.prealign?.edgeDistance ?: 0.0),
    "forward_probe_lock_used" to published.forwardProbeLockUsed,
    "continuous_stair_candidate" to published.continuousStairCandidate,
    "stair_path_continuation_active" to stairPathContinuationActive,
    "continuous_release_ticks" to continuousReleaseTicks,
    "edge_distance" to (published.selected?.edgeDistance ?: 0.0),
)

/**
 * Publishes the stair path state as graph parameters. The serialized path is sent twice (path and
 * debug_path), and both become null when the path is empty.
 */
internal fun NodeInstance.publishStairPathState(
    updateContext: UpdateContext,
    state: StairPathPublishState,
) {
    val serializedPath = state.path.map(::toPathPointMap)
    // The pending-descent flag is taken from the blocked reason, so it is true only while the
    // build waits at the descent contact start distance.
    val descentPending = isGenericStairDescentPendingBlockedReason(state.lastBlockedReason)
    emitParameter(updateContext, "spark.stair_path.active", state.active)
    // Generic mode is always published as true, and the movement window simply mirrors the active
    // flag.
    emitParameter(updateContext, "spark.stair_path.generic_mode", true)
    emitParameter(updateContext, "spark.stair_path.movement_window_active", state.active)
    emitParameter(updateContext, "spark.stair_path.path", serializedPath.takeIf { it.isNotEmpty() })
    emitParameter(updateContext, "spark.stair_path.debug_path", serializedPath.takeIf { it.isNotEmpty() })
    // Version and speed hint are published only together with a non-empty path; otherwise they are
    // null, so readers never see a version without points.
    emitParameter(updateContext, "spark.stair_path.path_version", state.path.takeIf { it.isNotEmpty() }?.let { state.pathVersion })
    emitParameter(updateContext, "spark.stair_path.start_ground", state.startGround)
    emitParameter(updateContext, "spark.stair_path.end_ground", state.endGround)
    emitParameter(updateContext, "spark.stair_path.edge_world", state.edgeWorld)
    // Non-finite distances are published as null instead of NaN.
    emitParameter(updateContext, "spark.stair_path.edge_distance", state.edgeDistance.takeIf { it.isFinite() })
    emitParameter(updateContext, "spark.stair_path.descent_trigger_edge_distance", state.descentTriggerEdgeDistance.takeIf { it.isFinite() })
    emitParameter(updateContext, "spark.stair_path.descent_initial_planar_distance", state.descentInitialPlanarDistance.takeIf { it.isFinite() })
    emitParameter(updateContext, "spark.stair_path.visual_foot", state.visualFoot)
    emitParameter(updateContext, "spark.stair_path.front_effector_id", state.frontEffectorId)
    emitParameter(updateContext, "spark.stair_path.rear_effector_id", state.rearEffectorId)
    emitParameter(updateContext, "spark.stair_path.assignment.front_effector_id", state.frontEffectorId)
    emitParameter(updateContext, "spark.stair_path.assignment.rear_effector_id", state.rearEffectorId)
    // Long.MIN_VALUE is the "no generation" sentinel and is published as null.
    emitParameter(updateContext, "spark.stair_path.assignment.generation", state.assignmentGeneration.takeIf { it != Long.MIN_VALUE })
    emitParameter(updateContext, "spark.stair_path.assignment.reason", state.assignmentReason)
    emitParameter(updateContext, "spark.stair_path.last_completed_front_effector_id", state.lastCompletedFrontEffectorId)
    emitParameter(updateContext, "spark.stair_path.speed_hint", state.path.takeIf { it.isNotEmpty() }?.let { state.speedHint.toFloat() })
    emitParameter(updateContext, "spark.stair_path.last_reason", state.lastReason)
    emitParameter(updateContext, "spark.stair_path.last_blocked_reason", state.lastBlockedReason)
    emitParameter(updateContext, "spark.stair_path.descent_pending", descentPending)
}

/**
 * Same fields as publishStairPathState, plus latch and hold counters, as a persistable map. Unlike
 * the published form, the path is always a list (possibly empty), and the latched values keep NaN
 * as they are. By default the front effector follows visualFoot and the last completed front
 * follows the front effector.
 */
internal fun stairPathStateMap(
    active: Boolean,
    pathVersion: Long,
    path: List<FootPathPoint>,
    startGround: Vec3?,
    endGround: Vec3?,
    edgeWorld: Vec3?,
    edgeDistance: Double,
    descentTriggerEdgeDistance: Double = Double.NaN,
    descentInitialPlanarDistance: Double = Double.NaN,
    visualFoot: String?,
    frontEffectorId: String? = visualFoot,
    rearEffectorId: String? = null,
    assignmentGeneration: Long = Long.MIN_VALUE,
    assignmentReason: String? = null,
    lastCompletedFrontEffectorId: String? = frontEffectorId,
    speedHint: Double,
    lastReason: String,
    lastBlockedReason: String?,
    lockTicksRemaining: Int,
    latchedTargetGround: Vec3?,
    latchedEdgeWorld: Vec3?,
    latchedEdgeDistance: Double,
    latchedHeightDelta: Double,
    targetHoldTicksRemaining: Int,
    airborneHoldTicksRemaining: Int = 0,
): Map<String, Any?> = linkedMapOf(
    "active" to active,
    "path_version" to pathVersion,
    "path" to path.map(::toPathPointMap),
    "start_ground" to startGround,
    "end_ground" to endGround,
    "edge_world" to edgeWorld,
    "edge_distance" to edgeDistance.takeIf { it.isFinite() },
    "descent_trigger_edge_distance" to descentTriggerEdgeDistance.takeIf { it.isFinite() },
    "descent_initial_planar_distance" to descentInitialPlanarDistance.takeIf { it.isFinite() },
    "visual_foot" to visualFoot,
    "front_effector_id" to frontEffectorId,
    "rear_effector_id" to rearEffectorId,
    "assignment_generation" to assignmentGeneration.takeIf { it != Long.MIN_VALUE },
    "assignment_reason" to assignmentReason,
    "last_completed_front_effector_id" to lastCompletedFrontEffectorId,
    "speed_hint" to speedHint,
    "last_reason" to lastReason,
    "last_blocked_reason" to lastBlockedReason,
    "lock_ticks_remaining" to lockTicksRemaining,
    "latched_target_ground" to latchedTargetGround,
    "latched_edge_world" to latchedEdgeWorld,
    "latched_edge_distance" to latchedEdgeDistance,
    "latched_height_delta" to latchedHeightDelta,
    "target_hold_ticks_remaining" to targetHoldTicksRemaining,
    "airborne_hold_ticks_remaining" to airborneHoldTicksRemaining,
)

/**
 * Builds the one-line diagnostic for a path build; vectors and floats are formatted by
 * PredictIkReleaseDiagnostics, and null strings print as "null".
 */
internal fun stairPathBuildDetails(state: StairPathPublishState, logContext: StairPathLogContext): String =
    "pathVersion=${state.pathVersion} reason=${state.lastReason} " +
        "start=${PredictIkReleaseDiagnostics.formatVec3(state.startGround)} " +
        "target=${PredictIkReleaseDiagnostics.formatVec3(state.endGround)} " +
        "pathEnd=${PredictIkReleaseDiagnostics.formatVec3(state.path.lastOrNull()?.pointWorld)} " +
        "pathSize=${state.path.size} pathPoints=${formatStairPathPoints(state.path)} " +
        "visualFoot=${state.visualFoot ?: "null"} " +
        "front=${state.frontEffectorId ?: "null"} " +
        "rear=${state.rearEffectorId ?: "null"} " +
        "assignmentGen=${state.assignmentGeneration} " +
        "assignmentReason=${state.assignmentReason ?: "null"} " +
        "speedHint=${PredictIkReleaseDiagnostics.formatFloat(state.speedHint)} " +
        "edgeDistance=${PredictIkReleaseDiagnostics.formatFloat(logContext.edgeDistance)} " +
        "descentTriggerEdge=${PredictIkReleaseDiagnostics.formatFloat(state.descentTriggerEdgeDistance)} " +
        "descentInitialPlanar=${PredictIkReleaseDiagnostics.formatFloat(state.descentInitialPlanarDistance)} " +
        "heightDelta=${PredictIkReleaseDiagnostics.formatFloat(logContext.heightDelta)} " +
        "targetSource=${logContext.targetSource} " +
        "probeForward=${PredictIkReleaseDiagnostics.formatFloat(logContext.probeForwardProbeUsed)} " +
        "prealignProbe=${PredictIkReleaseDiagnostics.formatFloat(logContext.prealignForwardProbeUsed)} " +
        "probeLockForward=${PredictIkReleaseDiagnostics.formatFloat(logContext.probeLockForwardProbeUsed)} " +
        "rootMotionOwnsPlanar=${logContext.rootMotionOwnsPlanar} " +
        "stairPathContinuation=${logContext.stairPathContinuationActive} " +
        "buildLockFoot=${logContext.buildLockFoot ?: "null"} " +
        "buildLockRemainingSec=${PredictIkReleaseDiagnostics.formatFloat(logContext.buildLockRemainingSec)} " +
        "buildLockInitialSec=${PredictIkReleaseDiagnostics.formatFloat(logContext.buildLockInitialSec)} " +
        "buildResolvedArrivalSec=${PredictIkReleaseDiagnostics.formatFloat(logContext.buildResolvedArrivalSec)} " +
        "buildArrivalErrorSec=${PredictIkReleaseDiagnostics.formatFloat(logContext.buildArrivalErrorSec)} " +
        "buildLeftPlanted=${PredictIkReleaseDiagnostics.formatFloat(logContext.buildLeftPlanted)} " +
        "buildRightPlanted=${PredictIkReleaseDiagnostics.formatFloat(logContext.buildRightPlanted)} " +
        "buildMarkerLeftRemainingSec=${PredictIkReleaseDiagnostics.formatFloat(logContext.buildMarkerLeftRemainingSec)} " +
        "buildMarkerRightRemainingSec=${PredictIkReleaseDiagnostics.formatFloat(logContext.buildMarkerRightRemainingSec)} " +
        "heldTargetActive=${logContext.heldTargetActive} " +
        "takeoverActive=${logContext.takeoverActive} " +
        "takeoverLive=${logContext.takeoverLiveActive} " +
        "takeoverPathVersion=${logContext.takeoverPathVersion} " +
        "takeoverProgress=${PredictIkReleaseDiagnostics.formatFloat(logContext.takeoverProgress)}"

/**
 * Gathers the log context, reading takeover state from graph parameters. The path version takes
 * the first of two names that holds a long, and Long.MIN_VALUE when neither does.
 */
internal fun buildStairPathLogContext(
    context: GraphContext,
    blockedReason: String?,
    edgeDistance: Double,
    heightDelta: Double,
    takeoverActive: Boolean,
    pathStartDistance: Double,
    stairsDetected: Boolean,
    targetGround: Vec3?,
    onGround: Boolean,
    jumping: Boolean,
    wantsMove: Float,
    heldTargetActive: Boolean,
    targetSource: String,
    allowAirbornePathBuild: Boolean = false,
    continuousStairCandidate: Boolean = false,
    stairPathContinuationActive: Boolean = false,
    probeForwardProbeUsed: Float = 0.0f,
    prealignForwardProbeUsed: Float = 0.0f,
    probeLockForwardProbeUsed: Float = 0.0f,
): StairPathLogContext = StairPathLogContext(
    blockedReason = blockedReason,
    edgeDistance = edgeDistance,
    heightDelta = heightDelta,
    takeoverActive = takeoverActive,
    takeoverLiveActive = context.readBooleanParam(arrayOf("spark.stair_path.takeover.live_active")),
    takeoverPathVersion = readLongParam(
        context,
        arrayOf(
            "spark.stair_path.takeover.path_version",
            "spark.predict_ik.root_motion_takeover.path_version",
        ),
    ),
    takeoverProgress = context.readDoubleParam(
        arrayOf(
            "spark.stair_path.takeover.progress",
            "spark.predict_ik.root_motion_takeover.progress",
        ),
        default = Double.NaN,
    ).takeIf { it.isFinite() }?.toFloat(),
    pathStartDistance = pathStartDistance,
    stairsDetected = stairsDetected,
    targetGround = targetGround,
    onGround = onGround,
    jumping = jumping,
    wantsMove = wantsMove,
    heldTargetActive = heldTargetActive,
    targetSource = targetSource,
    allowAirbornePathBuild = allowAirbornePathBuild,
    continuousStairCandidate = continuousStairCandidate,
    stairPathContinuationActive = stairPathContinuationActive,
    probeForwardProbeUsed = probeForwardProbeUsed,
    prealignForwardProbeUsed = prealignForwardProbeUsed,
    probeLockForwardProbeUsed = probeLockForwardProbeUsed,
    rootMotionOwnsPlanar = context.readBooleanParam(arrayOf("spark.root_motion.owns_planar")),
    buildLockFoot = context.readStringParam(arrayOf("spark.predict_ik.prealign.lock_foot")).takeIf { it.isNotBlank() },
    buildLockRemainingSec = context.readDoubleParam(arrayOf("spark.predict_ik.prealign.lock_remaining_sec"), Double.NaN)
        .takeIf { it.isFinite() },
    buildLockInitialSec = context.readDoubleParam(arrayOf("spark.predict_ik.prealign.lock_initial_sec"), Double.NaN)
        .takeIf { it.isFinite() },
    buildResolvedArrivalSec = context.readDoubleParam(arrayOf("spark.predict_ik.prealign.resolved_arrival_sec"), Double.NaN)
        .takeIf { it.isFinite() },
    buildArrivalErrorSec = context.readDoubleParam(arrayOf("spark.predict_ik.prealign.arrival_error_sec"), Double.NaN)
        .takeIf { it.isFinite() },
    buildLeftPlanted = (context.curves["spark_foot_planted_left"]?.toDouble()),
    buildRightPlanted = (context.curves["spark_foot_planted_right"]?.toDouble()),
    buildMarkerLeftRemainingSec = context.readDoubleParam(arrayOf("spark.predict_ik.foot_phase.marker_left_remaining_sec"), Double.NaN)
        .takeIf { it.isFinite() },
    buildMarkerRightRemainingSec = context.readDoubleParam(arrayOf("spark.predict_ik.foot_phase.marker_right_remaining_sec"), Double.NaN)
        .takeIf { it.isFinite() },
)

/**
 * Diagnostic line for a build blocked before the path start; it prints the reason together with
 * every input that gates the build.
 */
internal fun stairPathBlockedInsideStartDetails(
    logContext: StairPathLogContext,
): String = "blocked=${logContext.blockedReason} edgeDistance=${PredictIkReleaseDiagnostics.formatFloat(logContext.edgeDistance)} " +
    "pathStart=${PredictIkReleaseDiagnostics.formatFloat(logContext.pathStartDistance)} " +
    "stairsDetected=${logContext.stairsDetected} target=${PredictIkReleaseDiagnostics.formatVec3(logContext.targetGround)} " +
    "onGround=${logContext.onGround} jumping=${logContext.jumping} " +
    "wantsMove=${PredictIkReleaseDiagnostics.formatFloat(logContext.wantsMove)} " +
    "heightDelta=${PredictIkReleaseDiagnostics.formatFloat(logContext.heightDelta)} " +
    "targetSource=${logContext.targetSource} " +
    "heldTargetActive=${logContext.heldTargetActive} " +
    "allowAirbornePathBuild=${logContext.allowAirbornePathBuild} " +
    "continuousStairCandidate=${logContext.continuousStairCandidate} " +
    "stairPathContinuation=${logContext.stairPathContinuationActive} " +
    "probeForward=${PredictIkReleaseDiagnostics.formatFloat(logContext.probeForwardProbeUsed)} " +
    "prealignProbe=${PredictIkReleaseDiagnostics.formatFloat(logContext.prealignForwardProbeUsed)} " +
    "probeLockForward=${PredictIkReleaseDiagnostics.formatFloat(logContext.probeLockForwardProbeUsed)} " +
    "rootMotionOwnsPlanar=${logContext.rootMotionOwnsPlanar} " +
    "takeoverActive=${logContext.takeoverActive} " +
    "takeoverLive=${logContext.takeoverLiveActive} " +
    "takeoverPathVersion=${logContext.takeoverPathVersion} " +
    "takeoverProgress=${PredictIkReleaseDiagnostics.formatFloat(logContext.takeoverProgress)}"

/**
 * Picks the visual foot in order of precedence: an explicit prealign lock, then the planted
 * curves, then the foot-phase marker times, then the previous choice. The result is only ever
 * "left", "right" or null.
 */
internal fun resolveStairPathVisualFoot(
    context: GraphContext,
    previousVisualFoot: String? = null,
): String? {
    // The lock is matched case-insensitively; values other than left or right are ignored, and the
    // later sources are used instead.
    val explicitLock = context.readStringParam(arrayOf("spark.predict_ik.prealign.lock_foot"))
        .takeIf { it.isNotBlank() }
        ?.lowercase()
        ?.takeIf { it == "left" || it == "right" }
    if (explicitLock != null) return explicitLock

    // The swinging foot is the one lifted while the other stays planted.
    val leftPlanted = context.curves["spark_foot_planted_left"]?.toDouble()
    val rightPlanted = context.curves["spark_foot_planted_right"]?.toDouble()
    // This decides only when exactly one foot is planted (threshold 0.5). Example: left 0.2 and
    // right 0.9 give "left"; both planted or both lifted fall through.
    if (leftPlanted != null && rightPlanted != null) {
        when {
            leftPlanted <= 0.5 && rightPlanted > 0.5 -> return "left"
            rightPlanted <= 0.5 && leftPlanted > 0.5 -> return "right"
        }
    }

    val leftRemaining = context.readDoubleParam(
        arrayOf("spark.predict_ik.foot_phase.marker_left_remaining_sec"),
        Double.NaN,
    ).takeIf { it.isFinite() && it >= 0.0 }
    val rightRemaining = context.readDoubleParam(
        arrayOf("spark.predict_ik.foot_phase.marker_right_remaining_sec"),
        Double.NaN,
    ).takeIf { it.isFinite() && it >= 0.0 }
    // The foot whose marker has less time remaining is chosen, and ties go to "left". Negative or
    // non-finite times disable this rule.
    if (leftRemaining != null && rightRemaining != null) {
        return if (leftRemaining <= rightRemaining) "left" else "right"
    }

    // Falls back to the previous foot only when it is a valid side, so the function returns null
    // when nothing is known.
    return previousVisualFoot?.takeIf { it == "left" || it == "right" }
}

/**
 * Diagnostic line written when the stair path is cleared.
 */
internal fun stairPathClearDetails(
    previousPathVersion: Long,
    currentReason: String,
    blockedReason: String?,
    targetSource: String,
    takeoverActive: Boolean,
): String = "previousPathVersion=$previousPathVersion reason=$currentReason blocked=${blockedReason ?: "null"} " +
    "targetSource=$targetSource takeoverActive=$takeoverActive"

/**
 * Allows an airborne update to keep the previous path only if that path was an ascent, still has
 * lock or airborne hold ticks, and movement continues without a jump.
 */
internal fun shouldAllowStairAirborneContinuation(
    previousPathUsable: Boolean,
    previousHeightDelta: Double,
    previousLockTicksRemaining: Int,
    previousAirborneHoldTicksRemaining: Int = 0,
    wantsMove: Float,
    minMoveIntent: Float,
    jumping: Boolean,
    minStepRise: Double,
): Boolean {
    // The rise check has 1e-4 of slack. Example: with minStepRise 0.25, a previous delta of 0.2499
    // still counts as an ascent.
    val previousIsAscent = previousHeightDelta.isFinite() &&
        previousHeightDelta >= minStepRise - 1.0E-4
    return previousPathUsable &&
        previousIsAscent &&
        (previousLockTicksRemaining > 0 || previousAirborneHoldTicksRemaining > 0) &&
        wantsMove >= minMoveIntent &&
        !jumping
}

/**
 * Holds an active ascent path through short airborne updates, but only while airborne hold ticks
 * remain and the blocked reason is one that a brief loss of ground or probe contact would cause.
 */
internal fun shouldHoldActiveAscentStairPathDuringAirborne(
    previousPathUsable: Boolean,
    previousHeightDelta: Double,
    previousAirborneHoldTicksRemaining: Int,
    blockedReason: String?,
    onGround: Boolean,
    jumping: Boolean,
    wantsMove: Float,
    minMoveIntent: Float,
    minStepRise: Double,
): Boolean {
    if (onGround || jumping || wantsMove < minMoveIntent || previousAirborneHoldTicksRemaining <= 0) return false
    if (!previousPathUsable) return false
    // Written as a negated less-than, but together with the finite check this is the same as delta
    // >= minStepRise - 1e-4.
    val previousIsAscent = previousHeightDelta.isFinite() &&
        !(previousHeightDelta < minStepRise - 1.0E-4)
    if (!previousIsAscent) return false
    // Other blocked reasons, such as jumping or step_too_high, end the hold even in mid-air.
    return when (blockedReason) {
        "airborne", "stairs_not_detected", "missing_target_ground" -> true
        else -> false
    }
}

/**
 * Allows building a new ascent path while airborne when there is a continuous candidate or forward
 * probe evidence and the edge lies between just behind the body and the path start distance.
 * Example: pathStart 0.6 with edge 0.55 gives true; an edge of 0.7 gives false.
 */
internal fun shouldAllowContinuousStairAirbornePathBuild(
    continuousStairCandidate: Boolean,
    heightDelta: Double,
    edgeDistance: Double,
    pathStartDistance: Double,
    wantsMove: Float,
    minMoveIntent: Float,
    jumping: Boolean,
    minStepRise: Double,
    forwardProbeEvidence: Boolean = false,
): Boolean {
    if (!continuousStairCandidate && !forwardProbeEvidence) return false
    if (jumping || wantsMove < minMoveIntent) return false
    if (!heightDelta.isFinite() || heightDelta < minStepRise - 1.0E-4) return false
    if (!edgeDistance.isFinite() || !pathStartDistance.isFinite()) return false
    if (edgeDistance < -1.0E-4) return false
    return edgeDistance <= pathStartDistance + 1.0E-4
}

/**
 * While the mesh recovery is not visible there is no extra restriction. While it is visible, a
 * build needs one of five reasons to continue and must target an ascent at or above the minimum
 * rise; step-down targets are always refused here.
 */
internal fun shouldAllowStairPathBuildDuringMeshRecovery(
    meshRecoveryVisible: Boolean,
    recoveryProbeGrace: Boolean,
    targetGround: Vec3?,
    heightDelta: Double,
    minStepRise: Double,
    wantsMove: Float,
    minMoveIntent: Float,
    jumping: Boolean,
    stepDownTarget: Boolean,
    stairPathContinuationActive: Boolean,
    continuousStairCandidate: Boolean,
    previousAscentPath: Boolean,
    heldTargetActive: Boolean,
): Boolean {
    if (!meshRecoveryVisible) return true
    if (!recoveryProbeGrace &&
        !stairPathContinuationActive &&
        !continuousStairCandidate &&
        !previousAscentPath &&
        !heldTargetActive
    ) {
        return false
    }
    if (targetGround == null ||
        stepDownTarget ||
        jumping ||
        wantsMove < minMoveIntent ||
        !heightDelta.isFinite() ||
        heightDelta < minStepRise - 1.0E-4
    ) {
        return false
    }
    return true
}

/**
 * Widens the path start distance for continuing ascents so that a next step seen farther ahead can
 * start a path at once. For all other cases the sanitized base is returned, with negative or
 * non-finite values read as 0.
 */
internal fun resolveStairPathEffectiveStartDistance(
    basePathStartDistance: Double,
    continuationPathStartDistance: Double,
    previousPathUsable: Boolean,
    previousHeightDelta: Double,
    currentHeightDelta: Double,
    stairPathContinuationActive: Boolean,
    wantsMove: Float,
    minMoveIntent: Float,
    jumping: Boolean,
    minStepRise: Double,
    probeForwardProbeUsed: Float = 0.0f,
    prealignForwardProbeUsed: Float = 0.0f,
    probeLockForwardProbeUsed: Float = 0.0f,
    targetSource: StairTargetSource = StairTargetSource.NONE,
    rootMotionOwnsPlanar: Boolean = false,
): Double {
    val base = basePathStartDistance.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
    val currentAscentTarget = currentHeightDelta.isFinite() &&
        currentHeightDelta >= minStepRise - 1.0E-4
    if (!currentAscentTarget ||
        jumping ||
        wantsMove < minMoveIntent
    ) {
        return base
    }
    val previousIsAscent = previousPathUsable &&
        previousHeightDelta.isFinite() &&
        previousHeightDelta >= minStepRise - 1.0E-4
    // Example: base 0.6, continuation 0.9, forward probe 1.2 and no lock probe give 1.2. Only the
    // forward and lock probe distances count toward reach here.
    if (previousIsAscent || stairPathContinuationActive) {
        val continuationBase = continuationPathStartDistance
            .takeIf { it.isFinite() && it > 0.0 }
            ?: base
        val probeReach = listOf(
            probeForwardProbeUsed.toDouble(),
            probeLockForwardProbeUsed.toDouble(),
        )
            .mapNotNull { probe -> probe.takeIf { it.isFinite() && it > 0.0 } }
            .maxOrNull()
            ?: base
        return maxOf(base, continuationBase, probeReach)
    }
    return base
}

/**
 * Picks the stair target, preferring raw evidence over prealign over the held latch, and returns
 * the latch to carry into the next update. Raw and prealign hits reset the hold to
 * targetHoldTicks; a latched update counts down. Example: with 6 hold ticks, a raw hit stores 6,
 * and a following update with no usable evidence but an active latch reports LATCHED and stores 5.
 */
internal fun selectStairPathTarget(
    rawEvidence: StairProbeEvidence,
    prealignEvidence: StairProbeEvidence,
    previousLatch: StairTargetLatch,
    targetHoldTicks: Int,
    minStepRise: Double,
    minStepDrop: Double = Double.POSITIVE_INFINITY,
    onGround: Boolean,
    jumping: Boolean,
    allowAirborneContinuation: Boolean = false,
): StairTargetSelection {
    val rawUsable = rawEvidence.isUsable(minStepRise, minStepDrop)
    // Prealign is considered only when raw evidence fails, and the latch only when neither is
    // usable, so at most one source is active.
    val prealignUsable = !rawUsable && prealignEvidence.isUsable(minStepRise, minStepDrop)
    val currentUsable = rawUsable || prealignUsable
    val latchedUsable = !currentUsable && previousLatch.isActive(onGround, jumping, allowAirborneContinuation)
    val source = when {
        rawUsable -> StairTargetSource.RAW
        prealignUsable -> StairTargetSource.PREALIGN
        latchedUsable -> StairTargetSource.LATCHED
        else -> StairTargetSource.NONE
    }
    val nextLatch = when (source) {
        StairTargetSource.RAW -> StairTargetLatch(
            targetGround = rawEvidence.targetGround,
            edgeWorld = rawEvidence.edgeWorld,
            edgeDistance = rawEvidence.edgeDistance,
            heightDelta = rawEvidence.heightDelta,
            holdTicksRemaining = targetHoldTicks,
        )
        StairTargetSource.PREALIGN -> StairTargetLatch(
            targetGround = prealignEvidence.targetGround,
            edgeWorld = prealignEvidence.edgeWorld,
            edgeDistance = prealignEvidence.edgeDistance,
            heightDelta = prealignEvidence.heightDelta,
            holdTicksRemaining = targetHoldTicks,
        )
        // The countdown stops at 0; whether a latch at 0 still counts as active is decided by
        // isActive.
        StairTargetSource.LATCHED -> previousLatch.copy(
            holdTicksRemaining = (previousLatch.holdTicksRemaining - 1).coerceAtLeast(0),
        )
        // With no source, the latch is cleared to a default StairTargetLatch.
        StairTargetSource.NONE -> StairTargetLatch()
    }
    return StairTargetSelection(
        stairsDetected = currentUsable || latchedUsable,
        targetGround = when (source) {
            StairTargetSource.RAW -> rawEvidence.targetGround
            StairTargetSource.PREALIGN -> prealignEvidence.targetGround
            StairTargetSource.LATCHED -> previousLatch.targetGround
            StairTargetSource.NONE -> null
        },
        edgeWorld = when (source) {
            StairTargetSource.RAW -> rawEvidence.edgeWorld
            StairTargetSource.PREALIGN -> prealignEvidence.edgeWorld
            StairTargetSource.LATCHED -> previousLatch.edgeWorld
            StairTargetSource.NONE -> rawEvidence.edgeWorld
        },
        edgeDistance = when (source) {
            StairTargetSource.RAW -> rawEvidence.edgeDistance
            StairTargetSource.PREALIGN -> prealignEvidence.edgeDistance
            StairTargetSource.LATCHED -> previousLatch.edgeDistance
            StairTargetSource.NONE -> rawEvidence.edgeDistance
        },
        heightDelta = when (source) {
            StairTargetSource.RAW -> rawEvidence.heightDelta
            StairTargetSource.PREALIGN -> prealignEvidence.heightDelta
            StairTargetSource.LATCHED -> previousLatch.heightDelta
            StairTargetSource.NONE -> rawEvidence.heightDelta
        },
        source = source,
        heldTargetActive = latchedUsable,
        nextLatch = nextLatch,
    )
}

/**
 * Returns the first reason that blocks a path build, or null when a build may go ahead; the order
 * of the checks decides which reason is reported. A step-down is recognised only when minStepDrop
 * is finite and heightDelta <= -minStepDrop + 1e-4. With the default infinite minStepDrop, any
 * drop is reported as flat_ground.
 */
internal fun resolveStairPathBuildBlockedReason(
    enabled: Boolean,
    stairsDetected: Boolean,
    onGround: Boolean,
    jumping: Boolean,
    wantsMove: Float,
    minMoveIntent: Float,
    edgeDistance: Double,
    pathStartDistance: Double,
    heightDelta: Double,
    minStepRise: Double,
    maxStepHeight: Double,
    minStepDrop: Double = Double.POSITIVE_INFINITY,
    maxStepDrop: Double = maxStepHeight,
    descentPathStartDistance: Double = Double.NaN,
    descentContactLength: Double = Double.NaN,
    allowAirborneContinuation: Boolean = false,
): String? = when {
    !enabled -> "disabled"
    !stairsDetected -> "stairs_not_detected"
    !onGround && !allowAirborneContinuation -> "airborne"
    jumping -> "jumping"
    wantsMove < minMoveIntent -> "idle_no_move"
    !edgeDistance.isFinite() -> "invalid_edge_distance"
    !heightDelta.isFinite() -> "invalid_height_delta"
    // A negative edge distance, meaning the body has reached or passed the edge, is tolerated only
    // for a step-down.
    run {
        val allowsStepDown = minStepDrop.isFinite() && heightDelta <= -minStepDrop + 1.0E-4
        !allowsStepDown && edgeDistance < -1.0E-4
    } -> "negative_edge_distance"
    // For a step-down the nearer of the path start and the descent start is used. Example:
    // pathStart 0.6, descentStart -0.1 and edge 0.2 are blocked as
    // "descent_contact_start_distance", which is the pending-descent state.
    run {
        val allowsStepDown = minStepDrop.isFinite() && heightDelta <= -minStepDrop + 1.0E-4
        val descentStartDistance = descentPathStartDistance.takeIf { it.isFinite() }
        val effectivePathStartDistance = when {
            allowsStepDown && descentStartDistance != null -> minOf(pathStartDistance, descentStartDistance)
            else -> pathStartDistance
        }
        edgeDistance > effectivePathStartDistance + 1.0E-4
    } -> {
        val allowsStepDown = minStepDrop.isFinite() && heightDelta <= -minStepDrop + 1.0E-4
        when {
            allowsStepDown &&
                descentPathStartDistance.isFinite() &&
                descentPathStartDistance <= pathStartDistance + 1.0E-4 -> "descent_contact_start_distance"
            else -> "path_start_distance"
        }
    }
    // Example: descentStart -0.1 and contact length 0.2 give "descent_contact_window_missed" once
    // the edge falls below -0.1 - 0.2 - 0.03 - 1e-4, about -0.3301.
    run {
        val allowsStepDown = minStepDrop.isFinite() && heightDelta <= -minStepDrop + 1.0E-4
        val descentStartDistance = descentPathStartDistance.takeIf { it.isFinite() }
        val contactLength = descentContactLength.takeIf { it.isFinite() && it > 1.0E-4 }
        // The edge has already moved past the point where the remaining contact could still start the descent.
        allowsStepDown &&
            descentStartDistance != null &&
            contactLength != null &&
            edgeDistance < descentStartDistance - contactLength - STAIR_TAKEOVER_DESCENT_LATE_WINDOW_TOLERANCE - 1.0E-4
    } -> "descent_contact_window_missed"
    !(minStepDrop.isFinite() && heightDelta <= -minStepDrop + 1.0E-4) &&
        heightDelta < minStepRise - 1.0E-4 -> "flat_ground"
    // maxStepDrop defaults to maxStepHeight, and there is 0.10 of slack. A missing or non-positive
    // limit always blocks a descent as step_too_low.
    minStepDrop.isFinite() && heightDelta <= -minStepDrop + 1.0E-4 -> {
        val descentLimit = maxStepDrop.takeIf { it.isFinite() && it > 0.0 }
        if (descentLimit == null || -heightDelta > descentLimit + 0.10) "step_too_low" else null
    }
    // Ascent gets the same 0.10 of slack. Example: with maxStepHeight 1.0, a rise of 1.05 is
    // allowed and 1.11 is blocked.
    heightDelta > maxStepHeight + 0.10 -> "step_too_high"
    else -> null
}

/**
 * Only the waiting-for-descent-contact reason counts as pending. publishStairPathState exposes the
 * result as descent_pending.
 */
internal fun isGenericStairDescentPendingBlockedReason(reason: String?): Boolean =
    reason == "descent_contact_start_distance"

/**
 * Builds the takeover foot path from start to target. Targets more than 0.05 below the start go to
 * the descent builder, which ignores the margin, forceVertical and tight arguments. Example
 * ascent: start (0,64,0), target (0.5,65,0), edge 0.1. The target is lifted to y 65.05, the tight
 * rule applies, and the end is pushed to x 0.58 and then capped to x 0.30. The lift point becomes
 * (0,65.05,0), giving start t0, lift t0.5, end t1.
 */
internal fun buildStairTakeoverPath(
    startGround: Vec3,
    targetGround: Vec3,
    targetYMargin: Double = DEFAULT_STAIR_TAKEOVER_TARGET_Y_MARGIN,
    edgeDistance: Double = Double.NaN,
    descentUpperEdgeWorld: Vec3? = null,
    descentCollisionHalfLength: Double = Double.NaN,
    descentRemainingContactFraction: Double = DEFAULT_STAIR_TAKEOVER_DESCENT_REMAINING_CONTACT_FRACTION,
    forceVertical: Boolean = false,
    tightPlanarInset: Double = DEFAULT_STAIR_TAKEOVER_TIGHT_PLANAR_INSET,
    tightCollisionPlanarBackoff: Double = DEFAULT_STAIR_TAKEOVER_TIGHT_COLLISION_PLANAR_BACKOFF,
): List<FootPathPoint> {
    if (!isFiniteVec3(startGround) || !isFiniteVec3(targetGround)) return emptyList()
    if (targetGround.y < startGround.y - STAIR_TAKEOVER_DESCENT_MIN_DROP) {
        return buildStairDescentTakeoverPath(
            startGround = startGround,
            targetGround = targetGround,
            edgeDistance = edgeDistance,
            upperEdgeWorld = descentUpperEdgeWorld,
            collisionHalfLength = descentCollisionHalfLength,
            remainingContactFraction = descentRemainingContactFraction,
            edgeClearance = DEFAULT_STAIR_TAKEOVER_DESCENT_EDGE_CLEARANCE,
        )
    }
    // A non-positive or non-finite margin becomes 0, and larger margins are capped at 0.05. The
    // lift applies only to rising targets.
    val safeMargin = targetYMargin
        .takeIf { it.isFinite() && it > 0.0 }
        ?.coerceAtMost(MAX_STAIR_TAKEOVER_TARGET_Y_MARGIN)
        ?: 0.0
    val liftedTarget = when {
        targetGround.y > startGround.y + 1.0E-4 && safeMargin > 0.0 -> targetGround.add(0.0, safeMargin, 0.0)
        else -> targetGround
    }
    val planarDistance = planarDistance(startGround, liftedTarget)
    // The tight vertical shape is used when forced, or when the body is already right at the
    // riser.
    val buildVerticalTightPath = forceVertical ||
        shouldBuildTightStairVerticalTakeoverPath(
            edgeDistance = edgeDistance,
            planarDistance = planarDistance,
            heightDelta = liftedTarget.y - startGround.y,
        )
    val effectiveTargetWorld = when {
        buildVerticalTightPath -> resolveTightStairTakeoverEndPoint(
            start = startGround,
            target = liftedTarget,
            inset = tightPlanarInset,
            maxPlanarTravel = tightCollisionPlanarBackoff,
        )
        else -> liftedTarget
    }
    // A path whose end coincides with its start yields no path at all.
    if (startGround.distanceTo(effectiveTargetWorld) <= 1.0E-4) return emptyList()
    val out = mutableListOf(
        FootPathPoint(
            t = 0.0f,
            pointWorld = startGround,
            normalWorld = Vec3(0.0, 1.0, 0.0),
        ),
    )
    // The lift point is dropped when it coincides with the start, and the final point when it
    // coincides with the last point, so a path always has two or three distinct points.
    if (buildVerticalTightPath) {
        // Rise to the step height before the collision box reaches the riser.
        val liftPoint = resolveStairTakeoverLiftBeforeRiserPoint(
            start = startGround,
            riserTarget = liftedTarget,
            targetY = effectiveTargetWorld.y,
            edgeDistance = edgeDistance,
            collisionPlanarBackoff = tightCollisionPlanarBackoff,
        )
        if (out.last().pointWorld.distanceTo(liftPoint) > 1.0E-4) {
            out += FootPathPoint(
                t = STAIR_TAKEOVER_VERTICAL_PATH_LIFT_T,
                pointWorld = liftPoint,
                normalWorld = Vec3(0.0, 1.0, 0.0),
            )
        }
    }
    if (out.last().pointWorld.distanceTo(effectiveTargetWorld) > 1.0E-4) {
        out += FootPathPoint(
            t = 1.0f,
            pointWorld = effectiveTargetWorld,
            normalWorld = Vec3(0.0, 1.0, 0.0),
        )
    }
    // A path needs at least two points; otherwise an empty list is returned, which callers treat
    // as no path.
    return if (out.size >= 2) out else emptyList()
}

/**
 * Turns the descent geometry into points: the upper start at t0, the upper edge at the computed t,
 * and the lower target at t1. Points that coincide with the previous one are skipped, and fewer
 * than two points give an empty list.
 */
internal fun buildStairDescentTakeoverPath(
    startGround: Vec3,
    targetGround: Vec3,
    edgeDistance: Double = Double.NaN,
    upperEdgeWorld: Vec3? = null,
    collisionHalfLength: Double = Double.NaN,
    remainingContactFraction: Double = DEFAULT_STAIR_TAKEOVER_DESCENT_REMAINING_CONTACT_FRACTION,
    edgeClearance: Double = DEFAULT_STAIR_TAKEOVER_DESCENT_EDGE_CLEARANCE,
): List<FootPathPoint> {
    val geometry = resolveStairDescentTakeoverPathGeometry(
        startGround = startGround,
        targetGround = targetGround,
        edgeDistance = edgeDistance,
        upperEdgeWorld = upperEdgeWorld,
        collisionHalfLength = collisionHalfLength,
        remainingContactFraction = remainingContactFraction,
        edgeClearance = edgeClearance,
    ) ?: return emptyList()
    val out = mutableListOf(
        FootPathPoint(
            t = 0.0f,
            pointWorld = geometry.upperStart,
            normalWorld = Vec3(0.0, 1.0, 0.0),
        ),
    )
    if (out.last().pointWorld.distanceTo(geometry.upperEdge) > 1.0E-4) {
        out += FootPathPoint(
            t = geometry.upperSegmentProgress,
            pointWorld = geometry.upperEdge,
            normalWorld = Vec3(0.0, 1.0, 0.0),
        )
    }
    if (out.last().pointWorld.distanceTo(geometry.lowerTarget) > 1.0E-4) {
        out += FootPathPoint(
            t = 1.0f,
            pointWorld = geometry.lowerTarget,
            normalWorld = Vec3(0.0, 1.0, 0.0),
        )
    }
    return if (out.size >= 2) out else emptyList()
}

/**
 * Computes the descent path geometry, or null when the target is not a real drop, the planar
 * offset is zero, the direction cannot be found, or the edge is not yet past the trigger point.
 * Example: half length 0.3, fraction 1/3, signed edge -0.15, probed edge given. The trigger is
 * -0.1, so the path may start; upperStart ends 0.2 behind the edge and the lower target 0.5 past
 * it. That gives progress 0.2/0.7, about 0.286.
 */
private fun resolveStairDescentTakeoverPathGeometry(
    startGround: Vec3,
    targetGround: Vec3,
    edgeDistance: Double,
    upperEdgeWorld: Vec3?,
    collisionHalfLength: Double,
    remainingContactFraction: Double,
    edgeClearance: Double,
): StairDescentTakeoverPathGeometry? {
    if (!isFiniteVec3(startGround) || !isFiniteVec3(targetGround)) return null
    if (targetGround.y >= startGround.y - STAIR_TAKEOVER_DESCENT_MIN_DROP) return null
    val finiteStairsEdgeDistance = edgeDistance.takeIf(Double::isFinite)
    val rawDx = targetGround.x - startGround.x
    val rawDz = targetGround.z - startGround.z
    val rawDistance = sqrt(rawDx * rawDx + rawDz * rawDz)
    if (!rawDistance.isFinite() || rawDistance <= 1.0E-4) return null
    val slopeDirection = resolveStairDescentTakeoverPathDirection(
        startGround = startGround,
        targetGround = targetGround,
        upperEdgeWorld = upperEdgeWorld,
        signedEdgeDistance = finiteStairsEdgeDistance,
    ) ?: return null
    val dirX = slopeDirection.first
    val dirZ = slopeDirection.second
    val safeCollisionHalfLength = collisionHalfLength
        .takeIf { it.isFinite() && it > 1.0E-4 }
    val safeContactFraction = remainingContactFraction
        .takeIf { it.isFinite() }
        ?.coerceIn(MIN_STAIR_TAKEOVER_DESCENT_CONTACT_FRACTION, MAX_STAIR_TAKEOVER_DESCENT_CONTACT_FRACTION)
        ?: DEFAULT_STAIR_TAKEOVER_DESCENT_REMAINING_CONTACT_FRACTION
    val safeEdgeClearance = edgeClearance
        .takeIf { it.isFinite() && it > 0.0 }
        ?.coerceAtMost(MAX_STAIR_TAKEOVER_DESCENT_EDGE_CLEARANCE)
        ?: 0.0
    // Example: half length 0.3 with fraction 1/3 gives a trigger of -0.1, so an edge of -0.05
    // returns null and -0.15 continues. This is the same value as startEdgeDistance from
    // resolveStairDescentTriggerWindow.
    if (finiteStairsEdgeDistance != null && safeCollisionHalfLength != null) {
        // Too early: less than the remaining contact fraction of the collision box has passed the edge.
        val triggerEdgeDistance = -safeCollisionHalfLength * (1.0 - 2.0 * safeContactFraction)
        if (finiteStairsEdgeDistance > triggerEdgeDistance + 1.0E-4) return null
    }
    val startTravel = resolveStairDescentUpperStartTravel(
        signedEdgeDistance = finiteStairsEdgeDistance,
        halfCollisionLength = safeCollisionHalfLength,
        rawDistance = rawDistance,
    )
    // The first guess for the upper start is at or behind the start along the slope direction,
    // keeping the start height.
    var upperStart = Vec3(
        startGround.x + dirX * startTravel,
        startGround.y,
        startGround.z + dirZ * startTravel,
    )
    val upperEdge = resolveStairDescentUpperEdgePoint(
        startGround = startGround,
        upperStart = upperStart,
        targetGround = targetGround,
        dirX = dirX,
        dirZ = dirZ,
        rawDistance = rawDistance,
        signedEdgeDistance = finiteStairsEdgeDistance,
        edgeClearance = safeEdgeClearance,
        upperEdgeWorld = upperEdgeWorld,
    )
    // When a probed edge exists, the upper start is placed exactly one remaining-contact length
    // behind it, at the edge's height. This overrides the first guess, so the upper segment length
    // equals the contact length. Without a half length, the distance of the first guess to the
    // edge is used.
    val hasStairsUpperEdge = upperEdgeWorld != null && isFiniteVec3(upperEdgeWorld)
    if (hasStairsUpperEdge && finiteStairsEdgeDistance != null && finiteStairsEdgeDistance < 0.0) {
        val contactLength = safeCollisionHalfLength?.let {
            resolveStairDescentRemainingContactLength(
                halfCollisionLength = it,
                remainingContactFraction = safeContactFraction,
            )
        } ?: planarDistance(upperStart, upperEdge)
        upperStart = Vec3(
            upperEdge.x - dirX * contactLength,
            upperEdge.y,
            upperEdge.z - dirZ * contactLength,
        )
    } else if (hasStairsUpperEdge && safeCollisionHalfLength != null) {
        val contactLength = resolveStairDescentRemainingContactLength(
            halfCollisionLength = safeCollisionHalfLength,
            remainingContactFraction = safeContactFraction,
        ) ?: planarDistance(upperStart, upperEdge)
        upperStart = Vec3(
            upperEdge.x - dirX * contactLength,
            upperEdge.y,
            upperEdge.z - dirZ * contactLength,
        )
    }
    val lowerTarget = resolveStairDescentLowerTargetPoint(
        upperEdge = upperEdge,
        targetGround = targetGround,
        dirX = dirX,
        dirZ = dirZ,
    )
    // Progress is the upper segment's share of the planar length; a NaN share uses 0.35. It is
    // clamped to at most 0.85 and then to the 0.20 to 0.45 t range.
    val totalDescentDistance = planarDistance(upperStart, lowerTarget)
    if (!totalDescentDistance.isFinite() || totalDescentDistance <= 1.0E-4) return null
    val upperEdgeProgress = (planarDistance(upperStart, upperEdge) / totalDescentDistance)
        .takeIf { it.isFinite() }
        ?.coerceIn(0.0, STAIR_TAKEOVER_DESCENT_MAX_EDGE_PROGRESS)
        ?: STAIR_TAKEOVER_DESCENT_DEFAULT_EDGE_PROGRESS
    val upperSegmentProgress = upperEdgeProgress
        .toFloat()
        .coerceIn(STAIR_TAKEOVER_DESCENT_MIN_EDGE_T, STAIR_TAKEOVER_DESCENT_MAX_EDGE_T)
    return StairDescentTakeoverPathGeometry(
        upperStart = upperStart,
        upperEdge = upperEdge,
        lowerTarget = lowerTarget,
        upperSegmentProgress = upperSegmentProgress,
    )
}

/**
 * Returns the planar unit direction of the descent, taken from the probed edge when its distance
 * from the start matches the signed edge distance; otherwise the direction from start to target is
 * used.
 */
private fun resolveStairDescentTakeoverPathDirection(
    startGround: Vec3,
    targetGround: Vec3,
    upperEdgeWorld: Vec3?,
    signedEdgeDistance: Double?,
): Pair<Double, Double>? {
    val finiteUpperEdge = upperEdgeWorld?.takeIf(::isFiniteVec3)
    val finiteSignedEdge = signedEdgeDistance
        ?.takeIf { it.isFinite() && abs(it) > 1.0E-4 }
    if (finiteUpperEdge != null && finiteSignedEdge != null) {
        // Derive the direction from the probed edge when it lies where the signed edge distance says it should.
        val edgeDx = finiteUpperEdge.x - startGround.x
        val edgeDz = finiteUpperEdge.z - startGround.z
        val edgePlanarDistance = sqrt(edgeDx * edgeDx + edgeDz * edgeDz)
        val expectedDistance = abs(finiteSignedEdge)
        // The tolerance is the larger of 0.05 and 35% of the expected distance. Example: a signed
        // distance of -0.15 allows a measured distance within 0.0525 of 0.15.
        val edgeDirectionTolerance = maxOf(0.05, expectedDistance * 0.35)
        if (edgePlanarDistance.isFinite() &&
            edgePlanarDistance > 1.0E-4 &&
            abs(edgePlanarDistance - expectedDistance) <= edgeDirectionTolerance
        ) {
            // Dividing by the signed distance flips the vector when the edge is behind the start,
            // so the result always points down the slope. Example: an edge at x -0.15 with signed
            // -0.15 gives direction +x.
            val derivedDx = edgeDx / finiteSignedEdge
            val derivedDz = edgeDz / finiteSignedEdge
            val derivedLength = sqrt(derivedDx * derivedDx + derivedDz * derivedDz)
            if (derivedLength.isFinite() && derivedLength > 1.0E-4) {
                return derivedDx / derivedLength to derivedDz / derivedLength
            }
        }
    }
    val dx = targetGround.x - startGround.x
    val dz = targetGround.z - startGround.z
    val length = sqrt(dx * dx + dz * dz)
    if (!length.isFinite() || length <= 1.0E-4) return null
    return dx / length to dz / length
}

/**
 * Places the lower target a fixed distance past the upper edge along the slope, at the target's
 * height. A finite positive forwardDistance (0.5 by default) is used as it is. Only otherwise does
 * it use the target's projection onto the direction, kept to at least the minimum forward
 * distance.
 */
private fun resolveStairDescentLowerTargetPoint(
    upperEdge: Vec3,
    targetGround: Vec3,
    dirX: Double,
    dirZ: Double,
    forwardDistance: Double = DEFAULT_STAIR_TAKEOVER_DESCENT_LOWER_TARGET_FORWARD_DISTANCE,
    minForwardDistance: Double = MIN_STAIR_TAKEOVER_DESCENT_SLOPE_FORWARD_DISTANCE,
): Vec3 {
    val lowerDx = targetGround.x - upperEdge.x
    val lowerDz = targetGround.z - upperEdge.z
    val projectedForwardDistance = (lowerDx * dirX + lowerDz * dirZ)
        .takeIf { it.isFinite() }
        ?: 0.0
    val finiteFixedDistance = forwardDistance.takeIf { it.isFinite() && it > 1.0E-4 }
    val effectiveForwardDistance = finiteFixedDistance
        ?: projectedForwardDistance.coerceAtLeast(
            minForwardDistance.takeIf { it.isFinite() && it > 0.0 }
                ?: MIN_STAIR_TAKEOVER_DESCENT_SLOPE_FORWARD_DISTANCE,
        )
    return Vec3(
        upperEdge.x + dirX * effectiveForwardDistance,
        targetGround.y,
        upperEdge.z + dirZ * effectiveForwardDistance,
    )
}

/**
 * Returns how far behind the start (a value <= 0) the upper start goes. A negative edge distance
 * uses minus the half length, or the edge distance when there is no half length; a positive or
 * unknown edge gives 0. Example: no half length, signed -0.6 and raw distance 0.4 clamp to -0.4.
 */
private fun resolveStairDescentUpperStartTravel(
    signedEdgeDistance: Double?,
    halfCollisionLength: Double?,
    rawDistance: Double,
): Double {
    val entryBeforeEdgeTravel = when {
        signedEdgeDistance != null && signedEdgeDistance < 0.0 -> {
            halfCollisionLength?.let { -it } ?: signedEdgeDistance
        }
        else -> 0.0
    }
    val maxEntryBeforeEdgeTravel = maxOf(rawDistance, halfCollisionLength?.times(2.0) ?: 0.0)
    return entryBeforeEdgeTravel.coerceIn(-maxEntryBeforeEdgeTravel, 0.0)
}

/**
 * A finite probed edge is always used as it is. Without a signed distance the edge is placed 35%
 * of the way from the upper start to the target. A negative distance places it behind the start.
 */
private fun resolveStairDescentUpperEdgePoint(
    startGround: Vec3,
    upperStart: Vec3,
    targetGround: Vec3,
    dirX: Double,
    dirZ: Double,
    rawDistance: Double,
    signedEdgeDistance: Double?,
    edgeClearance: Double,
    upperEdgeWorld: Vec3?,
): Vec3 {
    upperEdgeWorld?.takeIf(::isFiniteVec3)?.let { return it }
    return when {
        signedEdgeDistance == null -> Vec3(
            upperStart.x + (targetGround.x - upperStart.x) * STAIR_TAKEOVER_DESCENT_DEFAULT_EDGE_PROGRESS,
            upperStart.y,
            upperStart.z + (targetGround.z - upperStart.z) * STAIR_TAKEOVER_DESCENT_DEFAULT_EDGE_PROGRESS,
        )
        signedEdgeDistance < 0.0 -> Vec3(
            startGround.x + dirX * signedEdgeDistance,
            startGround.y,
            startGround.z + dirZ * signedEdgeDistance,
        )
        else -> {
            // Ahead of the start the clearance is added and the result clamped to the planar
            // distance to the target. Example: signed 0.2, clearance 0.05, raw 0.6 give 0.25.
            val edgeTravel = (signedEdgeDistance + edgeClearance).coerceIn(0.0, rawDistance)
            Vec3(
                startGround.x + dirX * edgeTravel,
                startGround.y,
                startGround.z + dirZ * edgeTravel,
            )
        }
    }
}

/**
 * The tight vertical path needs a rise above 0.05 and either a finite edge between -1e-4 and 0.12
 * or, only when the edge is unknown, a planar distance of at most 0.12. A finite edge beyond 0.12
 * is never saved by a small planar distance.
 */
internal fun shouldBuildTightStairVerticalTakeoverPath(
    edgeDistance: Double,
    planarDistance: Double,
    heightDelta: Double,
): Boolean {
    if (!heightDelta.isFinite() || heightDelta <= STAIR_TAKEOVER_VERTICAL_PATH_MIN_ASCENT) return false
    val hasTightEdgeDistance = edgeDistance.isFinite() &&
        edgeDistance >= -1.0E-4 &&
        edgeDistance <= STAIR_TAKEOVER_VERTICAL_PATH_MAX_EDGE_DISTANCE
    val noEdgeButPlanarContact = !edgeDistance.isFinite() &&
        planarDistance.isFinite() &&
        planarDistance <= STAIR_TAKEOVER_VERTICAL_PATH_MAX_PLANAR_DISTANCE
    return hasTightEdgeDistance || noEdgeButPlanarContact
}


/**
 * Formats points as "[t:vec, ...]" for the build log.
 */
private fun formatStairPathPoints(path: List<FootPathPoint>): String {
    if (path.isEmpty()) return "[]"
    return path.joinToString(prefix = "[", postfix = "]") { point ->
        PredictIkReleaseDiagnostics.formatFloat(point.t.toDouble()) + ":" +
            PredictIkReleaseDiagnostics.formatVec3(point.pointWorld)
    }
}

/**
 * Moves the target farther from the start along the planar start-to-target line by the inset
 * (capped at 0.12), keeping y. Example: start x 0, target x 0.5 and inset 0.08 give x 0.58. An
 * invalid inset or coincident points return the target unchanged.
 */
private fun pushStairTakeoverTargetInward(start: Vec3, target: Vec3, inset: Double): Vec3 {
    val safeInset = inset.takeIf { it.isFinite() && it > 0.0 } ?: return target
    val clampedInset = safeInset.coerceAtMost(MAX_STAIR_TAKEOVER_TIGHT_PLANAR_INSET)
    val dx = target.x - start.x
    val dz = target.z - start.z
    val distance = sqrt(dx * dx + dz * dz)
    if (!distance.isFinite() || distance <= 1.0E-4) return target
    val scale = clampedInset / distance
    return Vec3(target.x + dx * scale, target.y, target.z + dz * scale)
}

/**
 * Applies the inset and then limits the planar travel from the start to maxPlanarTravel, keeping
 * the height of the pushed point. Example: the pushed point at 0.58 with a limit of 0.30 ends at
 * 0.30. An invalid limit skips the cap.
 */
private fun resolveTightStairTakeoverEndPoint(
    start: Vec3,
    target: Vec3,
    inset: Double,
    maxPlanarTravel: Double,
): Vec3 {
    val inward = pushStairTakeoverTargetInward(start, target, inset)
    val safeMaxPlanarTravel = maxPlanarTravel.takeIf { it.isFinite() && it > 1.0E-4 } ?: return inward
    val dx = inward.x - start.x
    val dz = inward.z - start.z
    val distance = sqrt(dx * dx + dz * dz)
    if (!distance.isFinite() || distance <= safeMaxPlanarTravel + 1.0E-4) return inward
    val scale = safeMaxPlanarTravel / distance
    return Vec3(
        start.x + dx * scale,
        inward.y,
        start.z + dz * scale,
    )
}

/**
 * Half the collision box's extent along a planar direction, the sum of the axis sizes weighted by
 * the absolute direction components. Example: a 0.6 by 0.6 box along +x gives 0.3; along the
 * diagonal it gives about 0.424. Non-positive sizes or a zero direction give null.
 */
internal fun resolveStairTakeoverHalfCollisionBoxPlanarLength(
    boxXSize: Double,
    boxZSize: Double,
    directionX: Double,
    directionZ: Double,
): Double? {
    if (!boxXSize.isFinite() || !boxZSize.isFinite() || boxXSize <= 0.0 || boxZSize <= 0.0) return null
    val directionLength = sqrt(directionX * directionX + directionZ * directionZ)
    if (!directionLength.isFinite() || directionLength <= 1.0E-6) return null
    val normalizedX = directionX / directionLength
    val normalizedZ = directionZ / directionLength
    return (abs(normalizedX) * boxXSize + abs(normalizedZ) * boxZSize) * 0.5
}

/**
 * Finds where the foot reaches the target height: edge distance minus backoff along the
 * start-to-riser line, clamped to that line. Example: edge 0.1 and backoff 0.3 clamp to 0, so the
 * foot rises straight up over the start. A negative or non-finite edge uses the full distance.
 */
private fun resolveStairTakeoverLiftBeforeRiserPoint(
    start: Vec3,
    riserTarget: Vec3,
    targetY: Double,
    edgeDistance: Double,
    collisionPlanarBackoff: Double,
): Vec3 {
    val dx = riserTarget.x - start.x
    val dz = riserTarget.z - start.z
    val distance = sqrt(dx * dx + dz * dz)
    if (!distance.isFinite() || distance <= 1.0E-4) return Vec3(start.x, targetY, start.z)
    val safeBackoff = collisionPlanarBackoff
        .takeIf { it.isFinite() && it > 0.0 }
        ?: 0.0
    val maxLiftDistance = edgeDistance
        .takeIf { it.isFinite() && it >= 0.0 }
        ?.coerceIn(0.0, distance)
        ?: distance
    val liftDistance = (maxLiftDistance - safeBackoff).coerceIn(0.0, distance)
    val scale = liftDistance / distance
    return Vec3(start.x + dx * scale, targetY, start.z + dz * scale)
}

/**
 * Horizontal distance in the x-z plane, ignoring height.
 */
private fun planarDistance(start: Vec3, end: Vec3): Double {
    val dx = end.x - start.x
    val dz = end.z - start.z
    return sqrt(dx * dx + dz * dz)
}

private fun isFiniteVec3(value: Vec3): Boolean = value.x.isFinite() && value.y.isFinite() && value.z.isFinite()

/**
 * Computes the edge distance at which a descent may start: halfLength * (2 * fraction - 1).
 * Example: a 0.6 box along +x with fraction 1/3 gives half length 0.3 and start -0.1, so the edge
 * must be 0.1 behind the box centre.
 */
internal fun resolveStairDescentTriggerWindow(
    boxXSize: Double,
    boxZSize: Double,
    directionX: Double,
    directionZ: Double,
    remainingContactFraction: Double = DEFAULT_STAIR_TAKEOVER_DESCENT_REMAINING_CONTACT_FRACTION,
): StairDescentTriggerWindow? {
    val halfLength = resolveStairTakeoverHalfCollisionBoxPlanarLength(boxXSize, boxZSize, directionX, directionZ)
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?: return null
    val fraction = remainingContactFraction.takeIf { it.isFinite() }
        ?.coerceIn(MIN_STAIR_TAKEOVER_DESCENT_CONTACT_FRACTION, MAX_STAIR_TAKEOVER_DESCENT_CONTACT_FRACTION)
        ?: DEFAULT_STAIR_TAKEOVER_DESCENT_REMAINING_CONTACT_FRACTION
    return StairDescentTriggerWindow(
        halfCollisionLength = halfLength,
        remainingContactFraction = fraction,
        startEdgeDistance = halfLength * (2.0 * fraction - 1.0),
    )
}

/**
 * The length of box still over the upper step when the descent starts is 2 * halfLength *
 * fraction. Example: 0.3 and 1/3 give 0.2.
 */
internal fun resolveStairDescentRemainingContactLength(
    halfCollisionLength: Double,
    remainingContactFraction: Double = DEFAULT_STAIR_TAKEOVER_DESCENT_REMAINING_CONTACT_FRACTION,
): Double? {
    val halfLength = halfCollisionLength.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    val fraction = remainingContactFraction.takeIf { it.isFinite() }
        ?.coerceIn(MIN_STAIR_TAKEOVER_DESCENT_CONTACT_FRACTION, MAX_STAIR_TAKEOVER_DESCENT_CONTACT_FRACTION)
        ?: DEFAULT_STAIR_TAKEOVER_DESCENT_REMAINING_CONTACT_FRACTION
    return halfLength * 2.0 * fraction
}

/**
 * Planar distance already travelled past the trigger, clamped to the upper segment. Example:
 * trigger -0.1, edge -0.25 and upper 0.2 give 0.15. Any invalid input gives 0.
 */
internal fun resolveStairDescentInitialPlanarDistance(
    edgeDistance: Double,
    triggerEdgeDistance: Double,
    upperSegmentDistance: Double,
): Double {
    val edge = edgeDistance.takeIf { it.isFinite() } ?: return 0.0
    val trigger = triggerEdgeDistance.takeIf { it.isFinite() } ?: return 0.0
    val upperDistance = upperSegmentDistance.takeIf { it.isFinite() && it > 1.0E-4 } ?: return 0.0
    return (trigger - edge).coerceAtLeast(0.0).coerceAtMost(upperDistance)
}

/**
 * Decides whether to keep the current takeover path instead of building a new one. The running
 * takeover of this same version is kept, unless it is at least 98% done, a new build is allowed
 * and the target moved more than 0.12. In that case it returns false.
 */
internal fun shouldReuseStairTakeoverPath(
    currentPathVersion: Long,
    takeoverActive: Boolean,
    takeoverPathVersion: Long,
    freshBuildAllowed: Boolean,
    currentTargetGround: Vec3?,
    latestTargetGround: Vec3?,
    takeoverProgress: Double = Double.NaN,
    nearCompleteRefreshProgress: Double = 0.98,
    targetReuseTolerance: Double = 0.12,
): Boolean {
    val currentTarget = currentTargetGround?.takeIf(::isFiniteVec3)
    val latestTarget = latestTargetGround?.takeIf(::isFiniteVec3)
    val targetStable = currentTarget != null &&
        latestTarget != null &&
        currentTarget.distanceTo(latestTarget) <= targetReuseTolerance
    if (takeoverActive && currentPathVersion == takeoverPathVersion) {
        val nearComplete = takeoverProgress.isFinite() &&
            takeoverProgress >= nearCompleteRefreshProgress
        if (freshBuildAllowed && nearComplete && currentTarget != null && latestTarget != null && !targetStable) {
            return false
        }
        return true
    }
    // With no matching active takeover, reuse needs a fresh build to be allowed and both targets
    // within the tolerance.
    if (!freshBuildAllowed || currentTarget == null || latestTarget == null) return false
    return targetStable
}

/**
 * Keeps a descent path still being walked: both the previous path and the latest target must drop
 * by at least the descent drop. The current start must still be above the previous end, and the
 * new target near it. Example with drop 0.3: previous 65 to 64, current start 64.8 and latest 64.1
 * give true.
 */
internal fun shouldReuseActiveStairDescentPath(
    previousStartGround: Vec3?,
    previousEndGround: Vec3?,
    currentStartGround: Vec3?,
    latestTargetGround: Vec3?,
    freshBuildAllowed: Boolean,
    minStepDrop: Double,
    descentHeightEpsilon: Double = 0.05,
    targetYReuseTolerance: Double = 0.12,
): Boolean {
    if (!freshBuildAllowed) return false
    val previousStart = previousStartGround?.takeIf(::isFiniteVec3) ?: return false
    val previousEnd = previousEndGround?.takeIf(::isFiniteVec3) ?: return false
    val currentStart = currentStartGround?.takeIf(::isFiniteVec3) ?: return false
    val latestTarget = latestTargetGround?.takeIf(::isFiniteVec3) ?: return false
    // A missing or non-positive minStepDrop falls back to the height epsilon.
    val descentDrop = minStepDrop.takeIf { it.isFinite() && it > 0.0 } ?: descentHeightEpsilon
    if (previousEnd.y > previousStart.y - descentDrop + 1.0E-4) return false
    if (latestTarget.y > currentStart.y - descentDrop + 1.0E-4) return false
    if (currentStart.y <= previousEnd.y + descentHeightEpsilon) return false
    return kotlin.math.abs(latestTarget.y - previousEnd.y) <= maxOf(targetYReuseTolerance, descentDrop)
}

/**
 * Every path must pass the generic movement check. Descent paths, found from the height delta,
 * must also have the upper, edge and lower shape.
 */
internal fun isUsableStairTakeoverPathForHeightDelta(
    path: List<FootPathPoint>,
    heightDelta: Double,
    minStepDrop: Double,
    minMovementDistance: Double = 0.03,
): Boolean {
    if (!isUsableStairTakeoverPath(path, minMovementDistance)) return false
    val heightDeltaFinite = heightDelta.isFinite()
    val descentActive = minStepDrop.isFinite() &&
        minStepDrop > 0.0 &&
        heightDeltaFinite &&
        heightDelta <= -minStepDrop + 1.0E-4
    return !descentActive ||
        isUsableStairDescentTakeoverPath(
            path = path,
            minStepDrop = minStepDrop,
            minUpperSegmentDistance = minMovementDistance,
        )
}

/**
 * The height delta comes from the stored endpoints. When either is missing it is NaN, so only the
 * generic check runs.
 */
internal fun isUsablePreviousStairTakeoverPath(
    path: List<FootPathPoint>,
    previousStartGround: Vec3?,
    previousEndGround: Vec3?,
    minStepDrop: Double,
    minMovementDistance: Double = 0.03,
): Boolean {
    val previousStart = previousStartGround?.takeIf(::isFiniteVec3)
    val previousEnd = previousEndGround?.takeIf(::isFiniteVec3)
    val previousHeightDelta = if (previousStart == null || previousEnd == null) {
        Double.NaN
    } else {
        previousEnd.y - previousStart.y
    }
    return isUsableStairTakeoverPathForHeightDelta(
        path = path,
        heightDelta = previousHeightDelta,
        minStepDrop = minStepDrop,
        minMovementDistance = minMovementDistance,
    )
}

/**
 * Sums the 3D lengths of all segments; any non-finite point fails the path. Example: segments of
 * 0.02 and 0.02 pass a 0.03 minimum.
 */
private fun isUsableStairTakeoverPath(path: List<FootPathPoint>, minMovementDistance: Double): Boolean {
    if (path.size < 2) return false
    val safeMinMovementDistance = minMovementDistance
        .takeIf { it.isFinite() && it > 0.0 }
        ?: MIN_STAIR_TAKEOVER_PATH_MOVEMENT_DISTANCE
    var movementDistance = 0.0
    for ((startPoint, endPoint) in path.zipWithNext()) {
        val start = startPoint.pointWorld
        val end = endPoint.pointWorld
        if (!isFiniteVec3(start) || !isFiniteVec3(end)) return false
        movementDistance += start.distanceTo(end)
    }
    return movementDistance.isFinite() && movementDistance >= safeMinMovementDistance
}

/**
 * Checks the shape built by buildStairDescentTakeoverPath: at least three points, a level first
 * segment, a lower end dropped by at least minStepDrop, and the lower end at least 0.08 forward of
 * the second point. The forward check is measured along the first segment's direction.
 */
private fun isUsableStairDescentTakeoverPath(
    path: List<FootPathPoint>,
    minStepDrop: Double,
    minUpperSegmentDistance: Double,
): Boolean {
    if (path.size < 3) return false
    val upperStart = path[0].pointWorld
    val upperEnd = path[1].pointWorld
    val lowerEnd = path.last().pointWorld
    if (!isFiniteVec3(upperStart) || !isFiniteVec3(upperEnd) || !isFiniteVec3(lowerEnd)) return false
    val safeMinStepDrop = minStepDrop.takeIf { it.isFinite() && it > 0.0 } ?: STAIR_TAKEOVER_DESCENT_MIN_DROP
    if (lowerEnd.y > upperStart.y - safeMinStepDrop + 1.0E-4) return false
    if (kotlin.math.abs(upperStart.y - upperEnd.y) > 1.0E-4) return false
    val upperDx = upperEnd.x - upperStart.x
    val upperDz = upperEnd.z - upperStart.z
    val upperDistance = sqrt(upperDx * upperDx + upperDz * upperDz)
    val safeMinUpperSegmentDistance = minUpperSegmentDistance
        .takeIf { it.isFinite() && it > 0.0 }
        ?: MIN_STAIR_TAKEOVER_PATH_MOVEMENT_DISTANCE
    if (!upperDistance.isFinite() || upperDistance < safeMinUpperSegmentDistance) return false
    val dirX = upperDx / upperDistance
    val dirZ = upperDz / upperDistance
    val slopeForward = (lowerEnd.x - upperEnd.x) * dirX + (lowerEnd.z - upperEnd.z) * dirZ
    return slopeForward.isFinite() && slopeForward >= MIN_STAIR_TAKEOVER_DESCENT_SLOPE_FORWARD_DISTANCE
}

/**
 * Serializes one path point with the keys used in both the published path and the persisted state
 * map.
 */
internal fun toPathPointMap(point: FootPathPoint): Map<String, Any?> = linkedMapOf(
    "t" to point.t,
    "point_world" to point.pointWorld,
    "normal_world" to point.normalWorld,
)

/**
 * Returns the first name holding a whole number or a parseable string. Non-integer numbers are
 * truncated (3.9 gives 3), unparseable strings are skipped. The Long.MIN_VALUE default is the
 * sentinel that the state publishers turn into null.
 */
internal fun readLongParam(context: GraphContext, names: Array<String>, default: Long = Long.MIN_VALUE): Long {
    for (name in names) {
        when (val raw = context.getGraphParameter(name)) {
            is Long -> return raw
            is Int -> return raw.toLong()
            is Number -> return raw.toLong()
            is String -> raw.toLongOrNull()?.let { return it }
            else -> Unit
        }
    }
    return default
}
