/*
 * Reads the loosely typed parameters that a graph instance publishes about predictive foot IK,
 * stair and body paths, and prealignment, and turns them into immutable snapshots for a debug
 * overlay. Each value passes through a tolerant reader that accepts numbers, strings, maps or
 * lists and falls back to null, false or an empty list. Missing values are then derived, such as
 * planar target distance, height delta and gate reason. Per-foot data comes from a per-side
 * effector map when one exists, and otherwise from flat per-side keys. Stair data takes body_path
 * keys ahead of stair_path keys, and a single focused side is then chosen by priority from
 * everything read.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

import net.minecraft.world.phys.Vec3
import cn.tallenia.spark_core.animation.parallel_graph.instance.ParallelGraphInstance
import net.minecraft.world.entity.Entity
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Snapshot of one read of the graph. left and right are always present even when they hold
 * nothing, while stairPath is null when no stair or body-path state was published.
 */
data class PredictIkOverlayDiagnostics(
    val detectDistance: Double,
    val pathStartDistance: Double,
    val prealignActive: Boolean,
    val prealignSide: String?,
    val prealignReason: String?,
    val prealignPlayRate: Float?,
    val prealignRootMotionScale: Float?,
    val prealignRemainingDistance: Double?,
    val rootMotionTakeoverActive: Boolean,
    val focusedSide: String?,
    val entityPosition: Vec3,
    val stairPath: StairPathOverlayDiagnostics?,
    val left: PredictIkFootOverlayDiagnostics,
    val right: PredictIkFootOverlayDiagnostics,
) {
    /**
     * A null stairPath counts as no data through the == true comparison, so only the two feet and
     * the prealign flag decide the result in that case.
     */
    fun hasAnyData(): Boolean =
        left.hasData() || right.hasData() || prealignActive || stairPath?.hasData() == true

    /**
     * A null focusedSide gives false, because side is non-null and String?.equals treats null as
     * unequal to it.
     */
    fun isFocusedSide(side: String): Boolean = focusedSide.equals(side, ignoreCase = true)
}

/**
 * Tolerance in world units, used to treat near-coincident points as one point and to pad the gate
 * distance thresholds.
 */
private const val OVERLAY_DISTANCE_EPSILON = 0.0001

/**
 * Tolerance on normalized progress t, used when locating the path segment that contains a progress
 * value.
 */
private const val OVERLAY_PROGRESS_EPSILON = 0.0001f

/**
 * Reads the entity's current position once and delegates to the Vec3 overload.
 */
internal fun buildPredictIkOverlayDiagnostics(
    graph: ParallelGraphInstance,
    entity: Entity
): PredictIkOverlayDiagnostics = buildPredictIkOverlayDiagnostics(graph, entity.position())

/**
 * Reads the shared predict_ik values, builds the stair snapshot and both foot snapshots, then
 * resolves the focused side. The snapshots must exist before focus resolution, because that step
 * reads their flags and path points.
 */
internal fun buildPredictIkOverlayDiagnostics(
    graph: ParallelGraphInstance,
    entityPosition: Vec3
): PredictIkOverlayDiagnostics {
    // Missing or non-numeric distances become 0.0. With no published detect distance, a foot whose
    // target is farther than the epsilon is gated as outside_detect_distance.
    val detectDistance = readDouble(graph.getParameter("spark.predict_ik.path_detect_distance")) ?: 0.0
    val pathStartDistance = readDouble(graph.getParameter("spark.predict_ik.path_start_distance")) ?: 0.0
    val prealignActive = readBoolean(graph.getParameter("spark.predict_ik.prealign.active"))
    // Only left or right survive normalization, in any case and after trimming; anything else
    // becomes null and is ignored when the focus is chosen.
    val prealignSide = normalizePredictIkSide(readString(graph.getParameter("spark.predict_ik.prealign.side")))
    val prealignReason = readString(graph.getParameter("spark.predict_ik.prealign.reason"))
    val prealignPlayRate = readFloat(graph.getParameter("spark.predict_ik.prealign.play_rate"))
    val prealignRootMotionScale = readFloat(graph.getParameter("spark.predict_ik.prealign.root_motion_scale"))
    val prealignRemainingDistance = readDouble(graph.getParameter("spark.predict_ik.prealign.remaining_distance"))
    val rootMotionTakeoverActive = readBoolean(graph.getParameter("spark.predict_ik.root_motion_takeover.active"))
    // The takeover side comes from the effector id, so an id other than left or right gives no
    // takeover focus.
    val rootMotionTakeoverSide = normalizePredictIkSide(
        readString(graph.getParameter("spark.predict_ik.root_motion_takeover.effector_id"))
    )
    val stairPath = buildStairPathDiagnostics(graph, entityPosition)
    // The color is an ARGB int stored on the foot snapshot; predictIkGateColor keeps its RGB for
    // the path_ready and movement_window_active reasons.
    val left = buildFootDiagnostics(
        graph = graph,
        entityPosition = entityPosition,
        side = "left",
        color = 0xFF34D399.toInt(),
        detectDistance = detectDistance,
        pathStartDistance = pathStartDistance
    )
    val right = buildFootDiagnostics(
        graph = graph,
        entityPosition = entityPosition,
        side = "right",
        color = 0xFF60A5FA.toInt(),
        detectDistance = detectDistance,
        pathStartDistance = pathStartDistance
    )
    // Any one of the three stair flags counts as active for focus, and a null stairPath makes all
    // three comparisons false.
    val stairPathActive = stairPath?.active == true || stairPath?.holdActive == true || stairPath?.recoveryPoseActive == true
    val focusedSide = resolvePredictIkFocusedSide(
        rootMotionTakeoverActive = rootMotionTakeoverActive,
        rootMotionTakeoverSide = rootMotionTakeoverSide,
        stairPathActive = stairPathActive,
        stairTakeoverActive = stairPath?.takeoverActive == true,
        stairVisualFoot = stairPath?.visualFoot,
        prealignActive = prealignActive,
        prealignSide = prealignSide,
        left = left,
        right = right
    )
    return PredictIkOverlayDiagnostics(
        detectDistance = detectDistance,
        pathStartDistance = pathStartDistance,
        prealignActive = prealignActive,
        prealignSide = prealignSide,
        prealignReason = prealignReason,
        prealignPlayRate = prealignPlayRate,
        prealignRootMotionScale = prealignRootMotionScale,
        prealignRemainingDistance = prealignRemainingDistance,
        rootMotionTakeoverActive = rootMotionTakeoverActive,
        focusedSide = focusedSide,
        entityPosition = entityPosition,
        stairPath = stairPath,
        left = left,
        right = right
    )
}

