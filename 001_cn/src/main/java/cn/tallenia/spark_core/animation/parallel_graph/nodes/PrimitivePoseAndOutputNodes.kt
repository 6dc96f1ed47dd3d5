/*
 * Builds the stair step-up and step-down primitive template slices, and provides small helpers for
 * clamping numbers, measuring planar path length, reading lower-support evidence and comparing two
 * paths. Each builder gets a path from buildStairTakeoverPath and wraps it as PathData with a
 * signature and timing metadata. It then derives root motion, durations and speeds from that path
 * and emits seven GraphCommands in a fixed order, together with a mesh-envelope map and a copy of
 * its inputs. No function here keeps state between calls, so the builders can be called in any
 * order and each result depends only on its arguments.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.parallel_graph.data.FootLockData
import cn.tallenia.spark_core.animation.parallel_graph.data.IkTargetData
import cn.tallenia.spark_core.animation.parallel_graph.data.LocomotionStateData
import cn.tallenia.spark_core.animation.parallel_graph.data.MovementConstraintData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PathData
import cn.tallenia.spark_core.animation.parallel_graph.data.PathPointData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionCommandData
import cn.tallenia.spark_core.animation.parallel_graph.data.TransformData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.sqrt

private const val MAX_PLAY_RATE = 10.0f
private const val MAX_STRIDE_SCALE = 4.0f
private const val MAX_SAMPLE_TIME_SECONDS = 86_400.0f

/**
 * Trims the scope and turns a blank result into "default": "  walk " gives "walk", and "   " or ""
 * gives "default".
 */
internal fun normalizedScope(value: String): String = value.trim().ifBlank { "default" }

/**
 * Passes the value through finiteOr with the fallback, then clamps it to 0..1, so 1.7f gives 1.0f
 * and -0.2f gives 0.0f.
 */
internal fun unitFloat(value: Float, fallback: Float = 0.0f): Float =
    finiteOr(fallback, value).coerceIn(0.0f, 1.0f)

/**
 * Same as unitFloat but with only a floor at zero: -3f gives 0f and 42f stays 42f.
 */
internal fun nonNegativeFloat(value: Float, fallback: Float = 0.0f): Float =
    finiteOr(fallback, value).coerceAtLeast(0.0f)

/**
 * Double receiver version of nonNegativeFloat. It takes the value from `this` and the same
 * finiteOr-then-floor steps.
 */
internal fun Double.nonNegativeDouble(fallback: Double = 0.0): Double =
    finiteOr(fallback, this).coerceAtLeast(0.0)

/**
 * Horizontal distance only, because Y is ignored: (0,0,0) to (3,5,4) gives 5, not the 3D length.
 */
private fun planarDistance(left: Vec3, right: Vec3): Double {
    val dx = right.x - left.x
    val dz = right.z - left.z
    return sqrt(dx * dx + dz * dz)
}

/**
 * Sums planar segment lengths between consecutive points. Fewer than two points gives 0, and a
 * non-finite total (from NaN or infinite coordinates) also collapses to 0. Example: (0,0,0),
 * (3,0,4), (3,1,4) gives 5 + 0 = 5, because the last step is purely vertical.
 */
private fun measureTemplatePathPlanarDistance(path: List<FootPathPoint>): Double {
    if (path.size < 2) return 0.0
    return (1 until path.size)
        .fold(0.0) { total, index -> total + planarDistance(path[index - 1].pointWorld, path[index].pointWorld) }
        .takeIf { it.isFinite() } ?: 0.0
}

/**
 * Same measurement as the FootPathPoint overload, read from PathData.points.
 */
private fun measureTemplatePathPlanarDistance(path: PathData): Double {
    if (path.points.size < 2) return 0.0
    return (1 until path.points.size)
        .fold(0.0) { total, index -> total + planarDistance(path.points[index - 1].pointWorld, path.points[index].pointWorld) }
        .takeIf { it.isFinite() } ?: 0.0
}

/**
 * Divides distance by duration only when both are finite and positive and the quotient is also
 * finite and positive; otherwise the result is 0. Example: 0.9 over 0.5 gives 1.8, while a
 * duration of 0 or a NaN distance gives 0.
 */
