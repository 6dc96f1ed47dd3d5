/*
 * Each update tick, this node decides whether the entity should follow a stair takeover path, and
 * it keeps that decision across ticks. It reads the motion and sensor input maps, graph parameters
 * and context flags, then picks a stair target and measures the height change. From these it
 * either keeps the stored path, builds a fresh one, or clears the state and records why. Two
 * per-node memory slots carry state between ticks: the path state and the descent contact frame. A
 * planner runtime is read and staged under a key built from planner_key alone. Each tick writes
 * both slots, publishes the state, records diagnostics by comparing it with the previous state,
 * and returns it as a map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.PredictIkReleaseDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.RootMotionSweepRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.predictik.EffectorId
import cn.tallenia.spark_core.animation.predictik.PredictIkPlannerRuntime
import cn.tallenia.spark_core.animation.predictik.PredictIkStairEffectorAssignment
import cn.tallenia.spark_core.animation.predictik.PredictIkStairEffectorAssignmentRequest
import cn.tallenia.spark_core.animation.predictik.PredictIkStairEffectorPlanner

import kotlin.math.abs
import kotlin.math.sqrt

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * The node keeps no mutable fields. Everything that must survive between ticks goes through
 * updateContext.memoryStore, so one instance only does per-tick computation over stored state.
 */
class StairTakeoverPathNode : NodeInstance() {