/**
 * Chooses the foot to highlight by fixed priority. First comes the takeover side while takeover is
 * active. Next is the stair visual foot while takeover, stair takeover or any stair stage is
 * active, then the prealign side while prealign is active. After that comes the only foot with an
 * open movement window, and then the only foot with active path points. Example: takeover, stair
 * and prealign all off, left window open and right closed gives left.
 */
internal fun resolvePredictIkFocusedSide(
    rootMotionTakeoverActive: Boolean,
    rootMotionTakeoverSide: String?,
    stairPathActive: Boolean = false,
    stairTakeoverActive: Boolean = false,
    stairVisualFoot: String? = null,
    prealignActive: Boolean,
    prealignSide: String?,
    left: PredictIkFootOverlayDiagnostics,
    right: PredictIkFootOverlayDiagnostics
): String? = normalizePredictIkSide(rootMotionTakeoverSide)?.takeIf { rootMotionTakeoverActive }
    ?: normalizePredictIkSide(stairVisualFoot)?.takeIf { rootMotionTakeoverActive || stairTakeoverActive || stairPathActive }
    ?: normalizePredictIkSide(prealignSide)?.takeIf { prealignActive }
    ?: when {
        // xor holds only when exactly one window is open, so both open or both closed falls
        // through to the path-points test; a tie there gives null.
        left.movementWindowActive xor right.movementWindowActive -> if (left.movementWindowActive) "left" else "right"
        left.activePoints.isNotEmpty() xor right.activePoints.isNotEmpty() -> if (left.activePoints.isNotEmpty()) "left" else "right"
        else -> null
    }

/**
 * Builds one foot's snapshot from either the effector map or the flat prefixed parameters. Both
 * branches apply the same derivation rules, but they are separate copies of that logic.
 */