private fun fixedDurationPlanarSpeed(planarDistance: Double, durationSec: Double): Double =
    planarDistance.takeIf { it.isFinite() && it > 0.0 }
        ?.let { distance -> durationSec.takeIf { it.isFinite() && it > 0.0 }?.let { distance / it } }
        ?.takeIf { it.isFinite() && it > 0.0 } ?: 0.0

/**
 * Builds the step-up slice: a path from startGround to targetGround, plus commands that lock the
 * front effector at the path end and the rear effector at its start. Most parameters are copied
 * into the result and the locomotion metadata unchanged. Only phaseDurationSec and maxStepHeight
 * are sanitized before use.
 */
fun buildStepUpPrimitiveTemplateSlice(
    startGround: Vec3,
    targetGround: Vec3,
    edgeWorld: Vec3? = null,
    edgeDistance: Double = Double.NaN,
    heightDelta: Double = targetGround.y - startGround.y,
    pathVersion: Long = 0L,
    frontEffectorId: String = "left",
    rearEffectorId: String = "right",
    speedHint: Double = 0.0,
    phaseDurationSec: Double = 0.50,
    targetHoldTicksRemaining: Int = 0,
    recentRejected: Boolean = false,
    entryLockActive: Boolean = false,
    movementWindowActive: Boolean = true,
    targetYMargin: Double = 0.05,
    tightCollisionPlanarBackoff: Double = 0.30,
    maxStepHeight: Double = 0.60,
    source: String = "locomotion.step_up.biped",
): StepUpPrimitiveTemplateSliceData {
    // Only the step-up tuning values are passed here. The descent parameters that the step-down
    // builder supplies are left at buildStairTakeoverPath's defaults.
    val path = buildStairTakeoverPath(
        startGround = startGround,
        targetGround = targetGround,
        targetYMargin = targetYMargin,
        edgeDistance = edgeDistance,
        tightCollisionPlanarBackoff = tightCollisionPlanarBackoff,
    )
    // A non-finite or non-positive phase duration falls back to 0.50 s. This sanitized value, not
    // the raw argument, is what the metadata and the result report.
    val durationSec = phaseDurationSec.takeIf { it.isFinite() && it > 0.0 } ?: 0.50
    val pathPlanarDistance = measureTemplatePathPlanarDistance(path)
    // With a 0.9 planar path and the 0.5 s duration, the target planar speed is 1.8 per second. A
    // single-point path gives 0.
    val targetPlanarSpeed = fixedDurationPlanarSpeed(pathPlanarDistance, durationSec)
    // Replaces PathData's metadata with an insertion-ordered map. The signature is hashed from the
    // raw path's per-point maps, so it changes whenever any point changes. initial_planar_distance
    // is always 0.0 for step-up.
    val pathData = PathData.from(path).copy(
        metadata = linkedMapOf(
            "path_version" to pathVersion,
            "signature" to stableHashString(path.map { toPathPointMap(it) }),
            "duration_seconds" to durationSec,
            "initial_planar_distance" to 0.0,
            "path_planar_distance" to pathPlanarDistance,
            "target_planar_speed" to targetPlanarSpeed,
        ),
    )
    // The signature is read back from the metadata, so the result and the locomotion state carry
    // the same string that the path carries.
    val pathSignature = pathData.metadata["signature"]?.toString().orEmpty()
    // Root motion is the straight delta from the first to the last path point. For example,
    // (0,64,0) to (0.8,65,0) gives (0.8,1,0). With fewer than two points it is Vec3.ZERO.
    val rootMotion = pathData.points.takeIf { it.size >= 2 }
        ?.let { it.last().pointWorld.subtract(it.first().pointWorld) }
        ?: Vec3.ZERO
    // The path is attached only when it has points. All four AxisMask flags are set, vertical
    // ownership and sweep are handed to "host", and priority 100 is used.
    val setRootMotion = GraphCommand.SetRootMotionOverride(
        RootMotionCommandData(
            delta = rootMotion,
            path = pathData.takeIf { it.points.isNotEmpty() },
            axisMask = AxisMask(true, true, true, true),
            verticalOwnership = "host",
            sweepPolicy = "host",
            source = source,
            priority = 100,
            reason = "step_up_path",
        ),
    )
    // Suppresses the vanilla step-up and requests a custom sweep. A NaN or negative maxStepHeight
    // becomes 0.60, while 0.0 is kept.
    val setMovementConstraint = GraphCommand.SetMovementConstraint(
        MovementConstraintData(
            suppressVanillaStepUp = true,
            customSweep = true,
            maxStepHeight = maxStepHeight.takeIf { it.isFinite() && it >= 0.0 } ?: 0.60,
            source = source,
            priority = 100,
            reason = "step_up_entry_lock",
        ),
    )
    // The front effector locks to the last path point and the rear effector to the first; an empty
    // path falls back to targetGround and startGround. The front lock's priority of 100 outranks
    // the rear's 90, and both carry pathVersion.
    val frontFootLock = GraphCommand.SetFootLock(
        FootLockData(
            side = frontEffectorId,
            target = TransformData(pathData.points.lastOrNull()?.pointWorld ?: targetGround, space = "world"),
            alpha = 1.0f,
            source = source,
            priority = 100,
            version = pathVersion,
        ),
    )
    val rearFootLock = GraphCommand.SetFootLock(
        FootLockData(
            side = rearEffectorId,
            target = TransformData(pathData.points.firstOrNull()?.pointWorld ?: startGround, space = "world"),
            alpha = 1.0f,
            source = source,
            priority = 90,
            version = pathVersion,
        ),
    )
    // The IK targets mirror the foot-lock positions and priorities but carry no version.
    val frontIkTarget = GraphCommand.SetIkTarget(
        IkTargetData(
            side = frontEffectorId,
            target = TransformData(pathData.points.lastOrNull()?.pointWorld ?: targetGround, space = "world"),
            alpha = 1.0f,
            source = source,
            priority = 100,
        ),
    )
    val rearIkTarget = GraphCommand.SetIkTarget(
        IkTargetData(
            side = rearEffectorId,
            target = TransformData(pathData.points.firstOrNull()?.pointWorld ?: startGround, space = "world"),
            alpha = 1.0f,
            source = source,
            priority = 90,
        ),
    )
    // The state is active only while the movement window is open and the path has points. Most
    // values are written twice, under plain keys and under "spark.stair_path." keys. A non-finite
    // edgeDistance is stored as null in both places, while the raw NaN is kept in the returned
    // slice.
    val locomotionState = GraphCommand.SetLocomotionState(
        LocomotionStateData(
            active = movementWindowActive && pathData.points.isNotEmpty(),
            phase = "step_up",
            progress = 0.0f,
            path = pathData.takeIf { it.points.isNotEmpty() },
            reason = "step_up_path",
            source = source,
            metadata = linkedMapOf(
                "path_version" to pathVersion,
                "path_signature" to pathSignature,
                "target_ground" to targetGround,
                "height_delta" to heightDelta,
                "edge_distance" to edgeDistance.takeIf { it.isFinite() },
                "edge_world" to edgeWorld,
                "front_effector_id" to frontEffectorId,
                "rear_effector_id" to rearEffectorId,
                "speed_hint" to speedHint,
                "phase_duration_sec" to durationSec,
                "duration_seconds" to durationSec,
                "initial_planar_distance" to 0.0,
                "path_planar_distance" to pathPlanarDistance,
                "target_planar_speed" to targetPlanarSpeed,
                "spark.stair_path.active" to movementWindowActive,
                "spark.stair_path.movement_window_active" to movementWindowActive,
                "spark.stair_path.path_version" to pathVersion,
                "spark.stair_path.path" to pathData,
                "spark.stair_path.start_ground" to startGround,
                "spark.stair_path.end_ground" to targetGround,
                "spark.stair_path.edge_world" to edgeWorld,
                "spark.stair_path.edge_distance" to edgeDistance.takeIf { it.isFinite() },
                "spark.stair_path.front_effector_id" to frontEffectorId,
                "spark.stair_path.rear_effector_id" to rearEffectorId,
                "spark.stair_path.speed_hint" to speedHint,
                "target_hold_ticks_remaining" to targetHoldTicksRemaining,
                "recent_rejected" to recentRejected,
                "entry_lock_active" to entryLockActive,
                "movement_window_active" to movementWindowActive,
            ),
        ),
    )
    // Step-up leaves the mesh envelope off with zero vertical offset.
    val meshEnvelope = linkedMapOf(
        "buffer_active" to false,
        "offset_y" to 0.0,
        "source" to source,
        "reason" to "step_up_host_owned_vertical",
    )
    // The command list order is fixed: root motion, movement constraint, front lock, rear lock,
    // front IK, rear IK, locomotion state.
    return StepUpPrimitiveTemplateSliceData(
        targetGround = targetGround,
        edgeWorld = edgeWorld,
        edgeDistance = edgeDistance,
        heightDelta = heightDelta,
        pathVersion = pathVersion,
        pathSignature = pathSignature,
        frontEffectorId = frontEffectorId,
        rearEffectorId = rearEffectorId,
        speedHint = speedHint,
        phaseDurationSec = durationSec,
        targetHoldTicksRemaining = targetHoldTicksRemaining,
        recentRejected = recentRejected,
        entryLockActive = entryLockActive,
        movementWindowActive = movementWindowActive,
        path = pathData,
        meshEnvelope = meshEnvelope,
        typedCommands = listOf(
            setRootMotion,
            setMovementConstraint,
            frontFootLock,
            rearFootLock,
            frontIkTarget,
            rearIkTarget,
            locomotionState,
        ),
    )
}