    /**
     * Declares the node stateful and command-producing for update evaluation; the work is done in
     * onUpdateEvaluate, not onEvaluate.
     */
    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.UPDATE_STATEFUL,
        NodeCapability.UPDATE_COMMAND,
    )

    /**
     * Plain evaluation produces an empty map, so path data exists only on the update path.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(emptyMap<String, Any?>())
    }

    /**
     * The order of steps matters. Inputs and parameters are read first, then target selection,
     * then the blocked reason. Next comes the choice between reuse, fresh build and clear, and
     * memory writes and publishing come last. Later steps read values from every earlier step.
     */
    override fun onUpdateEvaluate(
        context: GraphContext,
        updateContext: UpdateContext,
    ): NodeOutput {
        val motion = UpdateNodeSupport.asMap(getInputOrNull("motion"))
        val sensor = UpdateNodeSupport.asMap(getInputOrNull("sensor"))
        // On the first tick, or when nothing is stored under MEMORY_KEY, a default state is used.
        // Its empty path makes previousPathUsable false below.
        val previous = updateContext.memoryStore.read(id, MEMORY_KEY) as StairTakeoverPathState? ?: StairTakeoverPathState()
        val previousDescentContact = updateContext.memoryStore.read(id, DESCENT_CONTACT_MEMORY_KEY) as StairDescentContactFrame?
        val entity = currentLivingEntity(context)
        val enabled = UpdateNodeSupport.coerceBoolean(getParameter("enabled", context), true)
        val minMoveIntent = UpdateNodeSupport.coerceFloat(getParameter("min_move_intent", context), 0.05f)
        val minStepRise = UpdateNodeSupport.coerceFloat(getParameter("min_step_rise", context), 0.08f).toDouble()
        val minStepDrop = UpdateNodeSupport.coerceFloat(getParameter("min_step_drop", context), 0.08f).toDouble()
        // max_step_drop defaults to the resolved max_step_height value. Setting only
        // max_step_height therefore bounds both rises and drops.
        val maxStepHeight = UpdateNodeSupport.coerceFloat(getParameter("max_step_height", context), 0.60f).toDouble()
        val maxStepDrop = UpdateNodeSupport.coerceFloat(
            getParameter("max_step_drop", context),
            maxStepHeight.toFloat(),
        ).toDouble()
        // The value is read from the listed keys with a 0.60 fallback. A negative result is
        // clamped to 0, so a start distance is never negative.
        val pathStartDistance = context.readDoubleParam(
            arrayOf(
                "spark.stair_path.start_distance",
                "predict_ik_path_start_distance",
                "spark.predict_ik.path_start_distance",
            ),
            0.60,
        ).coerceAtLeast(0.0)
        // The 0.1 floor keeps the speed hint used below strictly positive even if the parameter is
        // set to zero or negative.
        val minimumSpeedHint = UpdateNodeSupport.coerceFloat(getParameter("minimum_speed_hint", context), 3.0f).toDouble()
            .coerceAtLeast(0.1)
        // Both tick counts are clamped to zero or more, so counting down lock ticks never starts
        // from a negative number.
        val entryLockTicks = UpdateNodeSupport.coerceInt(getParameter("entry_lock_ticks", context), 6)
            .coerceAtLeast(0)
        val targetHoldTicks = UpdateNodeSupport.coerceInt(getParameter("target_hold_ticks", context), 6)
            .coerceAtLeast(0)
        val targetYMargin = UpdateNodeSupport.coerceFloat(getParameter("target_y_margin", context), 0.05f).toDouble()
        val tightPlanarInset = UpdateNodeSupport.coerceFloat(getParameter("tight_planar_inset", context), 0.08f).toDouble()
        // A blank planner_key or gait_policy falls back to its default, because ifBlank treats
        // empty and whitespace-only strings alike.
        val plannerKey = UpdateNodeSupport.coerceString(getParameter("planner_key", context), "predict_ik.player")
            .ifBlank { "predict_ik.player" }
        val gaitPolicyId = UpdateNodeSupport.coerceString(getParameter("gait_policy", context), "biped")
            .ifBlank { "biped" }
        // The default is one third as a float. It is forwarded to the descent trigger window
        // helper and, as a fallback, to the path builder.
        val descentRemainingContactFraction = UpdateNodeSupport.coerceFloat(
            getParameter("descent_remaining_contact_fraction", context),
            0.33333334f,
        ).toDouble()

        // With a live entity, the position uses the bounding box's minimum Y, so it is the feet
        // height. Without one, it falls back to motion's entity_position and finally to the
        // origin.
        val entityPosition = when {
            entity != null -> Vec3(entity.x, entity.boundingBox.minY, entity.z)
            else -> UpdateNodeSupport.coerceVec3(motion["entity_position"]) ?: Vec3.ZERO
        }
        // Sensor values win for on_ground and jumping; the motion map only supplies the default
        // used when the sensor value is absent.
        val onGround = UpdateNodeSupport.coerceBoolean(sensor["on_ground"], UpdateNodeSupport.coerceBoolean(motion["on_ground"]))
        val jumping = UpdateNodeSupport.coerceBoolean(sensor["jumping"], UpdateNodeSupport.coerceBoolean(motion["jumping"]))
        val wantsMove = UpdateNodeSupport.coerceFloat(sensor["wants_move"])
        val forwardProbeUsed = UpdateNodeSupport.coerceFloat(sensor["forward_probe_used"])
        val prealignForwardProbeUsed = UpdateNodeSupport.coerceFloat(sensor["prealign_forward_probe_used"])
        val forwardProbeLockUsed = UpdateNodeSupport.coerceFloat(sensor["forward_probe_lock_used"])
        val continuousStairCandidate = UpdateNodeSupport.coerceBoolean(sensor["continuous_stair_candidate"])
        // Continuation counts as active if either the sensor map or any of the listed context
        // flags says so.
        val stairPathContinuationActive = UpdateNodeSupport.coerceBoolean(sensor["stair_path_continuation_active"]) ||
            context.readBooleanParam(
                arrayOf(
                    "spark.stair_path.active",
                    "spark.stair_path.movement_window_active",
                    "spark.stair_path.takeover.active",
                ),
                false,
            )
        // The horizontal speed is floored at minimumSpeedHint, and non-finite values are replaced
        // by it. With the 3.0 default, a speed of 1.2 becomes 3.0, 5.0 stays 5.0, and NaN becomes
        // 3.0.
        val speedHint = UpdateNodeSupport.coerceFloat(motion["horizontal_speed"]).toDouble()
            .let { speed ->
                if (speed.isFinite()) {
                    speed.coerceAtLeast(minimumSpeedHint)
                } else {
                    minimumSpeedHint
                }
            }

        // The previous path only counts if it is non-empty and still passes the usability check
        // against its stored grounds and minStepDrop.
        val previousPathUsable = previous.path.isNotEmpty() &&
            isUsablePreviousStairTakeoverPath(previous.path, previous.startGround, previous.endGround, minStepDrop)
        // NaN when either stored ground is missing or non-finite. Every later comparison against
        // it is then false.
        val previousHeightDelta = stairPathHeightDelta(previous.startGround, previous.endGround)
        // The epsilon tolerates rounding. With minStepRise 0.08, a stored rise of 0.07995 still
        // counts as ascending.
        val previousAscendingPath = previousPathUsable &&
            previousHeightDelta.isFinite() &&
            previousHeightDelta >= minStepRise - TIGHT_VERTICAL_SWEEP_EPSILON
        val airborneContinuationAllowed = shouldAllowStairAirborneContinuation(
            previousPathUsable = previousPathUsable,
            previousHeightDelta = previousHeightDelta,
            previousLockTicksRemaining = previous.lockTicksRemaining,
            previousAirborneHoldTicksRemaining = previous.airborneHoldTicksRemaining,
            wantsMove = wantsMove,
            minMoveIntent = minMoveIntent,
            jumping = jumping,
            minStepRise = minStepRise,
        )
        // Evidence is read twice: once with the default keys and once with the "prealign" prefix.
        // selectStairPathTarget weighs both.
        val rawStairProbeEvidence = readStairProbeEvidence(context, sensor, entityPosition)
        val prealignStairProbeEvidence = readStairProbeEvidence(
            context,
            sensor,
            entityPosition,
            prefix = "prealign",
        )
        val stairTargetSelection = selectStairPathTarget(
            rawEvidence = rawStairProbeEvidence,
            prealignEvidence = prealignStairProbeEvidence,
            previousLatch = previous.asTargetLatch(),
            targetHoldTicks = targetHoldTicks,
            minStepRise = minStepRise,
            minStepDrop = minStepDrop,
            onGround = onGround,
            jumping = jumping,
            allowAirborneContinuation = airborneContinuationAllowed,
        )
        val stairsDetected = stairTargetSelection.stairsDetected
        val targetGround = stairTargetSelection.targetGround
        val edgeWorld = stairTargetSelection.edgeWorld
        val edgeDistance = stairTargetSelection.edgeDistance
        val heightDelta = stairTargetSelection.heightDelta
        val targetLatchHeld = stairTargetSelection.heldTargetActive
        val targetSource = stairTargetSelection.source
        // Returns null unless there is an entity, a target and a finite drop at least minStepDrop
        // deep. A null window later blocks descent builds with "descent_contact_window_missing".
        val descentTriggerWindow = resolveDescentPathStartDistance(
            entity = entity,
            startGround = entityPosition,
            targetGround = targetGround,
            heightDelta = heightDelta,
            minStepDrop = minStepDrop,
            remainingContactFraction = descentRemainingContactFraction,
        )
        // A step down needs a target and a drop within epsilon of minStepDrop or deeper. With
        // minStepDrop 0.08, a delta of -0.5 qualifies and -0.05 does not.
        val stepDownPath = targetGround != null &&
            minStepDrop.isFinite() &&
            heightDelta.isFinite() &&
            heightDelta <= -minStepDrop + DESCENT_CONTACT_EPSILON
        val rootMotionOwnsPlanarPath = context.readBooleanParam(
            arrayOf("spark.root_motion.owns_planar"),
            false,
        )
        // Non-finite or negative values fall back to 1.2. The result is then raised to at least
        // pathStartDistance, so with a start distance of 1.5 the continuation distance is also
        // 1.5.
        val continuationStartDistance = context.readDoubleParam(
            arrayOf(
                "spark.stair_path.continuation_start_distance",
                "spark.predict_ik.stair_path.continuation_start_distance",
                "spark.predict_ik.path_continuation_start_distance",
                "spark.predict_ik.continuation_start_distance",
            ),
            1.2,
        ).let { value ->
            if (value.isFinite() && value >= 0.0) {
                value
            } else {
                1.2
            }
        }
            .coerceAtLeast(pathStartDistance)
        val effectivePathStartDistance = resolveStairPathEffectiveStartDistance(
            basePathStartDistance = pathStartDistance,
            continuationPathStartDistance = continuationStartDistance,
            previousPathUsable = previousPathUsable,
            previousHeightDelta = previousHeightDelta,
            currentHeightDelta = heightDelta,
            stairPathContinuationActive = stairPathContinuationActive,
            wantsMove = wantsMove,
            minMoveIntent = minMoveIntent,
            jumping = jumping,
            minStepRise = minStepRise,
            probeForwardProbeUsed = forwardProbeUsed,
            prealignForwardProbeUsed = prealignForwardProbeUsed,
            probeLockForwardProbeUsed = forwardProbeLockUsed,
            targetSource = targetSource,
            rootMotionOwnsPlanar = rootMotionOwnsPlanarPath,
        )
        // Any positive probe usage from the direct, prealign or lock probe counts as forward probe
        // evidence.
        val stairProbeEvidenceUsed = forwardProbeUsed > 0f ||
            prealignForwardProbeUsed > 0f ||
            forwardProbeLockUsed > 0f
        val allowContinuousAirbornePathBuild = shouldAllowContinuousStairAirbornePathBuild(
            continuousStairCandidate = continuousStairCandidate,
            heightDelta = heightDelta,
            edgeDistance = edgeDistance,
            pathStartDistance = effectivePathStartDistance,
            wantsMove = wantsMove,
            minMoveIntent = minMoveIntent,
            jumping = jumping,
            minStepRise = minStepRise,
            forwardProbeEvidence = stairProbeEvidenceUsed,
        )
        // Airborne building is allowed either by the previous path's continuation rule or by the
        // continuous-stair rule.
        val allowAirbornePathBuild = airborneContinuationAllowed || allowContinuousAirbornePathBuild
        // NaN when there is no descent window, which is also the value passed to the
        // blocked-reason check in that case.
        val descentRemainingContactLength = descentTriggerWindow?.let { window ->
            resolveStairDescentRemainingContactLength(
                halfCollisionLength = window.halfCollisionLength,
                remainingContactFraction = window.remainingContactFraction,
            )
        } ?: Double.NaN
        val currentDescentContactFrame = if (
            stepDownPath &&
            edgeDistance.isFinite() &&
            descentTriggerWindow != null
        ) {
            // targetGround is non-null whenever stepDownPath is true, so the entityPosition
            // fallback only satisfies the non-null type.
            StairDescentContactFrame(
                startGround = entityPosition,
                targetGround = targetGround ?: entityPosition,
                edgeWorld = edgeWorld,
                edgeDistance = edgeDistance,
                triggerEdgeDistance = descentTriggerWindow.startEdgeDistance,
            )
        } else {
            null
        }
        // When the entity is already at or past the trigger distance, the frame is pulled back to
        // the trigger point. Before the trigger it is returned unchanged.
        val descentContactBuildFrame = currentDescentContactFrame?.let {
            resolveDescentContactBuildFrame(previousDescentContact, it)
        }
        // The checks run in order. A missing target is reported first, then a step down without a
        // trigger window, then the general build gates. A null result means nothing blocked the
        // build.
        val blockedReason = when {
            targetGround == null -> {
                if (stairsDetected) "missing_target_ground" else "stairs_not_detected"
            }
            stepDownPath && descentTriggerWindow == null -> "descent_contact_window_missing"
            else -> resolveStairPathBuildBlockedReason(
                enabled = enabled,
                stairsDetected = stairsDetected,
                onGround = onGround,
                jumping = jumping,
                wantsMove = wantsMove,
                minMoveIntent = minMoveIntent,
                edgeDistance = edgeDistance,
                pathStartDistance = effectivePathStartDistance,
                heightDelta = heightDelta,
                minStepRise = minStepRise,
                maxStepHeight = maxStepHeight,
                minStepDrop = minStepDrop,
                maxStepDrop = maxStepDrop,
                descentPathStartDistance = descentTriggerWindow?.startEdgeDistance ?: Double.NaN,
                descentContactLength = descentRemainingContactLength,
                allowAirborneContinuation = allowAirbornePathBuild,
            )
        }
        // Any one of these recovery or hold flags counts as visible mesh recovery, which can
        // withhold a fresh build.
        val meshRecoveryPathBuildGateVisible = context.readBooleanParam(
            arrayOf(
                "spark.mesh_recovery.restore_pause",
                "spark.mesh_recovery.wait_repress",
                "spark.mesh_recovery.wait_foot_support",
                "spark.mesh_recovery.visible",
                "spark.locomotion.body_path.recovery_state_active",
                "spark.locomotion.body_path.hold_active",
            ),
            false,
        )
        val meshRecoveryContinuousStairGrace = context.readBooleanParam(
            arrayOf("spark.mesh_recovery.continuous_stair_probe_grace"),
            false,
        )
        // Decides whether a build may still go ahead while recovery is visible, using the target,
        // movement, continuation and latch signals.
        val allowBuildDuringMeshRecovery = shouldAllowStairPathBuildDuringMeshRecovery(
            meshRecoveryVisible = meshRecoveryPathBuildGateVisible,
            recoveryProbeGrace = meshRecoveryContinuousStairGrace,
            targetGround = targetGround,
            heightDelta = heightDelta,
            minStepRise = minStepRise,
            wantsMove = wantsMove,
            minMoveIntent = minMoveIntent,
            jumping = jumping,
            stepDownTarget = stepDownPath,
            stairPathContinuationActive = stairPathContinuationActive,
            continuousStairCandidate = continuousStairCandidate,
            previousAscentPath = previousAscendingPath,
            heldTargetActive = targetLatchHeld,
        )
        // The recovery reason is only added when no earlier reason exists, so the more specific
        // earlier reason is kept in the log and state.
        val pathBuildBlockedReason = blockedReason
            ?: if (allowBuildDuringMeshRecovery) null else "mesh_recovery_hold_active"
        // A fresh build is allowed exactly when no blocked reason remains.
        val freshPathBuildAllowed = pathBuildBlockedReason == null
        // While stepping down but still beyond the trigger point, the latch is cleared so no held
        // target carries over. With a trigger at 0.4 and an edge distance of 0.6, a fresh latch is
        // used.
        val nextTargetLatch = if (
            stepDownPath &&
            descentTriggerWindow != null &&
            edgeDistance.isFinite() &&
            edgeDistance > descentTriggerWindow.startEdgeDistance + DESCENT_CONTACT_EPSILON
        ) {
            StairTargetLatch()
        } else {
            stairTargetSelection.nextLatch
        }

        val takeoverActive = context.readBooleanParam(
            arrayOf(
                "spark.stair_path.takeover.active",
                "spark.predict_ik.root_motion_takeover.active",
            ),
            false,
        )
        // Long.MIN_VALUE stands for "no published version" when none of the keys is present.
        val takeoverPathVersion = readLongParam(
            context,
            arrayOf(
                "spark.stair_path.takeover.path_version",
                "spark.predict_ik.root_motion_takeover.path_version",
            ),
            Long.MIN_VALUE,
        )
        val fallbackVisualFoot = resolveStairPathVisualFoot(context, previous.visualFoot)
        // The entry lock keeps a freshly built path for its lock ticks, but only while no external
        // takeover is active.
        val entryLockHold = previousPathUsable && !takeoverActive && previous.lockTicksRemaining > 0
        // Only considered when a previous path exists; the helper compares the stored grounds with
        // the current position and the latest target.
        val descentPathReuse = previousPathUsable &&
            shouldReuseActiveStairDescentPath(
                previousStartGround = previous.startGround,
                previousEndGround = previous.endGround,
                currentStartGround = entityPosition,
                latestTargetGround = targetGround,
                freshBuildAllowed = freshPathBuildAllowed,
                minStepDrop = minStepDrop,
            )
        // The previous path is kept if the takeover or version rule, the descent reuse rule or the
        // entry lock says so. Otherwise the state is either rebuilt or cleared.
        val reuseExistingPath = previousPathUsable &&
            (
                shouldReuseStairTakeoverPath(
                    currentPathVersion = previous.pathVersion,
                    takeoverActive = takeoverActive,
                    takeoverPathVersion = takeoverPathVersion,
                    freshBuildAllowed = freshPathBuildAllowed,
                    currentTargetGround = previous.endGround,
                    latestTargetGround = targetGround,
                ) || descentPathReuse || entryLockHold
            )

        // Reuse keeps the path, its grounds and pathVersion, so no build diagnostic fires. The
        // front effector falls back from the stored front to the visual foot to the context
        // fallback. An active takeover resets the lock to entryLockTicks. The entry lock counts
        // down by one per tick (3 becomes 2) and floors at 0.
        val nextState = if (reuseExistingPath) {
            val frontEffectorId = previous.frontEffectorId ?: previous.visualFoot ?: fallbackVisualFoot
            previous.copy(
                active = true,
                frontEffectorId = frontEffectorId,
                visualFoot = frontEffectorId,
                rearEffectorId = previous.rearEffectorId,
                lastCompletedFrontEffectorId = previous.lastCompletedFrontEffectorId ?: previous.frontEffectorId ?: previous.visualFoot,
                speedHint = speedHint,
                lastBlockedReason = pathBuildBlockedReason,
                lastReason = when {
                    takeoverActive -> "takeover_hold"
                    descentPathReuse -> "descent_path_hold"
                    entryLockHold -> "entry_lock"
                    targetLatchHeld -> "sensor_hold_latched_target"
                    else -> "sensor_hold"
                },
                lockTicksRemaining = when {
                    takeoverActive -> entryLockTicks
                    entryLockHold -> (previous.lockTicksRemaining - 1).coerceAtLeast(0)
                    else -> previous.lockTicksRemaining
                },
                airborneHoldTicksRemaining = 0,
            ).withTargetLatch(nextTargetLatch)
        } else {
            // This branch is reached only when reuse was rejected. The path is then rebuilt if
            // nothing blocks a build, and cleared otherwise.
            if (freshPathBuildAllowed) {
                val stairGround = targetGround ?: entityPosition
                // Forces a vertical path when a planar sweep toward a rising step is blocked
                // almost immediately; see shouldForceTightVerticalTakeoverPath.
                val forceVerticalTakeoverPath = shouldForceTightVerticalTakeoverPath(
                    updateContext = updateContext,
                    entity = entity,
                    startPosition = entityPosition,
                    targetPosition = stairGround,
                    minStepRise = minStepRise,
                )
                // A planar backoff sized to half the collision box along the travel direction, or
                // 0.3 without an entity.
                val tightVerticalPlanarBackoff = resolveTightCollisionPlanarBackoff(
                    entity = entity,
                    startPosition = entityPosition,
                    targetPosition = targetGround ?: entityPosition,
                )
                // Tight vertical is recorded if forced by the sweep, or if the helper judges edge
                // distance, planar distance and rise to be tight.
                val tightVerticalTakeoverPath = forceVerticalTakeoverPath || shouldBuildTightStairVerticalTakeoverPath(
                    edgeDistance = edgeDistance,
                    planarDistance = planarDistance(entityPosition, targetGround ?: entityPosition),
                    heightDelta = (targetGround ?: entityPosition).y - entityPosition.y,
                )
                // If a descent build frame exists, its start, target and edge override the live
                // values, so the path starts from the trigger point rather than from wherever the
                // entity has drifted to.
                val buildStartPosition = descentContactBuildFrame?.startGround ?: entityPosition
                val buildTargetGround = descentContactBuildFrame?.targetGround ?: (targetGround ?: entityPosition)
                val buildEdgeDistance = descentContactBuildFrame?.edgeDistance ?: edgeDistance
                val buildEdgeWorld = descentContactBuildFrame?.edgeWorld ?: edgeWorld
                // The built path is validated against the current height delta. A path that fails
                // validation becomes an empty list through takeIf and orEmpty, which leads to the
                // degenerate branch below.
                val freshPath = buildStairTakeoverPath(
                    startGround = buildStartPosition,
                    targetGround = buildTargetGround,
                    targetYMargin = targetYMargin,
                    edgeDistance = buildEdgeDistance,
                    descentUpperEdgeWorld = buildEdgeWorld,
                    descentCollisionHalfLength = descentTriggerWindow?.halfCollisionLength ?: Double.NaN,
                    descentRemainingContactFraction = descentTriggerWindow?.remainingContactFraction
                        ?: descentRemainingContactFraction,
                    forceVertical = forceVerticalTakeoverPath,
                    tightPlanarInset = tightPlanarInset,
                    tightCollisionPlanarBackoff = tightVerticalPlanarBackoff,
                ).takeIf {
                    isUsableStairTakeoverPathForHeightDelta(
                        path = it,
                        heightDelta = heightDelta,
                        minStepDrop = minStepDrop,
                    )
                }.orEmpty()

                // A degenerate build clears the path and its assignment but still remembers the
                // last completed front effector, so alternation can continue on the next build.
                if (freshPath.isEmpty()) {
                    val lastCompletedFrontEffectorId = previous.lastCompletedFrontEffectorId
                        ?: previous.frontEffectorId
                        ?: previous.visualFoot
                    previous.copy(
                        path = emptyList(),
                        active = false,
                        startGround = null,
                        endGround = null,
                        edgeWorld = null,
                        edgeDistance = Double.NaN,
                        descentTriggerEdgeDistance = Double.NaN,
                        descentInitialPlanarDistance = Double.NaN,
                        frontEffectorId = null,
                        visualFoot = null,
                        rearEffectorId = null,
                        assignmentGeneration = Long.MIN_VALUE,
                        assignmentReason = "degenerate_path",
                        lastCompletedFrontEffectorId = lastCompletedFrontEffectorId,
                        lastBlockedReason = "degenerate_path",
                        lastReason = "degenerate_path",
                        lockTicksRemaining = 0,
                        airborneHoldTicksRemaining = 0,
                    ).withTargetLatch(nextTargetLatch)
                } else {
                    // The descent-only fields are NaN for non-descent paths, so readers can tell
                    // the two kinds of path apart by finiteness.
                    val descentStartEdgeDistance = if (stepDownPath) {
                        descentTriggerWindow?.startEdgeDistance ?: Double.NaN
                    } else {
                        Double.NaN
                    }
                    // The planar length of the first path segment, taken from the first two
                    // points. It is only available when the path has at least two points.
                    val descentUpperSegmentPlanarDistance = if (stepDownPath && freshPath.size >= 2) {
                        planarDistance(freshPath[0].pointWorld, freshPath[1].pointWorld)
                    } else {
                        Double.NaN
                    }
                    val descentInitialPlanarDistance = if (stepDownPath) {
                        resolveStairDescentInitialPlanarDistance(
                            edgeDistance = edgeDistance,
                            triggerEdgeDistance = descentStartEdgeDistance,
                            upperSegmentDistance = descentUpperSegmentPlanarDistance,
                        )
                    } else {
                        Double.NaN
                    }
                    // The planner is only consulted for a usable fresh path, so an assignment is
                    // made once per build rather than every tick.
                    val plannerAssignment = resolveStairPlannerAssignment(
                        updateContext = updateContext,
                        plannerKey = plannerKey,
                        gaitPolicyId = gaitPolicyId,
                        previous = previous,
                        fallbackVisualFoot = fallbackVisualFoot,
                    )
                    // pathVersion increases by one per build; logStateTransition uses that change
                    // to record "stair_path_build". The grounds and edge come from the build frame
                    // when one exists, while edgeDistance keeps the live measurement.
                    StairTakeoverPathState(
                        pathVersion = previous.pathVersion + 1L,
                        path = freshPath,
                        active = true,
                        startGround = descentContactBuildFrame?.startGround ?: entityPosition,
                        endGround = descentContactBuildFrame?.targetGround ?: targetGround,
                        edgeWorld = descentContactBuildFrame?.edgeWorld ?: edgeWorld,
                        edgeDistance = edgeDistance,
                        descentTriggerEdgeDistance = descentStartEdgeDistance,
                        descentInitialPlanarDistance = descentInitialPlanarDistance,
                        frontEffectorId = plannerAssignment.frontEffectorId.value,
                        visualFoot = plannerAssignment.frontEffectorId.value,
                        rearEffectorId = plannerAssignment.rearEffectorId?.value,
                        assignmentGeneration = plannerAssignment.assignmentGeneration,
                        assignmentReason = plannerAssignment.reason,
                        lastCompletedFrontEffectorId = plannerAssignment.frontEffectorId.value,
                        speedHint = speedHint,
                        lastBlockedReason = null,
                        lastReason = when {
                            tightVerticalTakeoverPath && targetLatchHeld -> "fresh_build_tight_vertical_latched_target"
                            tightVerticalTakeoverPath -> "fresh_build_tight_vertical"
                            targetLatchHeld -> "fresh_build_latched_target"
                            else -> "fresh_build"
                        },
                        lockTicksRemaining = entryLockTicks,
                        airborneHoldTicksRemaining = 0,
                    ).withTargetLatch(nextTargetLatch)
                }
            } else {
                val resolvedBlockedReason = pathBuildBlockedReason ?: "idle"
                // The blocked branch clears the path and the assignment, keeps the last completed
                // front effector, and records the blocked reason in three fields.
                previous.copy(
                    path = emptyList(),
                    active = false,
                    startGround = null,
                    endGround = null,
                    edgeWorld = null,
                    edgeDistance = Double.NaN,
                    descentTriggerEdgeDistance = Double.NaN,
                    descentInitialPlanarDistance = Double.NaN,
                    frontEffectorId = null,
                    visualFoot = null,
                    rearEffectorId = null,
                    assignmentGeneration = Long.MIN_VALUE,
                    assignmentReason = resolvedBlockedReason,
                    lastCompletedFrontEffectorId = previous.lastCompletedFrontEffectorId
                        ?: previous.frontEffectorId
                        ?: previous.visualFoot,
                    speedHint = speedHint,
                    lastBlockedReason = pathBuildBlockedReason,
                    lastReason = pathBuildBlockedReason ?: "idle",
                    lockTicksRemaining = 0,
                    airborneHoldTicksRemaining = 0,
                ).withTargetLatch(nextTargetLatch)
            }
        }

        // Both memory slots are written every tick. The descent frame is overwritten even with
        // null, so interpolation only ever looks back one tick.
        updateContext.memoryStore.write(id, MEMORY_KEY, nextState)
        updateContext.memoryStore.write(id, DESCENT_CONTACT_MEMORY_KEY, currentDescentContactFrame)
        publishStairPathState(updateContext, nextState.toPublishedState())
        // The log context collects the measurements behind this tick's decision for the
        // diagnostics below.
        val logContext = buildStairPathLogContext(
            context = context,
            blockedReason = pathBuildBlockedReason,
            edgeDistance = edgeDistance,
            heightDelta = heightDelta,
            takeoverActive = takeoverActive,
            pathStartDistance = effectivePathStartDistance,
            stairsDetected = stairsDetected,
            targetGround = targetGround,
            onGround = onGround,
            jumping = jumping,
            wantsMove = wantsMove,
            heldTargetActive = targetLatchHeld,
            targetSource = targetSource.logValue,
            allowAirbornePathBuild = allowAirbornePathBuild,
            continuousStairCandidate = continuousStairCandidate,
            stairPathContinuationActive = stairPathContinuationActive,
            probeForwardProbeUsed = forwardProbeUsed,
            prealignForwardProbeUsed = prealignForwardProbeUsed,
            probeLockForwardProbeUsed = forwardProbeLockUsed,
        )
        // Diagnostics compare the previous and new states; nothing is recorded without an entity.
        logStateTransition(
            entity = entity,
            previous = previous,
            current = nextState,
            logContext = logContext,
        )

        // The returned map is the same state that was stored and published this tick.
        return NodeOutput.fromAny(nextState.toStateMap())
    }

    /**
     * At most one event is recorded per tick, and the first match wins. A new version with a
     * non-empty path is a build. An empty path with a blocked reason while the edge is within the
     * start distance plus epsilon is "blocked inside start". Otherwise a path that disappeared is
     * a clear.
     */
    private fun logStateTransition(
        entity: Entity?,
        previous: StairTakeoverPathState,
        current: StairTakeoverPathState,
        logContext: StairPathLogContext,
    ) {
        if (entity == null) {
            return
        }
        when {
            current.pathVersion != previous.pathVersion && current.path.isNotEmpty() -> {
                PredictIkReleaseDiagnostics.record(
                    entity,
                    "stair_path_build",
                    stairPathBuildDetails(current.toPublishedState(), logContext),
                )
            }
            current.path.isEmpty() &&
                logContext.blockedReason != null &&
                logContext.edgeDistance.isFinite() &&
                logContext.edgeDistance <= logContext.pathStartDistance + DESCENT_CONTACT_EPSILON -> {
                PredictIkReleaseDiagnostics.record(
                    entity,
                    "stair_path_blocked_inside_start",
                    stairPathBlockedInsideStartDetails(logContext),
                )
            }
            previous.path.isNotEmpty() && current.path.isEmpty() -> {
                PredictIkReleaseDiagnostics.record(
                    entity,
                    "stair_path_clear",
                    stairPathClearDetails(
                        previousPathVersion = previous.pathVersion,
                        currentReason = current.lastReason,
                        blockedReason = logContext.blockedReason,
                        targetSource = logContext.targetSource,
                        takeoverActive = logContext.takeoverActive,
                    ),
                )
            }
        }
    }

    /**
     * Reads the planner runtime, or a new one if none is stored, and sets its gait policy. It asks
     * for an assignment that alternates against the previous front effector, with the visual foot
     * as fallback, and then stages the planner back.
     */
    private fun resolveStairPlannerAssignment(
        updateContext: UpdateContext,
        plannerKey: String,
        gaitPolicyId: String,
        previous: StairTakeoverPathState,
        fallbackVisualFoot: String?,
    ): PredictIkStairEffectorAssignment {
        val planner = readPlanner(updateContext, plannerKey)
        planner.activeGaitPolicyId = gaitPolicyId
        val assignment = PredictIkStairEffectorPlanner(planner).assign(
            PredictIkStairEffectorAssignmentRequest(
                previousFrontEffectorId = resolvePreviousFrontEffectorId(previous),
                fallbackFrontEffectorId = fallbackVisualFoot?.normalizeEffectorId()?.let(::EffectorId),
                requireAlternation = true,
            ),
        )
        // Staging happens after assign, so any change assign makes to the runtime is what later
        // reads see.
        writePlanner(updateContext, plannerKey, planner)
        return assignment
    }

    /**
     * The precedence is last completed front, then current front, then visual foot. The chosen ID
     * is normalized, so " Left " becomes "left" before it is wrapped as an EffectorId.
     */
    private fun resolvePreviousFrontEffectorId(previous: StairTakeoverPathState): EffectorId? {
        val frontEffectorId = previous.lastCompletedFrontEffectorId
            ?: previous.frontEffectorId
            ?: previous.visualFoot
        return frontEffectorId?.normalizeEffectorId()?.let(::EffectorId)
    }

    private fun String.normalizeEffectorId(): String {
        return trim().lowercase()
    }

    /**
     * Horizontal distance ignoring Y. From (0, 0, 0) to (3, 5, 4) it is 5.
     */
    private fun planarDistance(startPosition: Vec3, targetPosition: Vec3): Double {
        val dx = targetPosition.x - startPosition.x
        val dz = targetPosition.z - startPosition.z
        return sqrt(dx * dx + dz * dz)
    }

    /**
     * Returns true only when there is an entity and a world query service, and the rise is at
     * least minStepRise minus epsilon. The planar distance must be above epsilon and no more than
     * 0.55. The sweep must be blocked, with a clamped planar travel of at most 0.05. For a target
     * 0.4 away, a clamp to 0.02 returns true and a clamp to 0.2 returns false.
     */
    private fun shouldForceTightVerticalTakeoverPath(
        updateContext: UpdateContext,
        entity: LivingEntity?,
        startPosition: Vec3,
        targetPosition: Vec3,
        minStepRise: Double,
    ): Boolean {
        if (entity == null) {
            return false
        }
        val worldQueryService = updateContext.worldQueryService ?: return false
        val heightDelta = targetPosition.y - startPosition.y
        if (!heightDelta.isFinite() || heightDelta < minStepRise - TIGHT_VERTICAL_SWEEP_EPSILON) {
            return false
        }
        val dx = targetPosition.x - startPosition.x
        val dz = targetPosition.z - startPosition.z
        val initialPlanarDistance = sqrt(dx * dx + dz * dz)
        if (!initialPlanarDistance.isFinite() || initialPlanarDistance <= TIGHT_VERTICAL_SWEEP_EPSILON) {
            return false
        }
        if (initialPlanarDistance > TIGHT_VERTICAL_SWEEP_MAX_PLANAR_DISTANCE) {
            return false
        }
        // A blocked planar sweep toward the step means the entity cannot move forward and must rise vertically.
        val sweep = worldQueryService.rootMotionSweep(
            RootMotionSweepRequest(
                entity = entity,
                start = entity.boundingBox.center,
                delta = Vec3(dx, 0.0, dz),
                debugLabel = "stair_takeover_tight_vertical_probe",
            ),
        ) ?: return false
        if (!sweep.blocked) {
            return false
        }
        val clippedPlanar = sqrt(
            sweep.clampedDelta.x * sweep.clampedDelta.x +
                sweep.clampedDelta.z * sweep.clampedDelta.z,
        )
        if (!clippedPlanar.isFinite()) {
            return false
        }
        return clippedPlanar <= TIGHT_VERTICAL_SWEEP_MAX_ALLOWED_PLANAR
    }

    /**
     * The planner is addressed only by a key built from planner_key, not by node id, unlike the
     * path state. A new runtime is used when nothing is stored.
     */
    private fun readPlanner(updateContext: UpdateContext, plannerKey: String): PredictIkPlannerRuntime {
        return updateContext.memoryStore.read(plannerMemoryKey(plannerKey)) as PredictIkPlannerRuntime?
            ?: PredictIkPlannerRuntime()
    }

    private fun writePlanner(
        updateContext: UpdateContext,
        plannerKey: String,
        planner: PredictIkPlannerRuntime,
    ) {
        updateContext.memoryStore.stage(plannerMemoryKey(plannerKey), planner)
    }

    /**
     * With the default key this yields "predict_ik.planner.predict_ik.player".
     */
    private fun plannerMemoryKey(plannerKey: String): String {
        return "predict_ik.planner.$plannerKey"
    }

    private fun resolveTightCollisionPlanarBackoff(
        entity: LivingEntity?,
        startPosition: Vec3,
        targetPosition: Vec3,
    ): Double {
        // Falls back to 0.3 when there is no entity, or when the helper returns null, for example
        // when the direction cannot be resolved.
        val box = entity?.boundingBox ?: return 0.3
        return resolveStairTakeoverHalfCollisionBoxPlanarLength(
            boxXSize = box.xsize,
            boxZSize = box.zsize,
            directionX = targetPosition.x - startPosition.x,
            directionZ = targetPosition.z - startPosition.z,
        ) ?: 0.3
    }

    /**
     * Only produces a window for a real drop. With minStepDrop 0.08, a delta of -0.5 passes
     * because it is at most -0.0799, while -0.05 returns null.
     */
    private fun resolveDescentPathStartDistance(
        entity: LivingEntity?,
        startGround: Vec3,
        targetGround: Vec3?,
        heightDelta: Double,
        minStepDrop: Double,
        remainingContactFraction: Double,
    ): StairDescentTriggerWindow? {
        if (entity == null || targetGround == null || !heightDelta.isFinite() || !minStepDrop.isFinite()) {
            return null
        }
        if (heightDelta > -minStepDrop + DESCENT_CONTACT_EPSILON) {
            return null
        }
        return resolveStairDescentTriggerWindow(
            boxXSize = entity.boundingBox.xsize,
            boxZSize = entity.boundingBox.zsize,
            directionX = targetGround.x - startGround.x,
            directionZ = targetGround.z - startGround.z,
            remainingContactFraction = remainingContactFraction,
        )
    }

    /**
     * NaN when either ground is missing or non-finite; otherwise end height minus start height.
     */
    private fun stairPathHeightDelta(startGround: Vec3?, endGround: Vec3?): Double {
        if (startGround == null || !startGround.isFiniteVec3Payload()) {
            return Double.NaN
        }
        if (endGround == null || !endGround.isFiniteVec3Payload()) {
            return Double.NaN
        }
        return endGround.y - startGround.y
    }

    // Once the edge distance has crossed the trigger, move the frame back to the trigger point,
    // interpolating against the previous frame when it was still before the trigger.
    private fun resolveDescentContactBuildFrame(
        previous: StairDescentContactFrame?,
        current: StairDescentContactFrame,
    ): StairDescentContactFrame {
        // Frames still before the trigger (edge distance above the trigger plus epsilon) pass
        // through unchanged, as do frames without a finite trigger.
        val triggerEdge = current.triggerEdgeDistance
        if (!triggerEdge.isFinite() || current.edgeDistance > triggerEdge + DESCENT_CONTACT_EPSILON) {
            return current
        }
        // Interpolation is only valid when the previous frame had the same trigger distance and
        // was still before it, while the current frame is at or past it. The crossing then lies
        // between the two frames.
        if (
            previous != null &&
            previous.triggerEdgeDistance.isFinite() &&
            abs(previous.triggerEdgeDistance - triggerEdge) <= DESCENT_CONTACT_EPSILON &&
            previous.edgeDistance > triggerEdge + DESCENT_CONTACT_EPSILON &&
            current.edgeDistance <= triggerEdge + DESCENT_CONTACT_EPSILON
        ) {
            // With a previous edge distance of 0.6, a current one of 0.3 and a trigger of 0.4, the
            // span is 0.3 and alpha is about 0.667. The start is placed two thirds of the way from
            // the previous start to the current one.
            val span = previous.edgeDistance - current.edgeDistance
            if (span.isFinite() && span > DESCENT_CONTACT_EPSILON) {
                val alpha = ((previous.edgeDistance - triggerEdge) / span).coerceIn(0.0, 1.0)
                val interpolatedStart = lerpVec3(previous.startGround, current.startGround, alpha)
                return current.copy(
                    startGround = interpolatedStart,
                    targetGround = lerpVec3(previous.targetGround, current.targetGround, alpha),
                    edgeWorld = lerpNullableVec3(previous.edgeWorld, current.edgeWorld, alpha)
                        ?: resolveDescentTriggerEdgeWorld(
                            frame = current,
                            startGround = interpolatedStart,
                            triggerEdgeDistance = triggerEdge,
                        ),
                    edgeDistance = triggerEdge,
                )
            }
        }
        // Without a usable previous frame, the trigger point is extrapolated back from the current
        // frame alone.
        return resolveDescentTriggerFrameFromCurrent(current)
    }

    /**
     * Moves the start back against the contact direction by how far the edge distance has passed
     * the trigger. With a trigger of 0.4 and an edge distance of 0.25, the start moves back 0.15.
     */
    private fun resolveDescentTriggerFrameFromCurrent(
        current: StairDescentContactFrame,
    ): StairDescentContactFrame {
        val triggerEdge = current.triggerEdgeDistance
        val lateDistance = triggerEdge - current.edgeDistance
        // If the overshoot is within epsilon, or the direction cannot be resolved, only
        // edgeDistance is snapped to the trigger and the start is left unchanged.
        if (!lateDistance.isFinite() || lateDistance <= DESCENT_CONTACT_EPSILON) {
            return current.copy(edgeDistance = triggerEdge)
        }
        val direction = resolveDescentContactDirection(current) ?: return current.copy(edgeDistance = triggerEdge)
        val backoffStart = Vec3(
            current.startGround.x - direction.first * lateDistance,
            current.startGround.y,
            current.startGround.z - direction.second * lateDistance,
        )
        return current.copy(
            startGround = backoffStart,
            edgeWorld = resolveDescentTriggerEdgeWorld(
                frame = current,
                startGround = backoffStart,
                triggerEdgeDistance = triggerEdge,
            ),
            edgeDistance = triggerEdge,
        )
    }

    /**
     * Keeps a finite measured edge as it is. Otherwise the edge is placed triggerEdgeDistance
     * ahead of the given start along the contact direction, at the start's height, or null if
     * there is no direction.
     */
    private fun resolveDescentTriggerEdgeWorld(
        frame: StairDescentContactFrame,
        startGround: Vec3,
        triggerEdgeDistance: Double,
    ): Vec3? {
        frame.edgeWorld?.takeIf { it.isFiniteVec3Payload() }?.let { return it }
        val direction = resolveDescentContactDirection(frame) ?: return null
        return Vec3(
            startGround.x + direction.first * triggerEdgeDistance,
            startGround.y,
            startGround.z + direction.second * triggerEdgeDistance,
        )
    }

    /**
     * Prefers the direction toward the measured edge, scaled by the edge distance and then
     * normalized. A start at (0, 0) and an edge at (0.6, 0) with distance 0.6 give (1, 0). It
     * falls back to the start-to-target direction.
     */
    private fun resolveDescentContactDirection(frame: StairDescentContactFrame): Pair<Double, Double>? {
        frame.edgeWorld
            ?.takeIf { it.isFiniteVec3Payload() }
            ?.let { edgeWorld ->
                if (
                    frame.edgeDistance.isFinite() &&
                    abs(frame.edgeDistance) > DESCENT_CONTACT_EPSILON
                ) {
                    normalizePlanar(
                        (edgeWorld.x - frame.startGround.x) / frame.edgeDistance,
                        (edgeWorld.z - frame.startGround.z) / frame.edgeDistance,
                    )?.let { return it }
                }
            }
        return normalizePlanar(
            frame.targetGround.x - frame.startGround.x,
            frame.targetGround.z - frame.startGround.z,
        )
    }

    /**
     * Returns a unit XZ direction, such as (3, 4) to (0.6, 0.8), or null for a zero-length or
     * non-finite input.
     */
    private fun normalizePlanar(dx: Double, dz: Double): Pair<Double, Double>? {
        val distance = sqrt(dx * dx + dz * dz)
        if (!distance.isFinite() || distance <= DESCENT_CONTACT_EPSILON) {
            return null
        }
        return dx / distance to dz / distance
    }

    /**
     * Returns null if either end is missing or non-finite, so the caller can fall back to its own
     * derivation.
     */
    private fun lerpNullableVec3(start: Vec3?, end: Vec3?, alpha: Double): Vec3? {
        if (start == null || !start.isFiniteVec3Payload() || end == null || !end.isFiniteVec3Payload()) {
            return null
        }
        return lerpVec3(start, end, alpha)
    }

    /**
     * Blends each component linearly. alpha is not clamped here; the caller clamps it to the range
     * 0 to 1.
     */
    private fun lerpVec3(start: Vec3, end: Vec3, alpha: Double): Vec3 {
        return Vec3(
            start.x + (end.x - start.x) * alpha,
            start.y + (end.y - start.y) * alpha,
            start.z + (end.z - start.z) * alpha,
        )
    }

    /**
     * True only if all three components are finite, which rules out both NaN and infinity.
     */
    private fun Vec3.isFiniteVec3Payload(): Boolean {
        return x.isFinite() && y.isFinite() && z.isFinite()
    }

    /**
     * A snapshot of one tick's descent geometry. It is stored under DESCENT_CONTACT_MEMORY_KEY so
     * the next tick can locate the trigger crossing.
     */
    private data class StairDescentContactFrame(
        val startGround: Vec3,
        val targetGround: Vec3,
        val edgeWorld: Vec3?,
        val edgeDistance: Double,
        val triggerEdgeDistance: Double,
    )

    companion object {
        /**
         * Both memory keys are read and written together with the node id, so the slots belong to
         * this node instance.
         */
        private const val MEMORY_KEY: String = "stair_takeover:path"
        private const val DESCENT_CONTACT_MEMORY_KEY: String = "stair_takeover:descent_contact"
        /**
         * The epsilon used for all descent trigger and edge comparisons and for the
         * degenerate-direction checks.
         */
        private const val DESCENT_CONTACT_EPSILON: Double = 0.0001
        private const val TIGHT_VERTICAL_SWEEP_EPSILON: Double = 0.0001
        /**
         * The forced vertical check is skipped when the target is farther than this horizontally.
         */
        private const val TIGHT_VERTICAL_SWEEP_MAX_PLANAR_DISTANCE: Double = 0.55
        /**
         * A blocked sweep that clamps the planar move to this length or less counts as unable to
         * advance.
         */
        private const val TIGHT_VERTICAL_SWEEP_MAX_ALLOWED_PLANAR: Double = 0.05

        /**
         * The input names match the getInputOrNull lookups for "motion" and "sensor" at the start
         * of onUpdateEvaluate.
         */
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("motion", DataType.ANY, false),
            PortDefinition("sensor", DataType.ANY, false),
        )

        /**
         * The single output port carries the state map returned by onUpdateEvaluate.
         */
        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("state", DataType.ANY, false),
        )
    }
}