private fun buildFootDiagnostics(
    graph: ParallelGraphInstance,
    entityPosition: Vec3,
    side: String,
    color: Int,
    detectDistance: Double,
    pathStartDistance: Double
): PredictIkFootOverlayDiagnostics {
    // 优先读取分侧 canonical effector 参数，缺失时回退到旧的 predict_ik/<side> 参数。
    val effectorRaw = graph.getParameter("spark.locomotion.effector.$side")
    // The map branch runs only when the parameter is a Map; any other value, including null, drops
    // through to the flat keys below.
    if (effectorRaw is Map<*, *>) {
        val supportId = readString(effectorRaw["support_id"])
        // start_ground falls back to support_ground when it is absent or cannot be read as a Vec3.
        val startGround = readVec3(effectorRaw["start_ground"])
            ?: readVec3(effectorRaw["support_ground"])
        val targetGround = readVec3(effectorRaw["target_ground"])
        // The first non-null key among active_path, visual_path and path is used. If that value is
        // not a list, readPathPoints returns empty without trying the later keys.
        val activePoints = readPathPoints(effectorRaw["active_path"] ?: effectorRaw["visual_path"] ?: effectorRaw["path"])
        val debugPoints = readPathPoints(effectorRaw["cached_path"])
        // visual_progress takes precedence over step_progress. The value is clamped to 0..1, so
        // 1.3 becomes 1.0, and a missing value stays null.
        val stepProgressRaw = readFloat(effectorRaw["visual_progress"] ?: effectorRaw["step_progress"])
        val stepProgress = stepProgressRaw?.coerceIn(0f, 1f)
        val pathVersion = readLong(effectorRaw["path_version"])
        val movementWindowActive = readBoolean(effectorRaw["movement_window_active"])
        // Null here means the flag was not published, which differs from false.
        val predictPathEnabled = readBooleanOrNull(effectorRaw["predict_path_enabled"])
        val pathBlockedReason = readString(effectorRaw["path_blocked_reason"])
        val raisedProbe = readBooleanOrNull(effectorRaw["raised_probe"])
        // Without a published target_distance, the horizontal distance from the entity to the
        // target is used. Example: entity at (0,64,0) and target at (3,66,4) give 5.
        val targetDistance = readDouble(effectorRaw["target_distance"])
            ?: targetGround?.let { planarDistance(entityPosition, it) }
        // When this is absent, the global pathStartDistance is used for both the gate and the
        // snapshot field.
        val pathStartDistanceCurrent = readDouble(effectorRaw["path_start_distance"])
        // Falls back to the target y minus the start y, so a higher target gives a positive value.
        // Example: start y 64 and target y 65.5 give 1.5.
        val heightDelta = readDouble(effectorRaw["height_delta"])
            ?: if (startGround != null && targetGround != null) {
                targetGround.y - startGround.y
            } else {
                null
            }
        val directHeightDelta = readDouble(effectorRaw["direct_height_delta"])
        // A non-null entry in the effector map overrides the leg_ik parameter of the same meaning.
        val forceLockActive = readBoolean(
            effectorRaw["force_lock_active"]
                ?: graph.getParameter("spark.leg_ik.$side.force_lock_active")
        )
        val forceLockWorldTarget = readVec3(
            effectorRaw["force_lock_world_target"]
                ?: graph.getParameter("spark.leg_ik.$side.force_lock_world_target")
        )
        // Active points are displayed when present; cached points are shown only when there is no
        // active path.
        val displayPoints = if (activePoints.isNotEmpty()) activePoints else debugPoints
        // A gate_reason published in the map replaces the locally derived reason.
        val gateReason = readString(effectorRaw["gate_reason"]) ?: resolveGateReason(
            movementWindowActive = movementWindowActive,
            pathBlockedReason = pathBlockedReason,
            targetGround = targetGround,
            targetDistance = targetDistance,
            detectDistance = detectDistance,
            pathStartDistance = pathStartDistanceCurrent ?: pathStartDistance,
            activePoints = activePoints,
            debugPoints = debugPoints
        )
        return PredictIkFootOverlayDiagnostics(
            side = side,
            supportId = supportId,
            startGround = startGround,
            targetGround = targetGround,
            activePoints = activePoints,
            cachedPoints = debugPoints,
            displayPoints = displayPoints,
            stepProgress = stepProgress,
            pathVersion = pathVersion,
            movementWindowActive = movementWindowActive,
            predictPathEnabled = predictPathEnabled,
            pathBlockedReason = pathBlockedReason,
            raisedProbe = raisedProbe,
            targetDistance = targetDistance,
            pathStartDistance = pathStartDistanceCurrent ?: pathStartDistance,
            heightDelta = heightDelta,
            directHeightDelta = directHeightDelta,
            forcedLockActive = forceLockActive,
            forcedLockWorldTarget = forceLockWorldTarget,
            gateReason = gateReason,
            color = color
        )
    }

    // Flat fallback: every per-foot value is read from spark.predict_ik.<side>.* keys, and force
    // lock comes only from the leg_ik keys.
    val prefix = "spark.predict_ik.$side"
    val supportId = readString(graph.getParameter("$prefix.support_id"))
    val startGround = readVec3(graph.getParameter("$prefix.start_ground"))
    val targetGround = readVec3(graph.getParameter("$prefix.target_ground"))
    val activePoints = readPathPoints(graph.getParameter("$prefix.path"))
    // In this branch, debug_path fills the cachedPoints slot.
    val debugPoints = readPathPoints(graph.getParameter("$prefix.debug_path"))
    val stepProgressRaw = readFloat(graph.getParameter("$prefix.step_progress"))
    val stepProgress = stepProgressRaw?.coerceIn(0f, 1f)
    val pathVersion = readLong(graph.getParameter("$prefix.path_version"))
    val movementWindowActive = readBoolean(graph.getParameter("$prefix.movement_window_active"))
    val predictPathEnabled = readBooleanOrNull(graph.getParameter("$prefix.predict_path_enabled"))
    val pathBlockedReason = readString(graph.getParameter("$prefix.path_blocked_reason"))
    val raisedProbe = readBooleanOrNull(graph.getParameter("$prefix.raised_probe"))
    val targetDistance = readDouble(graph.getParameter("$prefix.target_distance"))
        ?: targetGround?.let { planarDistance(entityPosition, it) }
    val pathStartDistanceCurrent = readDouble(graph.getParameter("$prefix.path_start_distance"))
    val heightDelta = readDouble(graph.getParameter("$prefix.height_delta"))
        ?: if (startGround != null && targetGround != null) {
            targetGround.y - startGround.y
        } else {
            null
        }
    val directHeightDelta = readDouble(graph.getParameter("$prefix.direct_height_delta"))
    val forceLockActive = readBoolean(graph.getParameter("spark.leg_ik.$side.force_lock_active"))
    val forceLockWorldTarget = readVec3(graph.getParameter("spark.leg_ik.$side.force_lock_world_target"))
    val displayPoints = if (activePoints.isNotEmpty()) activePoints else debugPoints
    // No published gate reason is read in this branch, so the reason is always derived.
    val gateReason = resolveGateReason(
        movementWindowActive = movementWindowActive,
        pathBlockedReason = pathBlockedReason,
        targetGround = targetGround,
        targetDistance = targetDistance,
        detectDistance = detectDistance,
        pathStartDistance = pathStartDistanceCurrent ?: pathStartDistance,
        activePoints = activePoints,
        debugPoints = debugPoints
    )
    return PredictIkFootOverlayDiagnostics(
        side = side,
        supportId = supportId,
        startGround = startGround,
        targetGround = targetGround,
        activePoints = activePoints,
        cachedPoints = debugPoints,
        displayPoints = displayPoints,
        stepProgress = stepProgress,
        pathVersion = pathVersion,
        movementWindowActive = movementWindowActive,
        predictPathEnabled = predictPathEnabled,
        pathBlockedReason = pathBlockedReason,
        raisedProbe = raisedProbe,
        targetDistance = targetDistance,
        pathStartDistance = pathStartDistanceCurrent ?: pathStartDistance,
        heightDelta = heightDelta,
        directHeightDelta = directHeightDelta,
        forcedLockActive = forceLockActive,
        forcedLockWorldTarget = forceLockWorldTarget,
        gateReason = gateReason,
        color = color
    )
}