/**
 * Builds the step-down slice, which has a press-then-slope timing and a trigger edge derived from
 * the collision box, and mirrors the step-up builder otherwise.
 */
fun buildStepDownPrimitiveTemplateSlice(
    startGround: Vec3,
    targetGround: Vec3,
    edgeWorld: Vec3? = null,
    edgeDistance: Double = Double.NaN,
    heightDelta: Double = targetGround.y - startGround.y,
    pathVersion: Long = 0L,
    frontEffectorId: String = "left",
    rearEffectorId: String = "right",
    speedHint: Double = 0.0,
    targetHoldTicksRemaining: Int = 0,
    contactWindowActive: Boolean = true,
    movementWindowActive: Boolean = true,
    collisionHalfLength: Double = Double.NaN,
    remainingContactFraction: Double = 1.0 / 3.0,
    pressDurationSec: Double = 0.30,
    slopeDurationSec: Double = 0.30,
    maxStepDrop: Double = 0.60,
    source: String = "locomotion.step_down.biped",
): StepDownPrimitiveTemplateSliceData {
    // When collisionHalfLength is finite and at least 0, the trigger edge distance is halfLength ×
    // (2·fraction − 1), with the fraction clamped to 0.05..0.95 and a NaN fraction treated as 1/3.
    // Example: 0.3 × (2/3 − 1) = -0.1, and a fraction of 0.5 gives 0. Otherwise the raw
    // edgeDistance is used, which may be NaN.
    val triggerEdgeDistance = collisionHalfLength
        .takeIf { it.isFinite() && it >= 0.0 }
        ?.let { halfLength ->
            val fraction = remainingContactFraction
                .takeIf { it.isFinite() }
                ?.coerceIn(0.05, 0.95)
                ?: (1.0 / 3.0)
            halfLength * (2.0 * fraction - 1.0)
        }
        ?: edgeDistance
    // The descent parameters are passed raw here. The clamping above applies only to
    // triggerEdgeDistance.
    val path = buildStairTakeoverPath(
        startGround = startGround,
        targetGround = targetGround,
        edgeDistance = edgeDistance,
        descentUpperEdgeWorld = edgeWorld,
        descentCollisionHalfLength = collisionHalfLength,
        descentRemainingContactFraction = remainingContactFraction,
    )
    // This metadata holds only the version and the signature. The timing keys are added later, and
    // only to stepDownPathData.
    val pathData = PathData.from(path).copy(
        metadata = linkedMapOf(
            "path_version" to pathVersion,
            "signature" to stableHashString(path.map { toPathPointMap(it) }),
        ),
    )
    // The upper segment is the planar length from the first to the second path point, or 0 with
    // fewer than two points.
    val upperSegmentDistance = pathData.points
        .takeIf { it.size >= 2 }
        ?.let { planarDistance(it[0].pointWorld, it[1].pointWorld) }
        ?: 0.0
    // The slope segment is the full 3D distance from the second point to the last, and needs at
    // least three points. Example: (1,64,0) to (1.5,63,0) gives √1.25 ≈ 1.118.
    val slopeSegmentDistance = pathData.points
        .takeIf { it.size >= 3 }
        ?.let { it.last().pointWorld.distanceTo(it[1].pointWorld) }
        ?: 0.0
    val descentInitialPlanarDistance = resolveStairDescentInitialPlanarDistance(
        edgeDistance = edgeDistance,
        triggerEdgeDistance = triggerEdgeDistance,
        upperSegmentDistance = upperSegmentDistance,
    )
    // Unlike step-up, a NaN or negative duration becomes 0, and 0 itself is allowed. The phase
    // duration is press + slope, so the defaults give 0.30 + 0.30 = 0.60 s.
    val pressDuration = pressDurationSec.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
    val slopeDuration = slopeDurationSec.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
    val pathSignature = pathData.metadata["signature"]?.toString().orEmpty()
    val rootMotion = pathData.points.takeIf { it.size >= 2 }
        ?.let { it.last().pointWorld.subtract(it.first().pointWorld) }
        ?: Vec3.ZERO
    val descentPhaseDurationSec = pressDuration + slopeDuration
    // `+` lets the new keys overwrite matching keys. This enriched copy goes only to the
    // root-motion command; the locomotion state and the returned slice keep pathData without these
    // timing keys.
    val stepDownPathData = pathData.copy(
        metadata = pathData.metadata + linkedMapOf(
            "duration_seconds" to descentPhaseDurationSec,
            "initial_planar_distance" to descentInitialPlanarDistance,
            "target_planar_speed" to (speedHint.takeIf { it.isFinite() } ?: 0.0),
            "descent_phase_duration_seconds" to descentPhaseDurationSec,
        ),
    )
    val setRootMotion = GraphCommand.SetRootMotionOverride(
        RootMotionCommandData(
            delta = rootMotion,
            path = stepDownPathData.takeIf { it.points.isNotEmpty() },
            axisMask = AxisMask(true, true, true, true),
            verticalOwnership = "host",
            sweepPolicy = "host",
            source = source,
            priority = 100,
            reason = "step_down_path",
        ),
    )
    // maxStepDrop is reused as the constraint's maxStepHeight, with the same 0.60 fallback for NaN
    // or negative values.
    val setMovementConstraint = GraphCommand.SetMovementConstraint(
        MovementConstraintData(
            suppressVanillaStepUp = true,
            customSweep = true,
            maxStepHeight = maxStepDrop.takeIf { it.isFinite() && it >= 0.0 } ?: 0.60,
            source = source,
            priority = 100,
            reason = "step_down_contact_window",
        ),
    )
    // The front lock is partial, with alpha 0.75 and the "progress_squared" release policy. The
    // rear lock stays at full alpha with no release policy.
    val frontFootLock = GraphCommand.SetFootLock(
        FootLockData(
            side = frontEffectorId,
            target = TransformData(pathData.points.lastOrNull()?.pointWorld ?: targetGround, space = "world"),
            alpha = 0.75f,
            source = source,
            priority = 100,
            releasePolicy = "progress_squared",
            version = pathVersion,
        ),
    )
    val rearFootLock = GraphCommand.SetFootLock(
        FootLockData(
            side = rearEffectorId,
            target = TransformData(pathData.points.firstOrNull()?.pointWorld ?: startGround, space = "world"),
            alpha = 1.0f,
            source = source,
            priority = 90,
            version = pathVersion,
        ),
    )
    val frontIkTarget = GraphCommand.SetIkTarget(
        IkTargetData(
            side = frontEffectorId,
            target = TransformData(pathData.points.lastOrNull()?.pointWorld ?: targetGround, space = "world"),
            alpha = 1.0f,
            source = source,
            priority = 100,
        ),
    )
    val rearIkTarget = GraphCommand.SetIkTarget(
        IkTargetData(
            side = rearEffectorId,
            target = TransformData(pathData.points.firstOrNull()?.pointWorld ?: startGround, space = "world"),
            alpha = 1.0f,
            source = source,
            priority = 90,
        ),
    )
    // The state requires both windows to be open and the path to be non-empty.
    // "trigger_edge_distance" keeps a possible NaN, while the "spark.stair_path." copy stores null
    // for non-finite values.
    val locomotionState = GraphCommand.SetLocomotionState(
        LocomotionStateData(
            active = movementWindowActive && contactWindowActive && pathData.points.isNotEmpty(),
            phase = "step_down",
            progress = 0.0f,
            path = pathData.takeIf { it.points.isNotEmpty() },
            reason = "step_down_path",
            source = source,
            metadata = linkedMapOf(
                "path_version" to pathVersion,
                "path_signature" to pathSignature,
                "lower_support_ground" to targetGround,
                "height_delta" to heightDelta,
                "edge_distance" to edgeDistance.takeIf { it.isFinite() },
                "edge_world" to edgeWorld,
                "trigger_edge_distance" to triggerEdgeDistance,
                "descent_initial_planar_distance" to descentInitialPlanarDistance,
                "upper_segment_distance" to upperSegmentDistance,
                "slope_segment_distance" to slopeSegmentDistance,
                "press_duration_sec" to pressDuration,
                "slope_duration_sec" to slopeDuration,
                "phase_duration_sec" to descentPhaseDurationSec,
                "duration_seconds" to descentPhaseDurationSec,
                "initial_planar_distance" to descentInitialPlanarDistance,
                "target_planar_speed" to (speedHint.takeIf { it.isFinite() } ?: 0.0),
                "descent_phase_duration_seconds" to descentPhaseDurationSec,
                "spark.stair_path.active" to (movementWindowActive && contactWindowActive),
                "spark.stair_path.movement_window_active" to movementWindowActive,
                "spark.stair_path.path_version" to pathVersion,
                "spark.stair_path.path" to pathData,
                "spark.stair_path.start_ground" to startGround,
                "spark.stair_path.end_ground" to targetGround,
                "spark.stair_path.edge_world" to edgeWorld,
                "spark.stair_path.edge_distance" to edgeDistance.takeIf { it.isFinite() },
                "spark.stair_path.descent_trigger_edge_distance" to triggerEdgeDistance.takeIf { it.isFinite() },
                "spark.stair_path.descent_initial_planar_distance" to descentInitialPlanarDistance,
                "spark.stair_path.front_effector_id" to frontEffectorId,
                "spark.stair_path.rear_effector_id" to rearEffectorId,
                "spark.stair_path.speed_hint" to speedHint,
                "collision_half_length" to collisionHalfLength.takeIf { it.isFinite() },
                "remaining_contact_fraction" to remainingContactFraction,
                "remaining_contact_length" to resolveStairDescentRemainingContactLength(
                    halfCollisionLength = collisionHalfLength,
                    remainingContactFraction = remainingContactFraction,
                ),
                "front_effector_id" to frontEffectorId,
                "rear_effector_id" to rearEffectorId,
                "speed_hint" to speedHint,
                "target_hold_ticks_remaining" to targetHoldTicksRemaining,
                "contact_window_active" to contactWindowActive,
                "movement_window_active" to movementWindowActive,
            ),
        ),
    )
    // The buffer and visible gate follow the contact window. offset_y is heightDelta capped at 0,
    // so -0.5 stays -0.5 and +0.2 becomes 0.
    val meshEnvelope = linkedMapOf(
        "buffer_active" to contactWindowActive,
        "visible_gate" to contactWindowActive,
        "offset_y" to heightDelta.coerceAtMost(0.0),
        "source" to source,
        "reason" to "step_down_mesh_press",
    )
    // remainingContactLength is computed again with the same arguments as the metadata entry, so
    // both report the same value.
    return StepDownPrimitiveTemplateSliceData(
        lowerSupportGround = targetGround,
        edgeWorld = edgeWorld,
        edgeDistance = edgeDistance,
        triggerEdgeDistance = triggerEdgeDistance,
        heightDelta = heightDelta,
        collisionHalfLength = collisionHalfLength,
        remainingContactFraction = remainingContactFraction,
        remainingContactLength = resolveStairDescentRemainingContactLength(
            halfCollisionLength = collisionHalfLength,
            remainingContactFraction = remainingContactFraction,
        ),
        descentInitialPlanarDistance = descentInitialPlanarDistance,
        upperSegmentDistance = upperSegmentDistance,
        slopeSegmentDistance = slopeSegmentDistance,
        pressDurationSec = pressDuration,
        slopeDurationSec = slopeDuration,
        phaseDurationSec = descentPhaseDurationSec,
        pathVersion = pathVersion,
        pathSignature = pathSignature,
        frontEffectorId = frontEffectorId,
        rearEffectorId = rearEffectorId,
        speedHint = speedHint,
        targetHoldTicksRemaining = targetHoldTicksRemaining,
        contactWindowActive = contactWindowActive,
        movementWindowActive = movementWindowActive,
        path = pathData,
        meshEnvelope = meshEnvelope,
        typedCommands = listOf(
            setRootMotion,
            setMovementConstraint,
            frontFootLock,
            rearFootLock,
            frontIkTarget,
            rearIkTarget,
            locomotionState,
        ),
    )
}

/**
 * When coerceSurfaceHit accepts the input, it builds a fixed-key map. target_ground prefers
 * metadata "target_ground", then "top_surface_world", then the hit position. edge_distance
 * defaults to NaN when it is absent.
 */
internal fun lowerSupportEvidence(raw: Any?): Map<String, Any?> {
    coerceSurfaceHit(raw)?.let { surface ->
        return linkedMapOf(
            "target_ground" to (coerceVec3OrNull(surface.metadata["target_ground"] ?: surface.metadata["top_surface_world"]) ?: surface.position),
            "top_surface_world" to (coerceVec3OrNull(surface.metadata["top_surface_world"]) ?: surface.position),
            "position" to surface.position,
            "support_y" to surface.supportY,
            "walkable" to surface.walkable,
            "edge_distance" to UpdateNodeSupport.coerceDouble(surface.metadata["edge_distance"], Double.NaN),
            "edge_world" to coerceVec3OrNull(surface.metadata["edge_world"]),
            "surface" to surface,
        )
    }
    // Input that coerceSurfaceHit rejects is passed through coerceMap unchanged in shape.
    return coerceMap(raw)
}

private fun StepUpPrimitiveTemplateSliceData.legacyStairPathState(): Map<String, Any?> {
    val startGround = path.points.firstOrNull()?.pointWorld
    return linkedMapOf(
        "spark.stair_path.active" to (movementWindowActive && path.points.isNotEmpty()),
        "spark.stair_path.movement_window_active" to movementWindowActive,
        "spark.stair_path.path_version" to pathVersion,
        "spark.stair_path.path" to path,
        "spark.stair_path.start_ground" to startGround,
        "spark.stair_path.end_ground" to targetGround,
        "spark.stair_path.edge_world" to edgeWorld,
        "spark.stair_path.edge_distance" to edgeDistance.takeIf { it.isFinite() },
        "spark.stair_path.front_effector_id" to frontEffectorId,
        "spark.stair_path.rear_effector_id" to rearEffectorId,
        "spark.stair_path.speed_hint" to speedHint,
        "spark.stair_path.target_hold_ticks_remaining" to targetHoldTicksRemaining,
    )
}