/**
 * Gathers stair and body-path state and derives the stage and its progress. It also builds a
 * lead-in segment from the entity start toward the stair, then merges that segment with the stair
 * path into one display line. Returns null when nothing stair-related was published.
 */
private fun buildStairPathDiagnostics(
    graph: ParallelGraphInstance,
    entityPosition: Vec3
): StairPathOverlayDiagnostics? {
    // Each flag is true when either the body_path key or the stair_path key reads true; recovery
    // pose has only a stair_path key.
    val active = readBoolean(graph.getParameter("spark.locomotion.body_path.active")) ||
        readBoolean(graph.getParameter("spark.stair_path.active"))
    val takeoverActive = readBoolean(graph.getParameter("spark.locomotion.body_path.takeover_active")) ||
        readBoolean(graph.getParameter("spark.stair_path.takeover.active"))
    val holdActive = readBoolean(graph.getParameter("spark.locomotion.body_path.hold_active")) ||
        readBoolean(graph.getParameter("spark.stair_path.hold.active"))
    val recoveryPoseActive = readBoolean(graph.getParameter("spark.stair_path.recovery_pose.active"))
    val visualFoot = normalizePredictIkSide(
        readString(graph.getParameter("spark.locomotion.body_path.visual_foot"))
            ?: readString(graph.getParameter("spark.stair_path.visual_foot"))
    )
    val prealignActive = readBoolean(graph.getParameter("spark.predict_ik.prealign.active"))
    val prealignEntityStartGround = readVec3(graph.getParameter("spark.predict_ik.prealign.entity_start_ground"))
    val prealignEntryGroundPublished = readVec3(graph.getParameter("spark.predict_ik.prealign.entry_ground"))
    val prealignStartGround = readVec3(graph.getParameter("spark.predict_ik.prealign.start_ground"))
    val prealignTargetGround = readVec3(graph.getParameter("spark.predict_ik.prealign.target_ground"))
    val prealignRemainingDistance = readDouble(graph.getParameter("spark.predict_ik.prealign.remaining_distance"))
    // Sources are tried in order, and the next one is used only when the previous one gives no
    // points: template comparison, then body path, then stair path.
    val activePoints = readPathPoints(graph.getParameter("spark.stair_template.comparison.template_path"))
        .ifEmpty { readPathPoints(graph.getParameter("spark.locomotion.body_path.path")) }
        .ifEmpty { readPathPoints(graph.getParameter("spark.stair_path.path")) }
    val debugPoints = readPathPoints(graph.getParameter("spark.stair_template.comparison.facade_path"))
        .ifEmpty { readPathPoints(graph.getParameter("spark.stair_path.debug_path")) }
    val displayPoints = if (activePoints.isNotEmpty()) activePoints else debugPoints
    val startGround = readVec3(graph.getParameter("spark.locomotion.body_path.start_ground"))
        ?: readVec3(graph.getParameter("spark.stair_path.start_ground"))
    val endGround = readVec3(graph.getParameter("spark.locomotion.body_path.end_ground"))
        ?: readVec3(graph.getParameter("spark.stair_path.end_ground"))
    // Body-path progress takes precedence over takeover progress for the overall progress value.
    val bodyPathProgress = readFloat(graph.getParameter("spark.locomotion.body_path.progress"))?.coerceIn(0f, 1f)
    val takeoverProgress = readFloat(graph.getParameter("spark.stair_path.takeover.progress"))?.coerceIn(0f, 1f)
    val progress = bodyPathProgress ?: takeoverProgress
    val recoveryProgress = readFloat(graph.getParameter("spark.stair_path.recovery.progress"))?.coerceIn(0f, 1f)
    val stage = resolveStairPathStage(
        takeoverActive = takeoverActive,
        recoveryPoseActive = recoveryPoseActive,
        holdActive = holdActive,
        prealignActive = prealignActive,
        bodyPathActive = active
    )
    val stageProgress = resolveStairPathStageProgress(
        stage = stage,
        bodyPathProgress = bodyPathProgress,
        takeoverProgress = takeoverProgress,
        recoveryProgress = recoveryProgress
    )
    val pathVersion = readLong(graph.getParameter("spark.locomotion.body_path.path_version"))
        ?: readLong(graph.getParameter("spark.stair_path.path_version"))
    val lastReason = readString(graph.getParameter("spark.stair_template.comparison.reason"))
        ?: readString(graph.getParameter("spark.locomotion.body_path.last_reason"))
        ?: readString(graph.getParameter("spark.stair_path.last_reason"))
    val lastBlockedReason = readString(graph.getParameter("spark.stair_template.comparison.last_blocked_reason"))
        ?: readString(graph.getParameter("spark.locomotion.body_path.last_blocked_reason"))
        ?: readString(graph.getParameter("spark.stair_path.last_blocked_reason"))

    // Any single flag, point, ground position or non-blank reason is enough to produce a snapshot,
    // and so is the mere presence of the comparison parameter.
    val hasPublishedState = active ||
        takeoverActive ||
        holdActive ||
        recoveryPoseActive ||
        visualFoot != null ||
        prealignActive ||
        prealignStartGround != null ||
        prealignTargetGround != null ||
        startGround != null ||
        endGround != null ||
        activePoints.isNotEmpty() ||
        debugPoints.isNotEmpty() ||
        graph.getParameter("spark.stair_template.comparison") != null ||
        !lastReason.isNullOrBlank() ||
        !lastBlockedReason.isNullOrBlank()
    if (!hasPublishedState) {
        return null
    }

    // The lead-in starts at the entity start ground published by prealign. Without it, no entry
    // point can be derived and no lead-in segment is built.
    val leadInStartGround = prealignEntityStartGround
    // The lead-in aims at the prealign target, otherwise at the stair start ground, otherwise at
    // the first displayed path point.
    val leadInTargetGround = prealignTargetGround
        ?: startGround
        ?: displayPoints.firstOrNull()?.pointWorld
    // With a prealign target, a published remaining distance is used as it is. Without a target,
    // or when that distance is missing, the planar start-to-target distance is computed.
    val leadInRemainingDistance = when {
        prealignTargetGround != null -> prealignRemainingDistance
            ?: if (leadInStartGround != null && leadInTargetGround != null) {
                planarDistance(leadInStartGround, leadInTargetGround)
            } else {
                null
            }
        else -> if (leadInStartGround != null && leadInTargetGround != null) {
            planarDistance(leadInStartGround, leadInTargetGround)
        } else {
            null
        }
    }
    // The path start distance shortens the lead-in only when a prealign target exists. Otherwise
    // 0.0 puts the entry point at the target's x and z, at the start height.
    val leadInPathStartDistance = if (prealignTargetGround != null) {
        readDouble(graph.getParameter("spark.predict_ik.path_start_distance")) ?: 0.0
    } else {
        0.0
    }
    // A published entry ground takes precedence over the derived one.
    val prealignEntryGround = prealignEntryGroundPublished ?: resolvePrealignEntryGround(
        startGround = leadInStartGround,
        targetGround = leadInTargetGround,
        remainingDistance = leadInRemainingDistance,
        pathStartDistance = leadInPathStartDistance
    )
    val prealignPoints = buildPrealignPathPoints(
        startGround = leadInStartGround,
        entryGround = prealignEntryGround
    )
    // A descent-shaped path gets no separate start point. Its start and end come from its own
    // first and last points.
    val authoredDescentPath = isAuthoredDescentStairPath(displayPoints)
    val displayStartGround = when {
        authoredDescentPath -> null
        else -> startGround ?: displayPoints.firstOrNull()?.pointWorld
    }
    // The lead-in start fills prealignStartGround, while the published prealign.start_ground fills
    // entityStartGround.
    return StairPathOverlayDiagnostics(
        active = active,
        takeoverActive = takeoverActive,
        holdActive = holdActive,
        recoveryPoseActive = recoveryPoseActive,
        stage = stage,
        stageProgress = stageProgress,
        visualFoot = visualFoot,
        prealignActive = prealignActive,
        prealignStartGround = leadInStartGround,
        prealignEntryGround = prealignEntryGround,
        entityStartGround = prealignStartGround,
        prealignTargetGround = prealignTargetGround,
        startGround = when {
            authoredDescentPath -> displayPoints.firstOrNull()?.pointWorld
            else -> startGround ?: displayPoints.firstOrNull()?.pointWorld
        },
        endGround = when {
            // For other paths, the end falls back from the published end ground to the prealign
            // target, then to the last displayed point.
            authoredDescentPath -> displayPoints.lastOrNull()?.pointWorld
            else -> endGround ?: prealignTargetGround ?: displayPoints.lastOrNull()?.pointWorld
        },
        prealignPoints = prealignPoints,
        activePoints = activePoints,
        cachedPoints = debugPoints,
        displayPoints = when {
            // With a stair path, the lead-in points, the stair start and the stair points are
            // merged and re-parameterized. Without one, start, entry and target form the display
            // line.
            displayPoints.isNotEmpty() -> buildCombinedStairPathPoints(
                startGround = null,
                prealignPoints = prealignPoints,
                stairStartGround = displayStartGround,
                stairPoints = displayPoints
            )
            else -> buildProjectedFuturePathPoints(
                startGround = leadInStartGround,
                prealignEntryGround = prealignEntryGround,
                prealignTargetGround = prealignTargetGround
            )
        },
        progress = progress,
        recoveryProgress = recoveryProgress,
        pathVersion = pathVersion,
        lastReason = lastReason,
        lastBlockedReason = lastBlockedReason,
        color = withAlpha(0xFFF59E0B.toInt(), 0.95f)
    )
}

/**
 * Ready and moving states keep the foot's own RGB, and other listed reasons use fixed colors with
 * their own alpha. Any other reason, including a published block reason that matches none of
 * these, gets the fallback color at 0.9 alpha.
 */
internal fun predictIkGateColor(reason: String, baseColor: Int): Int {
    return when (reason) {
        "path_ready" -> withAlpha(baseColor, 0.95f)
        "movement_window_active" -> withAlpha(baseColor, 0.95f)
        "cached_path_only" -> withAlpha(0xFFA78BFA.toInt(), 0.85f)
        "outside_detect_distance" -> withAlpha(0xFF94A3B8.toInt(), 0.7f)
        "waiting_start_distance" -> withAlpha(0xFFF59E0B.toInt(), 0.95f)
        "path_start_distance_gate" -> withAlpha(0xFFF59E0B.toInt(), 0.95f)
        "inside_start_no_path",
        "invalid_distance",
        "flat_ground_disabled",
        "no_target" -> withAlpha(0xFFFF4444.toInt(), 0.9f)
        "released_input_chain_blocked" -> withAlpha(0xFFF59E0B.toInt(), 0.9f)
        else -> withAlpha(0xFFA78BFA.toInt(), 0.9f)
    }
}

/**
 * Replaces the alpha byte with a rounded value in 0..255 and keeps the low 24 RGB bits. Alpha
 * outside 0..1 is clamped first; 0.95 gives (242.25 + 0.5).toInt() = 242.
 */