private fun StepDownPrimitiveTemplateSliceData.legacyStairPathState(): Map<String, Any?> {
    val startGround = path.points.firstOrNull()?.pointWorld
    return linkedMapOf(
        "spark.stair_path.active" to (movementWindowActive && contactWindowActive && path.points.isNotEmpty()),
        "spark.stair_path.movement_window_active" to movementWindowActive,
        "spark.stair_path.path_version" to pathVersion,
        "spark.stair_path.path" to path,
        "spark.stair_path.start_ground" to startGround,
        "spark.stair_path.end_ground" to lowerSupportGround,
        "spark.stair_path.edge_world" to edgeWorld,
        "spark.stair_path.edge_distance" to edgeDistance.takeIf { it.isFinite() },
        "spark.stair_path.descent_trigger_edge_distance" to triggerEdgeDistance.takeIf { it.isFinite() },
        "spark.stair_path.descent_initial_planar_distance" to descentInitialPlanarDistance,
        "spark.stair_path.front_effector_id" to frontEffectorId,
        "spark.stair_path.rear_effector_id" to rearEffectorId,
        "spark.stair_path.speed_hint" to speedHint,
        "spark.stair_path.target_hold_ticks_remaining" to targetHoldTicksRemaining,
    )
}

/**
 * Requires both a non-null contributionWeight and rootMotionAuthorized; either one alone gives
 * false.
 */