internal fun withAlpha(argb: Int, alpha01: Float): Int {
    val alpha = (alpha01.coerceIn(0f, 1f) * 255f + 0.5f).toInt().coerceIn(0, 255)
    // Infix calls evaluate left to right, so this is (alpha shl 24) or the masked RGB.
    return alpha shl 24 or (argb and 0x00FFFFFF)
}

/**
 * Returns the world point at a progress along a path with ascending t, interpolating linearly
 * between the two points that bracket the clamped progress. Empty gives null and a single point
 * gives that point. Example: t 0 at (0,0,0) and t 0.5 at (2,0,0) with progress 0.25 give blend 0.5
 * and the point (1,0,0).
 */
internal fun samplePredictIkOverlayPathPoint(
    points: List<PredictIkOverlayPathPoint>,
    progress: Float
): Vec3? {
    if (points.isEmpty()) {
        return null
    }
    if (points.size == 1) {
        return points.first().pointWorld
    }
    val clampedProgress = progress.coerceIn(0f, 1f)
    // A progress at or just past the first t snaps to the first point.
    if (clampedProgress <= points.first().t + OVERLAY_PROGRESS_EPSILON) {
        return points.first().pointWorld
    }
    for (index in 1 until points.size) {
        val next = points[index]
        // Segments that end before the progress, beyond the epsilon, are skipped.
        if (clampedProgress > next.t + OVERLAY_PROGRESS_EPSILON) {
            continue
        }
        val previous = points[index - 1]
        val span = next.t - previous.t
        // When two points have nearly equal t, the division below would be by almost zero, so the
        // later point is returned instead.
        if (span <= OVERLAY_PROGRESS_EPSILON) {
            return next.pointWorld
        }
        val blend = ((clampedProgress - previous.t) / span).coerceIn(0f, 1f).toDouble()
        return previous.pointWorld.lerp(next.pointWorld, blend)
    }
    // Reached only when the progress lies past the last t, for example on a path whose t values
    // stop at 0.8.
    return points.last().pointWorld
}

private fun normalizePredictIkSide(raw: String?): String? = when (raw?.trim()?.lowercase()) {
    "left" -> "left"
    "right" -> "right"
    else -> null
}

/**
 * Parses a list of maps into path points. It accepts point_world, pointWorld or point as the key
 * and skips entries whose point cannot be read. Published t values are used, clamped to 0..1, only
 * when every kept entry has one. Otherwise t is spread evenly by index, so four points get 0, 1/3,
 * 2/3 and 1.
 */
private fun readPathPoints(raw: Any?): List<PredictIkOverlayPathPoint> {
    val entries = raw as? List<*> ?: return emptyList()
    val parsedPoints = entries.mapNotNull { entry ->
        val map = entry as? Map<*, *> ?: return@mapNotNull null
        val pointRaw = map["point_world"] ?: map["pointWorld"] ?: map["point"]
        val pointWorld = readVec3(pointRaw) ?: return@mapNotNull null
        val t = readFloat(map["t"])
        pointWorld to t
    }
    if (parsedPoints.isEmpty()) {
        return emptyList()
    }

    val hasAllT = parsedPoints.all { it.second != null }
    if (hasAllT) {
        return parsedPoints.map { (pointWorld, t) ->
            PredictIkOverlayPathPoint(
                pointWorld = pointWorld,
                t = t!!.coerceIn(0f, 1f)
            )
        }
    }

    val lastIndex = parsedPoints.lastIndex
    // A single point would divide by zero in the even spread, so it gets t 0 directly.
    if (lastIndex <= 0) {
        return listOf(PredictIkOverlayPathPoint(pointWorld = parsedPoints.first().first, t = 0f))
    }
    return parsedPoints.mapIndexed { index, (pointWorld, _) ->
        PredictIkOverlayPathPoint(
            pointWorld = pointWorld,
            t = (index.toFloat() / lastIndex.toFloat()).coerceIn(0f, 1f)
        )
    }
}

/**
 * When several flags are set, the priority is takeover, then recovery pose, hold, prealign and
 * body path.
 */
private fun resolveStairPathStage(
    takeoverActive: Boolean,
    recoveryPoseActive: Boolean,
    holdActive: Boolean,
    prealignActive: Boolean,
    bodyPathActive: Boolean
): String? = when {
    takeoverActive -> "takeover"
    recoveryPoseActive -> "mesh_recover"
    holdActive -> "hold"
    prealignActive -> "prealign"
    bodyPathActive -> "path"
    else -> null
}

/**
 * Hold has no progress of its own and reports a fixed 0.5; the prealign stage and a null stage
 * report null.
 */
private fun resolveStairPathStageProgress(
    stage: String?,
    bodyPathProgress: Float?,
    takeoverProgress: Float?,
    recoveryProgress: Float?
): Float? = when (stage) {
    "takeover" -> takeoverProgress ?: bodyPathProgress
    "mesh_recover" -> recoveryProgress
    "hold" -> 0.5f
    "path" -> bodyPathProgress
    else -> null
}

/**
 * Gives empty when either end is missing, or when the two ends lie within the epsilon of each
 * other in 3D.
 */
private fun buildPrealignPathPoints(
    startGround: Vec3?,
    entryGround: Vec3?
): List<PredictIkOverlayPathPoint> {
    if (startGround == null || entryGround == null) {
        return emptyList()
    }
    if (startGround.distanceTo(entryGround) <= OVERLAY_DISTANCE_EPSILON) {
        return emptyList()
    }
    return listOf(
        PredictIkOverlayPathPoint(pointWorld = startGround, t = 0f),
        PredictIkOverlayPathPoint(pointWorld = entryGround, t = 1f)
    )
}

/**
 * Joins the optional start, lead-in points, optional stair start and stair points, dropping any
 * point within the epsilon of the previous one. It then reassigns t evenly by index, ignoring the
 * stair points' own t. Example: lead-in A,B and stair points B,C,D give A,B,C,D at t 0, 1/3, 2/3
 * and 1.
 */
private fun buildCombinedStairPathPoints(
    startGround: Vec3?,
    prealignPoints: List<PredictIkOverlayPathPoint>,
    stairStartGround: Vec3?,
    stairPoints: List<PredictIkOverlayPathPoint>
): List<PredictIkOverlayPathPoint> {
    val combined = buildList {
        if (startGround != null) {
            add(startGround)
        }
        prealignPoints.forEach { point ->
            if ((lastOrNull()?.distanceTo(point.pointWorld) ?: Double.MAX_VALUE) > OVERLAY_DISTANCE_EPSILON) {
                add(point.pointWorld)
            }
        }
        if (stairStartGround != null && (lastOrNull()?.distanceTo(stairStartGround) ?: Double.MAX_VALUE) > OVERLAY_DISTANCE_EPSILON) {
            add(stairStartGround)
        }
        stairPoints.forEach { point ->
            if ((lastOrNull()?.distanceTo(point.pointWorld) ?: Double.MAX_VALUE) > OVERLAY_DISTANCE_EPSILON) {
                add(point.pointWorld)
            }
        }
    }
    if (combined.isEmpty()) {
        return emptyList()
    }
    if (combined.size == 1) {
        return listOf(PredictIkOverlayPathPoint(pointWorld = combined.first(), t = 0f))
    }
    return combined.mapIndexed { index, pointWorld ->
        PredictIkOverlayPathPoint(
            pointWorld = pointWorld,
            t = (index.toFloat() / (combined.size - 1).toFloat()).coerceIn(0f, 1f)
        )
    }
}

/**
 * Detects a descent by shape: at least three points, the first two at the same height within the
 * epsilon, and the last point lower than the second by more than the epsilon.
 */
private fun isAuthoredDescentStairPath(points: List<PredictIkOverlayPathPoint>): Boolean {
    if (points.size < 3) {
        return false
    }
    val upperStart = points[0].pointWorld
    val upperEdge = points[1].pointWorld
    val lowerTarget = points.last().pointWorld
    return abs(upperStart.y - upperEdge.y) <= OVERLAY_DISTANCE_EPSILON &&
        lowerTarget.y < upperEdge.y - OVERLAY_DISTANCE_EPSILON
}

/**
 * Used when there is no stair path: start, entry and target form a line with even t, skipping
 * missing points and near-duplicates.
 */
private fun buildProjectedFuturePathPoints(
    startGround: Vec3?,
    prealignEntryGround: Vec3?,
    prealignTargetGround: Vec3?
): List<PredictIkOverlayPathPoint> {
    val combined = buildList {
        if (startGround != null) {
            add(startGround)
        }
        if (prealignEntryGround != null && (lastOrNull()?.distanceTo(prealignEntryGround) ?: Double.MAX_VALUE) > OVERLAY_DISTANCE_EPSILON) {
            add(prealignEntryGround)
        }
        if (prealignTargetGround != null && (lastOrNull()?.distanceTo(prealignTargetGround) ?: Double.MAX_VALUE) > OVERLAY_DISTANCE_EPSILON) {
            add(prealignTargetGround)
        }
    }
    if (combined.isEmpty()) {
        return emptyList()
    }
    if (combined.size == 1) {
        return listOf(PredictIkOverlayPathPoint(pointWorld = combined.first(), t = 0f))
    }
    return combined.mapIndexed { index, pointWorld ->
        PredictIkOverlayPathPoint(
            pointWorld = pointWorld,
            t = (index.toFloat() / (combined.size - 1).toFloat()).coerceIn(0f, 1f)
        )
    }
}

/**
 * Places the entry point on the horizontal line from start toward target, pathStartDistance short
 * of the total, at the start's height. Example: start (0,64,0), target (6,64,8), no remaining
 * distance and pathStartDistance 4 give total 10, lead-in 6, unit (0.6,0.8) and entry
 * (3.6,64,4.8).
 */