fun isPrecomposedRootMotionOwned(input: NodeOutput): Boolean =
    input.contributionWeight != null && input.rootMotionAuthorized


/**
 * Input that is not a map gives an empty map. Keys are stringified, and if two keys stringify the
 * same, mapKeys keeps the later entry.
 */
internal fun comparisonMap(raw: Any?): Map<String, Any?> =
    (raw as? Map<*, *>)?.mapKeys { it.key.toString() } ?: emptyMap()

internal fun comparisonVec3(map: Map<String, Any?>, key: String): Vec3? = coerceVec3OrNull(map[key])

/**
 * Delegates to the Any? overload with the map's value for key.
 */
internal fun comparisonPath(map: Map<String, Any?>, key: String): PathData? = comparisonPath(map[key], null)

/**
 * PathData is returned as is. A list keeps only the items that coerceVec3OrNull converts, and an
 * empty result still yields an empty PathData, not null. A map is read through its "points" list.
 */
internal fun comparisonPath(raw: Any?, ignoredKey: String?): PathData? {
    return when (raw) {
        is PathData -> raw
        is List<*> -> PathData(points = raw.mapNotNull {
            coerceVec3OrNull(it)?.let { position -> PathPointData(pointWorld = position) }
        })
        is Map<*, *> -> comparisonMap(raw).let { values ->
            val points = (values["points"] as? List<*>).orEmpty().mapNotNull { value ->
                when (value) {
                    is PathPointData -> value
                    is Map<*, *> -> {
                        // The position key is looked up in the order point_world, pointWorld,
                        // position. This branch always yields a point via coerceVec3, so map
                        // entries are not filtered out the way list items are.
                        val position = value["point_world"] ?: value["pointWorld"] ?: value["position"]
                        PathPointData(pointWorld = coerceVec3(position))
                    }
                    else -> coerceVec3OrNull(value)?.let { PathPointData(pointWorld = it) }
                }
            }
            // Unlike the list form, a map with no usable points gives null.
            PathData(points = points).takeIf { it.points.isNotEmpty() }
        }
        else -> null
    }
}

/**
 * Measures how far two paths diverge; a null on either side gives 0.
 */
internal fun comparePathDelta(facadePath: PathData?, templatePath: PathData?): Double {
    if (facadePath == null || templatePath == null) return 0.0
    val sharedCount = minOf(facadePath.points.size, templatePath.points.size)
    // Reached when at least one path is empty: the result is the point-count difference, and two
    // empty paths give 0.
    if (sharedCount <= 0) return abs(facadePath.points.size - templatePath.points.size).toDouble()
    // Takes the largest 3D separation between points at the same index and adds the count
    // difference. Example: separations 0.1 and 0.4 with 3 facade points against 2 template points
    // give 0.4 + 1 = 1.4.
    val maximumPointSeparation = (0 until sharedCount).maxOf { index ->
        facadePath.points[index].pointWorld.distanceTo(templatePath.points[index].pointWorld)
    }
    return maximumPointSeparation + abs(facadePath.points.size - templatePath.points.size)
}