private fun resolvePrealignEntryGround(
    startGround: Vec3?,
    targetGround: Vec3?,
    remainingDistance: Double?,
    pathStartDistance: Double
): Vec3? {
    if (startGround == null || targetGround == null) {
        return null
    }
    // A usable published remaining distance replaces the geometric length, but the direction still
    // comes from start and target.
    val totalDistance = remainingDistance
        ?.takeIf { it.isFinite() && it > OVERLAY_DISTANCE_EPSILON }
        ?: planarDistance(startGround, targetGround)
    if (totalDistance <= OVERLAY_DISTANCE_EPSILON) {
        return null
    }
    val prealignDistance = (totalDistance - pathStartDistance).coerceAtLeast(0.0)
    // When the start is already within pathStartDistance of the target, there is no lead-in to
    // draw.
    if (prealignDistance <= OVERLAY_DISTANCE_EPSILON) {
        return null
    }
    val directionX = targetGround.x - startGround.x
    val directionZ = targetGround.z - startGround.z
    val directionLength = sqrt(directionX * directionX + directionZ * directionZ)
    if (directionLength <= OVERLAY_DISTANCE_EPSILON) {
        return null
    }
    val unitX = directionX / directionLength
    val unitZ = directionZ / directionLength
    return Vec3(
        startGround.x + unitX * prealignDistance,
        startGround.y,
        startGround.z + unitZ * prealignDistance
    )
}

/**
 * Returns the first reason that applies, in a fixed order: open window, published block reason,
 * missing target, unusable distance, beyond detect distance, beyond start distance, then path
 * availability. Example: detect 8, start 3 and distance 5 with a path give waiting_start_distance.
 */
private fun resolveGateReason(
    movementWindowActive: Boolean,
    pathBlockedReason: String?,
    targetGround: Vec3?,
    targetDistance: Double?,
    detectDistance: Double,
    pathStartDistance: Double,
    activePoints: List<PredictIkOverlayPathPoint>,
    debugPoints: List<PredictIkOverlayPathPoint>
): String {
    if (movementWindowActive) {
        return "movement_window_active"
    }
    // A non-blank published block reason is returned unchanged.
    if (!pathBlockedReason.isNullOrBlank()) {
        return pathBlockedReason
    }
    if (targetGround == null) {
        return "no_target"
    }
    if (targetDistance == null || !targetDistance.isFinite()) {
        return "invalid_distance"
    }
    if (targetDistance > detectDistance + OVERLAY_DISTANCE_EPSILON) {
        return "outside_detect_distance"
    }
    if (targetDistance > pathStartDistance + OVERLAY_DISTANCE_EPSILON) {
        return "waiting_start_distance"
    }
    if (activePoints.isNotEmpty()) {
        return "path_ready"
    }
    if (debugPoints.isNotEmpty()) {
        return "cached_path_only"
    }
    return "inside_start_no_path"
}

/**
 * Accepts a Vec3, a map whose x, y, z (or X, Y, Z) entries readDouble can read, or a list whose
 * first three elements are numbers. A missing or unreadable component gives null.
 */
private fun readVec3(raw: Any?): Vec3? = when (raw) {
    null -> null
    is Vec3 -> raw
    is Map<*, *> -> {
        val x = readDouble(raw["x"] ?: raw["X"]) ?: return null
        val y = readDouble(raw["y"] ?: raw["Y"]) ?: return null
        val z = readDouble(raw["z"] ?: raw["Z"]) ?: return null
        Vec3(x, y, z)
    }
    is List<*> -> {
        val x = (raw.getOrNull(0) as? Number)?.toDouble() ?: return null
        val y = (raw.getOrNull(1) as? Number)?.toDouble() ?: return null
        val z = (raw.getOrNull(2) as? Number)?.toDouble() ?: return null
        Vec3(x, y, z)
    }
    else -> null
}

/**
 * Numbers and numeric strings are accepted; NaN and infinities become null.
 */
private fun readDouble(raw: Any?): Double? = when (raw) {
    is Number -> raw.toDouble().takeIf { it.isFinite() }
    is String -> raw.toDoubleOrNull()?.takeIf { it.isFinite() }
    else -> null
}

/**
 * The second finiteness check catches doubles too large for Float, which become infinity when
 * converted.
 */
private fun readFloat(raw: Any?): Float? = readDouble(raw)?.toFloat()?.takeIf { it.isFinite() }

/**
 * Fractional numbers are truncated by toLong, while a decimal string such as 2.5 gives null.
 */
private fun readLong(raw: Any?): Long? = when (raw) {
    is Number -> raw.toLong()
    is String -> raw.toLongOrNull()
    else -> null
}

/**
 * Missing or unrecognized values read as false. Numbers count as true above 0.5, and strings only
 * when they are true in any case or exactly 1.
 */
private fun readBoolean(raw: Any?): Boolean = when (raw) {
    is Boolean -> raw
    is Number -> raw.toDouble() > 0.5
    is String -> raw.equals("true", ignoreCase = true) || raw == "1"
    else -> false
}

/**
 * Uses the same rules as readBoolean, but null or an unsupported type stays null, so a missing
 * flag can be told apart from false.
 */
private fun readBooleanOrNull(raw: Any?): Boolean? = when (raw) {
    null -> null
    is Boolean -> raw
    is Number -> raw.toDouble() > 0.5
    is String -> raw.equals("true", ignoreCase = true) || raw == "1"
    else -> null
}

/**
 * Any non-null value is converted to a string and trimmed; a blank result becomes null.
 */
private fun readString(raw: Any?): String? = raw?.toString()?.trim()?.takeIf { it.isNotBlank() }

/**
 * Measures distance in the XZ plane only, so height differences do not change the result.
 */
private fun planarDistance(a: Vec3, b: Vec3): Double {
    val dx = b.x - a.x
    val dz = b.z - a.z
    return sqrt(dx * dx + dz * dz)
}
