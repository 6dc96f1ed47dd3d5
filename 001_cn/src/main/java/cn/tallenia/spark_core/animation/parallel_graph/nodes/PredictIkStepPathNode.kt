/*
 * Plans and maintains a predicted foot swing path for one IK effector on each graph update,
 * keeping per-effector state in the update memory store between ticks. The update pass reads the
 * effector runtime and returns it unchanged while reuse mode or a pause freezes the node.
 * Otherwise it resolves the support anchor, launch point, forward direction, target ground and an
 * authority snapshot that says whether the foot is planted, swinging or taken over by root motion.
 * From these it decides whether the path is blocked, rebuilt through the world query service, kept
 * or cleared, then advances swing timing and keeps step progress from moving backwards while a
 * path stays active. Diagnostics are recorded, overlay values are emitted as parameter-write
 * commands, and the runtime is staged back before the path map is returned; the top-level
 * functions hold the decision rules the node calls.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.PredictIkReleaseDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphWorldQueryService
import cn.tallenia.spark_core.animation.parallel_graph.execution.PredictIkStepPathRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.PredictIkStepPathResult
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.util.NextStepTimeCurveProvider
import cn.tallenia.spark_core.animation.predictik.EffectorId
import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import cn.tallenia.spark_core.animation.predictik.PredictIkAuthorityPhase
import cn.tallenia.spark_core.animation.predictik.PredictIkEffectorRuntime
import cn.tallenia.spark_core.animation.predictik.PredictIkEffectorSpec
import cn.tallenia.spark_core.animation.predictik.PredictIkPlannerRuntime
import cn.tallenia.spark_core.animation.predictik.PredictIkSampleReplica
import cn.tallenia.spark_core.animation.predictik.PredictIkSampleReplica.Config
import cn.tallenia.spark_core.animation.predictik.SupportSegment
import cn.tallenia.spark_core.animation.predictik.projectForwardDistance
import cn.tallenia.spark_core.animation.predictik.readPredictIkAuthoritySnapshot
import cn.tallenia.spark_core.animation.predictik.resolvePredictIkAuthoritySnapshot
import cn.tallenia.spark_core.animation.predictik.resolvePredictIkSupportTargetS
import cn.tallenia.spark_core.animation.predictik.shouldSuppressPredictIkPathAuthorityAfterLanding

import kotlin.math.max
import kotlin.math.sqrt

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphUpdateMode
import cn.tallenia.spark_core.animation.parallel_graph.integration.shouldSuppressGenericStairEffectorFootPaths
import cn.tallenia.spark_core.animation.parallel_graph.integration.shouldBlockPredictIkFreshStartByDistance

/**
 * All work happens in the update pass. State lives in a PredictIkEffectorRuntime per planner key
 * and effector, which is read at the start of each update and staged back near the end. Every
 * field written during a tick is what the next tick sees as its previous state.
 */
class PredictIkStepPathNode : NodeInstance() {
    /**
     * Declares that the node keeps state across updates and issues world queries, matching its use
     * of the memory store and of buildPredictIkStepPath.
     */
    override val capabilities = setOf(
        NodeCapability.UPDATE_STATEFUL,
        NodeCapability.UPDATE_WORLD_QUERY
    )

    /**
     * Returns an empty map, so the node contributes nothing outside the update pass.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(emptyMap<String, Any?>())
    }

    /**
     * The order of steps matters. The runtime is read first, the freeze check comes before any
     * mutation, and the target and authority snapshot are resolved before the blocked/rebuild
     * decision. The rebuild runs before swing timing and progress are updated, and the runtime is
     * staged only after every write. The early returns for a missing world query service, entity,
     * support anchor or forward direction return an empty map without staging, so the stored
     * runtime is left untouched on those ticks.
     */
    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Both maps come only from optional inputs, with no parameter fallback; later lookups read
        // keys such as planner_key, target_ground and selected_support from them.
        val profile = UpdateNodeSupport.asMap(getInputOrNull("profile"))
        val selection = UpdateNodeSupport.asMap(getInputOrNull("selection"))
        // Selects which memory entries this node reads and writes; both memory keys below are
        // built from it.
        val plannerKey = resolvePlannerKey(context, profile, selection)
        val effectorId = EffectorId(resolveEffectorId(context, selection))
        // Here the planner feeds only the profile version lookup and the planner hash in the
        // rebuild diagnostics.
        val planner = readPlanner(updateContext, plannerKey)
        // The same runtime object is mutated through the rest of the tick and staged back under
        // the same key.
        val runtime = readRuntime(updateContext, plannerKey, effectorId)
        // Frozen ticks, in reuse mode or under one of the pause flags, skip planning entirely.
        val freezeReason = resolvePredictIkStepPathFreezeReason(context, updateContext)
        if (freezeReason != null) {
            currentLivingEntity(context)?.let { entity ->
                PredictIkReleaseDiagnostics.record(
                    entity,
                    "step_path_frozen",
                    "physics=${updateContext.physicsTick} effector=${effectorId.value} plannerKey=$plannerKey reason=$freezeReason pathVersion=${runtime.pathVersion} pathSize=${runtime.path.size} progress=${formatFloat(runtime.stepProgress)} remainingSwing=${formatFloat(runtime.unlockNextStepTime)} swingTotal=${formatFloat(runtime.swingTotalSecAnim)} lastRebuild=${runtime.lastRebuildReason ?: "null"}"
                )
            }
            // Publishes the stored path as it was; on a frozen tick the runtime is neither changed
            // nor staged.
            return NodeOutput.fromAny(toPathMap(runtime, runtime.lastRebuildReason))
        }
        // Without a world query service or a living entity no path can be built, so the tick ends
        // with an empty map and the runtime is not staged.
        val worldQueryService = updateContext.worldQueryService ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        val entity = currentLivingEntity(context) ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        // The support ground anchor is mandatory; it seeds the anchor used for every height delta
        // and path request below.
        val supportGroundAnchor = resolveSupportGroundAnchor(context, profile)
            ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        // Falls back from the current_foot_world input to start_ground and then to the support
        // anchor, so currentFootWorld is never null from here on.
        val currentFootWorld = resolveCurrentFootWorld(context)
            ?: resolveLaunchStartWorld(context)
            ?: supportGroundAnchor
        // Remaining time to the next step, never negative; it is the observed value fed to the
        // remaining-swing calculation.
        val nextStepTimeSec = resolveNextStepTime(context, effectorId)
        // A path cannot be planned without a heading, so a missing one ends the tick with an empty
        // map.
        val forwardDirWorld = resolveForwardDirWorld(context, profile)
            ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        // The config is rebuilt from node parameters each tick; its minStepRise sets the
        // raised-step threshold used throughout.
        val config = resolveConfig(context)
        val preferredDistance = resolvePreferredDistance(context, selection, effectorId, nextStepTimeSec)
        val support = resolveSupport(context, selection)
        resolvePlannerProfileVersion(profile, selection, planner)
        // Read only for the step_path diagnostics record.
        val rawInputMagnitude = resolveRawInputMagnitude(context)
        val rootMotionTakeoverActive = resolveRootMotionTakeoverActive(context, effectorId)
        val rootMotionTakeoverProgress = resolveRootMotionTakeoverProgress(context, effectorId)
        val rootMotionTakeoverRemainingSec = resolveRootMotionTakeoverRemainingSec(context, effectorId)
        // Prealign state comes from graph parameters: blank strings become null, and the lock
        // times use NaN as a missing marker so absent values become null rather than zero. Only
        // prealignActive and prealignSide affect planning, through the stair suppression check.
        // The rest is reported in diagnostics.
        val prealignActive = context.readBooleanParam(arrayOf("spark.predict_ik.prealign.active"))
        val prealignSide = context.readStringParam(arrayOf("spark.predict_ik.prealign.side")).takeIf { it.isNotBlank() }
        val prealignReason = context.readStringParam(arrayOf("spark.predict_ik.prealign.reason")).takeIf { it.isNotBlank() }
        val prealignLockFoot = context.readStringParam(arrayOf("spark.predict_ik.prealign.lock_foot")).takeIf { it.isNotBlank() }
        val prealignLockRemainingSec = context.readDoubleParam(
            arrayOf("spark.predict_ik.prealign.lock_remaining_sec"),
            Double.NaN
        ).takeIf { it.isFinite() }
        val prealignLockInitialSec = context.readDoubleParam(
            arrayOf("spark.predict_ik.prealign.lock_initial_sec"),
            Double.NaN
        ).takeIf { it.isFinite() }
        // Body-path and stair-path flags are passed straight to the generic stair suppression
        // check below.
        val bodyPathActive = context.readBooleanParam(arrayOf("spark.locomotion.body_path.active"))
        val bodyPathTakeoverActive = context.readBooleanParam(arrayOf("spark.locomotion.body_path.takeover_active"))
        val bodyPathHoldActive = context.readBooleanParam(arrayOf("spark.locomotion.body_path.hold_active"))
        val bodyPathRecoveryActive = context.readBooleanParam(arrayOf("spark.locomotion.body_path.recovery_state_active"))
        val stairPathActive = context.readBooleanParam(arrayOf("spark.stair_path.active"))
        val stairPathTakeoverActive = context.readBooleanParam(arrayOf("spark.stair_path.takeover.active"))
        val stairPathHoldActive = context.readBooleanParam(arrayOf("spark.stair_path.hold.active"))
        val stairPathDescentPending = context.readBooleanParam(arrayOf("spark.stair_path.descent_pending"))
        // True when a stair prealign is active or the generic stair check reports that body or
        // stair paths own the feet. The last two arguments say whether the published body and
        // stair paths have any points. When true, the step path is cleared and reported as
        // blocked, even while planted.
        val genericStairFootPathSuppressed = shouldSuppressPredictIkStepFootPathForGenericStair(
            prealignActive,
            prealignSide,
            bodyPathActive,
            bodyPathTakeoverActive,
            bodyPathHoldActive,
            bodyPathRecoveryActive,
            stairPathActive,
            stairPathTakeoverActive,
            stairPathHoldActive,
            stairPathDescentPending,
            UpdateNodeSupport.coercePath(context.getGraphParameter("spark.locomotion.body_path.path")).isNotEmpty(),
            UpdateNodeSupport.coercePath(context.getGraphParameter("spark.stair_path.path")).isNotEmpty()
        )
        // The previous tick left its remaining swing time in unlockNextStepTime only while the
        // planner was effectively in swing, and zero otherwise. So this reads as "last tick was an
        // active swing".
        val wasInSwing = runtime.unlockNextStepTime > 0.001f
        val predictPathSupportAnchor = resolvePredictIkSupportGroundAnchor(runtime, supportGroundAnchor)
        // Taken from the selection only and may be null. It lets the launch point be chosen before
        // the full snapshot, which itself needs a target ground.
        val authorityPreSnapshot = readPredictIkAuthoritySnapshot(selection)
        // With a non-null pre-snapshot whose phase calls for the swing launch snapshot, the launch
        // world saved at the last rebuild is reused. Otherwise the start_ground input, or else the
        // current foot, is used.
        val stablePathLaunchWorld = resolvePredictIkStablePathLaunchWorld(
            runtime = runtime,
            authorityPhase = authorityPreSnapshot?.phase,
            wasInSwing = wasInSwing,
            currentFootWorld = resolveLaunchStartWorld(context) ?: currentFootWorld
        )
        // Computed only to give the authority resolution a landing ground; it uses the same
        // arguments as the later fallback target.
        val targetGroundForAuthority = resolveTargetGround(
            context = context,
            profile = profile,
            selection = selection,
            support = support,
            startGround = predictPathSupportAnchor,
            preferredDistance = preferredDistance
        )
        // A snapshot supplied by the selection wins. Otherwise one is derived from the plant
        // curves, the per-foot next-step curves, the landing ground (this tick's target or the
        // last built end) and the contact hold carried over from the previous tick.
        val authoritySnapshot = readPredictIkAuthoritySnapshot(selection)
            ?: resolvePredictIkAuthoritySnapshot(
                effectorId = effectorId,
                leftFootPlanted = context.curves["spark_foot_planted_left"],
                rightFootPlanted = context.curves["spark_foot_planted_right"],
                leftNextStepTimeSec = resolvePredictIkCurveNextStepTime(context, EffectorId("left"))?.toFloat() ?: 0f,
                rightNextStepTimeSec = resolvePredictIkCurveNextStepTime(context, EffectorId("right"))?.toFloat() ?: 0f,
                fallbackNextStepTimeSec = nextStepTimeSec,
                currentFootWorld = currentFootWorld,
                landingGround = targetGroundForAuthority ?: runtime.lastEndGroundWorld,
                previousHoldRemainingSec = runtime.landingContactHoldSec,
                deltaTimeSec = updateContext.deltaTime,
                rootMotionTakeoverActive = rootMotionTakeoverActive,
                forcedFootLockActive = resolveForcedFootLockActive(context, effectorId)
            )
        // Carries the contact hold countdown into the next tick, where it is passed back as
        // previousHoldRemainingSec.
        runtime.landingContactHoldSec = authoritySnapshot.landingContact.holdRemainingSec
        // While this is true, the planner is treated as planted, the path is cleared and the block
        // reason is "landing_contact_suppressed".
        val landingContactPathLockActive = shouldSuppressPredictIkPathAuthorityAfterLanding(authoritySnapshot)
        // Re-resolved with the final phase; when that phase does not call for the launch snapshot,
        // the earlier choice is kept unchanged.
        val launchStartWorld = resolvePredictIkStablePathLaunchWorld(
            runtime = runtime,
            authorityPhase = authoritySnapshot.phase,
            wasInSwing = wasInSwing,
            currentFootWorld = stablePathLaunchWorld
        )
        // Never active during a landing lock. When active, it keeps the launch target, exempts the
        // path from the start-distance gate and can trigger "current_step_recover".
        val committedStepAssignmentActive = !landingContactPathLockActive &&
            shouldPreservePredictIkCommittedStepAssignment(
                runtime = runtime,
                authorityPhase = authoritySnapshot.phase,
                wasInSwing = wasInSwing
            )

        // Reuses the target saved at launch in two cases: while the committed assignment holds, or
        // when the launch snapshot applies and the support id still matches the one saved at
        // launch. In either case the target stays fixed at its launch value.
        val useLaunchStartTarget = !landingContactPathLockActive &&
            (
                committedStepAssignmentActive ||
                    (shouldUsePredictIkSwingLaunchSnapshot(authoritySnapshot.phase, wasInSwing) &&
                        runtime.swingLaunchSupportId != null &&
                        support?.supportId == runtime.swingLaunchSupportId)
                )
        // Falls back to a freshly resolved target when no launch target was saved.
        val targetGround = if (useLaunchStartTarget) {
            runtime.swingLaunchTargetGroundWorld
        } else {
            null
        } ?: resolveTargetGround(
            context = context,
            profile = profile,
            selection = selection,
            support = support,
            startGround = predictPathSupportAnchor,
            preferredDistance = preferredDistance
        )
        val effectiveSupportGateReason = authoritySnapshot.reason
        val effectiveRawSwingSource = authoritySnapshot.rawSwingDecision.source
        val effectiveRawSwingDecision = authoritySnapshot.rawSwingDecision
        val rawInSwing = authoritySnapshot.phaseRawInSwing
        // The last confirmed raised landing is kept only while it still clears the raised
        // threshold relative to the current anchor; it becomes the sticky candidate below.
        val raisedPredictPathTargetGround = runtime.lastConfirmedRaisedEndGroundWorld?.takeIf { confirmedGround ->
            shouldEnablePredictPathChain(
                heightDelta = resolveLandingHeightDelta(predictPathSupportAnchor, confirmedGround),
                config = config
            )
        }
        // Zero when the target is missing or the difference is not finite.
        val directPredictPathHeightDelta = resolveLandingHeightDelta(predictPathSupportAnchor, targetGround)
        // Non-null only when a probe ran and found a landing high enough to count as raised.
        val raisedLandingProbe = resolveRaisedLandingProbe(
            worldQueryService = worldQueryService,
            entity = entity,
            supportGroundAnchor = predictPathSupportAnchor,
            launchWorld = launchStartWorld,
            forwardDirWorld = forwardDirWorld,
            targetGround = targetGround,
            config = config,
            rawInSwing = rawInSwing,
            wasInSwing = wasInSwing,
            rootMotionTakeoverActive = rootMotionTakeoverActive,
            directHeightDelta = directPredictPathHeightDelta
        )
        // Chooses between the probe landing, the direct target and the sticky raised landing. The
        // swing window counts as open when the phase is not PLANTED or the last tick was swinging.
        val effectiveTargetGround = resolvePredictIkStickyRaisedTargetGround(
            predictPathSupportAnchor,
            targetGround,
            raisedLandingProbe?.endGround,
            raisedPredictPathTargetGround,
            rootMotionTakeoverActive,
            authoritySnapshot.phase != PredictIkAuthorityPhase.PLANTED || wasInSwing,
            config.minStepRise.toDouble(),
            FLAT_GROUND_EPSILON
        )
        val landingContact = authoritySnapshot.landingContact
        // Only the SWING phase counts here. TAKEOVER counts as effective swing below, but it does
        // not start the swing total or reset progress.
        val planarTargetInSwing = authoritySnapshot.phase == PredictIkAuthorityPhase.SWING
        val predictPathHeightDelta = resolveLandingHeightDelta(predictPathSupportAnchor, effectiveTargetGround)
        // The planner runs only for upward steps: the effective target must rise at least
        // max(minStepRise, FLAT_GROUND_EPSILON) above the anchor. With the default 0.08, a rise of
        // 0.05 disables it, and so does any drop.
        val predictPathHeightDeltaAllowsPlanner = shouldEnablePredictPathChain(predictPathHeightDelta, config)
        // Defaults to 0.6 when neither parameter is a finite number.
        val pathStartDistance = resolvePathStartDistance(context)
        // Measured horizontally from the entity position, not the foot; null when there is no
        // effective target.
        val targetDistance = planarDistance(entity.position(), effectiveTargetGround)
        // Only a fresh path is gated: once a path exists or a committed assignment holds, distance
        // never blocks.
        val startGateAllowsPlanner = !shouldBlockPredictIkFreshPathByDistance(
            hasRuntimePath = runtime.path.isNotEmpty() || committedStepAssignmentActive,
            targetDistance = targetDistance,
            pathStartDistance = pathStartDistance
        )
        // The height, distance and stair gates must all pass.
        val predictPathEnabled = predictPathHeightDeltaAllowsPlanner &&
            startGateAllowsPlanner &&
            !genericStairFootPathSuppressed
        // Prefers the observed animation time. When that is at or below SWING_EPSILON, it counts
        // the previous tick's remaining time down by deltaTime and uses the takeover remaining
        // time capped by that countdown.
        val remainingSwingSec = resolveRemainingSwingSec(
            observedRemainingSwingSec = nextStepTimeSec,
            takeoverRemainingSwingSec = rootMotionTakeoverRemainingSec,
            previousRemainingSwingSec = runtime.unlockNextStepTime,
            deltaTimeSec = updateContext.deltaTime
        )
        // Any phase other than PLANTED counts as swing, unless the landing lock holds.
        val effectivePlannerInSwing = authoritySnapshot.phase != PredictIkAuthorityPhase.PLANTED &&
            !landingContactPathLockActive
        // Launch snapshots from the last swing are dropped once the effector is planted, so the
        // next swing starts without them.
        if (!effectivePlannerInSwing) {
            runtime.lastConfirmedRaisedEndGroundWorld = null
            runtime.pathLaunchWorld = null
            runtime.swingLaunchTargetGroundWorld = null
            runtime.swingLaunchSupportId = null
            runtime.swingLaunchPreferredForwardDistance = null
        }
        // Sets a lower bound for step progress after a rebuild, and only if the last tick was
        // swinging. It uses takeover progress, then the foot projected onto the old path, then 0.
        val forceTakeoverPreviewProgress = if (wasInSwing) {
            rootMotionTakeoverProgress
                ?: runtime.path.takeIf { it.isNotEmpty() }?.let {
                    PredictIkSampleReplica.projectProgress(it, currentFootWorld)
                }
                ?: 0f
        } else {
            0f
        }
        // Diagnostics only: how far the prealign lock timer is from this effector's remaining
        // swing, in seconds and as a fraction of the stored swing total. It is null when the lock
        // time is missing or the total is about zero.
        val prealignLockOffsetSec = prealignLockRemainingSec?.let { remainingSec ->
            (remainingSwingSec - remainingSec).takeIf { it.isFinite() }
        }
        val prealignLockOffsetRatio = if (prealignLockOffsetSec != null && runtime.swingTotalSecAnim > 1.0e-3f) {
            (prealignLockOffsetSec / runtime.swingTotalSecAnim).takeIf { it.isFinite() }
        } else {
            null
        }
        // Diagnostics only; it mirrors the swing total written later in this tick. On swing entry
        // it is the current remaining time (at least 0.001); during a swing it is the larger of
        // the stored total and that time. For example, entering with 0.4 s remaining and a
        // next-step time of 0.4 gives a lead ratio of 1.0.
        val markerTimingSwingTotalSec = when {
            planarTargetInSwing && !wasInSwing -> remainingSwingSec.coerceAtLeast(0.001f)
            planarTargetInSwing -> max(runtime.swingTotalSecAnim, remainingSwingSec.coerceAtLeast(0.001f))
            else -> runtime.swingTotalSecAnim.coerceAtLeast(0f)
        }
        val buildSyncMarkerLeadRatio = if (markerTimingSwingTotalSec > 1.0e-3f) {
            (nextStepTimeSec / markerTimingSwingTotalSec).toDouble().takeIf { it.isFinite() }
        } else {
            null
        }
        // Diagnostics only: the next-step time minus the prealign lock time, reported only when
        // the lock foot names this effector, compared without case.
        val prealignSyncMarkerErrorSec = if (
            prealignLockFoot?.equals(effectorId.value, ignoreCase = true) == true
        ) {
            prealignLockRemainingSec?.let { lockRemainingSec ->
                (nextStepTimeSec - lockRemainingSec).takeIf { it.isFinite() }
            }
        } else {
            null
        }
        // Checked in this order. The stair and landing reasons block even when planted, while the
        // flat-ground and distance reasons apply only during an effective swing.
        val pathBlockedReason = when {
            genericStairFootPathSuppressed -> "generic_stair_foot_path_suppressed"
            landingContactPathLockActive -> "landing_contact_suppressed"
            effectivePlannerInSwing && !predictPathHeightDeltaAllowsPlanner -> "flat_ground_disabled"
            effectivePlannerInSwing && !startGateAllowsPlanner -> "path_start_distance"
            else -> null
        }
        // A block reason is passed through as the rebuild reason, but the first branch of the when
        // below catches it before the rebuild branch can.
        val rebuildReason = resolvePredictIkPathRebuildReason(
            effectiveInSwing = effectivePlannerInSwing,
            predictPathBlockedReason = pathBlockedReason,
            wasInSwing = wasInSwing,
            committedStepLockActive = committedStepAssignmentActive,
            assignmentGeneration = runtime.assignmentGeneration,
            lastBuiltAssignmentGeneration = runtime.lastBuiltAssignmentGeneration,
            hasRuntimePath = runtime.path.isNotEmpty(),
            hasSupport = support != null,
            predictPathEnabled = predictPathEnabled
        )
        // Only reported in the diagnostics; the rebuild itself still uses rebuildReason.
        val suppressedPredictIkTakeoverRebuildReason = if (
            rebuildReason != null &&
            shouldPreservePredictIkTakeoverPath(
                rebuildReason = rebuildReason,
                rootMotionTakeoverActive = rootMotionTakeoverActive,
                hasRuntimePath = runtime.path.isNotEmpty()
            )
        ) {
            rebuildReason
        } else {
            null
        }
        val effectiveRebuildReason = rebuildReason
        // Set only when a rebuild was attempted and returned null; the blocked-reason resolver
        // then reports "build_returned_null".
        var rebuildReturnedNull = false
        when {
            // Clears the path and progress but still records the launch and target points, so the
            // output keeps reporting where the step would have gone.
            pathBlockedReason != null -> {
                runtime.path = emptyList()
                runtime.lastRebuildReason = pathBlockedReason
                runtime.lastProjectedProgress = 0f
                runtime.lastRemapProgress = 0f
                runtime.stepProgress = 0f
                runtime.step.startWorld = launchStartWorld
                runtime.step.endWorld = effectiveTargetGround
                runtime.lastPathStartWorld = launchStartWorld
                runtime.lastEndGroundWorld = effectiveTargetGround
            }
            // Rebuilds only during an effective swing with a reason. The old path and progress are
            // captured first so progress can be carried over.
            effectivePlannerInSwing && effectiveRebuildReason != null -> {
                val previousPath = runtime.path
                val previousProgress = runtime.stepProgress
                // On swing entry, a raised-landing probe built from this same anchor is already a
                // full path, so it is reused instead of issuing a second world query.
                val rebuilt = raisedLandingProbe
                    ?.takeIf {
                        effectiveRebuildReason == "swing_entered" &&
                            it.anchorGround == predictPathSupportAnchor
                    }
                    ?: worldQueryService.buildPredictIkStepPath(
                    PredictIkStepPathRequest(
                        entity = entity,
                        anchorGround = predictPathSupportAnchor,
                        launchWorld = launchStartWorld,
                        forwardDirWorld = forwardDirWorld,
                        targetGround = effectiveTargetGround,
                        config = config
                    )
                )
                // On success the runtime takes the new path and snapshots; on null the old runtime
                // path is left as it was.
                if (rebuilt != null) {
                    // Stores a list built by calling copy on each point, keeping the same point
                    // and normal vectors.
                    val rebuiltPath = copyPath(rebuilt.points)
                    // The published start is the first path point, or the result's start ground if
                    // the point list is empty.
                    val rebuiltPathStartGround = rebuiltPath.firstOrNull()?.pointWorld ?: rebuilt.startGround
                    // The launch world and end ground saved here are reused on later ticks by the
                    // launch-snapshot and launch-target rules.
                    runtime.pathLaunchWorld = rebuilt.launchWorld
                    runtime.swingLaunchTargetGroundWorld = rebuilt.endGround
                    runtime.step.startWorld = rebuiltPathStartGround
                    runtime.step.endWorld = rebuilt.endGround
                    runtime.path = rebuiltPath
                    runtime.lastPathStartWorld = rebuiltPathStartGround
                    runtime.lastEndGroundWorld = rebuilt.endGround
                    // Recorded only when the end is raised relative to the rebuilt anchor, and
                    // cleared otherwise, so a flat rebuild ends the sticky raised target.
                    runtime.lastConfirmedRaisedEndGroundWorld = rebuilt.endGround.takeIf {
                        shouldEnablePredictPathChain(
                            heightDelta = resolveLandingHeightDelta(rebuilt.anchorGround, it),
                            config = config
                        )
                    }
                    // Marks the current assignment as built, so "assignment_changed" is not raised
                    // again for it.
                    runtime.lastBuiltAssignmentGeneration = runtime.assignmentGeneration
                    runtime.lastBuildTick = updateContext.physicsTick
                    // Incremented once per successful rebuild and published as path_version.
                    runtime.pathVersion += 1
                    runtime.lastRebuildReason = effectiveRebuildReason
                    // Takeover progress wins over projecting the current foot onto the new path.
                    val rebuiltProjectedProgress = rootMotionTakeoverProgress ?: PredictIkSampleReplica.projectProgress(
                        rebuiltPath,
                        currentFootWorld
                    )
                    // These measurements feed only the rebuild diagnostics. They use the
                    // pre-sticky target, not the effective one.
                    val rebuiltPathPlanarLength = PredictIkSampleReplica.measurePlanarPathLength(rebuiltPath)
                    val rebuiltPathTotalLength = PredictIkSampleReplica.measurePathLength(rebuiltPath)
                    val rebuiltTargetPlanarDistance = planarDistance(rebuilt.anchorGround, targetGround)
                    val rebuiltTargetForwardDistance = projectForwardDistance(
                        start = rebuilt.anchorGround,
                        end = targetGround,
                        forwardDirWorld = forwardDirWorld
                    )
                    val rebuiltTargetRelativeHeight = targetGround?.y?.minus(rebuilt.anchorGround.y)
                    val rebuiltEndRelativeHeight = rebuilt.endGround.y - rebuilt.anchorGround.y
                    // With a previous path, progress is the largest of the old progress, the
                    // preview bound and the projection onto the new path, clamped to 0..1; for
                    // example, 0.4, 0.35 and 0.2 give 0.4. Without a previous path the old
                    // progress is kept, and a SWING entry later this tick resets it to 0.
                    runtime.stepProgress = (if (previousPath.isNotEmpty()) {
                        maxOf(previousProgress, forceTakeoverPreviewProgress, rebuiltProjectedProgress)
                    } else {
                        previousProgress
                    }).coerceIn(0f, 1f)
                    runtime.lastRemapProgress = runtime.stepProgress
                    // Both flags are computed only for the audit record.
                    val resolvedSwingMatchesEffector = effectiveRawSwingDecision.swingSide?.equals(effectorId.value, ignoreCase = true) == true
                    val authorityAllowsPathRebuild = authoritySnapshot.phase == PredictIkAuthorityPhase.SWING ||
                        authoritySnapshot.phase == PredictIkAuthorityPhase.TAKEOVER
                    // Snapshot of the inputs, timing and geometry behind this rebuild.
                    PredictIkReleaseDiagnostics.record(
                        entity,
                        "step_path_rebuild",
                        "physics=${updateContext.physicsTick} effector=${effectorId.value} " +
                            "plannerKey=$plannerKey runtimeHash=${System.identityHashCode(runtime)} plannerHash=${System.identityHashCode(planner)} " +
                            "authorityPhase=${authoritySnapshot.phase.name.lowercase()} rebuild=$effectiveRebuildReason " +
                            "rawInSwing=$planarTargetInSwing phaseRawInSwing=$rawInSwing contactForceGrounded=${landingContact.forceGrounded} contactFresh=${landingContact.freshContact} " +
                            "contactHold=${formatFloat(landingContact.holdRemainingSec)} contactGap=${formatDouble(landingContact.verticalGap)} " +
                            "contactPlanarGap=${formatDouble(landingContact.planarGap)} contactGround=${formatVec3(landingContact.referenceGround)} " +
                            "nextStep=${formatFloat(nextStepTimeSec)} remainingSwing=${formatFloat(remainingSwingSec)} " +
                            "pathVersion=${runtime.pathVersion} assignmentGeneration=${runtime.assignmentGeneration} " +
                            "plannerProfileVersion=${runtime.plannerProfileVersion} pathSize=${rebuiltPath.size} " +
                            "progress=${formatFloat(runtime.stepProgress)} preferredDistance=${formatDouble(preferredDistance)} " +
                            "supportStartS=${formatDouble(support?.startS)} supportEndS=${formatDouble(support?.endS)} " +
                            "targetPlanarDistance=${formatDouble(rebuiltTargetPlanarDistance)} " +
                            "targetForwardDistance=${formatDouble(rebuiltTargetForwardDistance)} " +
                            "targetRise=${formatDouble(rebuiltTargetRelativeHeight)} " +
                            "endRise=${formatDouble(rebuiltEndRelativeHeight)} " +
                            "pathPlanarLength=${formatDouble(rebuiltPathPlanarLength)} " +
                            "prealignActive=$prealignActive prealignSide=${prealignSide ?: "null"} prealignReason=${prealignReason ?: "null"} prealignLockFoot=${prealignLockFoot ?: "null"} " +
                            "genericStairFootPathSuppressed=$genericStairFootPathSuppressed " +
                            "prealignLockRemaining=${formatDouble(prealignLockRemainingSec)} prealignLockInitial=${formatDouble(prealignLockInitialSec)} " +
                            "prealignLockOffset=${formatDouble(prealignLockOffsetSec)} prealignLockOffsetRatio=${formatDouble(prealignLockOffsetRatio)} committedStepLock=$committedStepAssignmentActive " +
                            "pathTotalLength=${formatDouble(rebuiltPathTotalLength)} " +
                            "supportId=${support?.supportId ?: "null"} assignedSupportId=${runtime.assignedSupportId ?: "null"} " +
                            "anchorStart=${formatVec3(rebuilt.anchorGround)} launchStart=${formatVec3(rebuilt.launchWorld)} " +
                            "publishedStart=${formatVec3(rebuiltPathStartGround)} end=${formatVec3(rebuilt.endGround)} currentFoot=${formatVec3(currentFootWorld)} " +
                            "target=${formatVec3(targetGround)}"
                    )
                    // Audit of the authority and raw swing decision in force when the rebuild
                    // happened.
                    PredictIkReleaseDiagnostics.record(
                        entity,
                        "step_path_rebuild_audit",
                        "physics=${updateContext.physicsTick} effector=${effectorId.value} rebuild=$effectiveRebuildReason " +
                            "authorityPhase=${authoritySnapshot.phase.name.lowercase()} authorityReason=$effectiveSupportGateReason " +
                            "authorityAllowsBuild=$authorityAllowsPathRebuild effectiveInSwing=$effectivePlannerInSwing rawInSwing=$planarTargetInSwing " +
                            "phaseRawInSwing=$rawInSwing wasInSwing=$wasInSwing " +
                            "resolvedSwingSide=${effectiveRawSwingDecision.swingSide ?: "null"} " +
                            "resolvedSwingMatchesEffector=$resolvedSwingMatchesEffector " +
                            "footPlanted=${formatFloat(effectiveRawSwingDecision.currentFootPlanted)} " +
                            "otherFootPlanted=${formatFloat(effectiveRawSwingDecision.otherFootPlanted)} " +
                            "leftFootPlanted=${formatFloat(effectiveRawSwingDecision.leftFootPlanted)} " +
                            "rightFootPlanted=${formatFloat(effectiveRawSwingDecision.rightFootPlanted)} " +
                            "leftNextStep=${formatFloat(effectiveRawSwingDecision.leftNextStepTimeSec)} " +
                            "rightNextStep=${formatFloat(effectiveRawSwingDecision.rightNextStepTimeSec)} " +
                            "nextStep=${formatFloat(nextStepTimeSec)} remainingSwing=${formatFloat(remainingSwingSec)} " +
                            "contactForceGrounded=${landingContact.forceGrounded} landingSuppressed=$landingContactPathLockActive " +
                            "supportGate=$effectiveSupportGateReason pathVersion=${runtime.pathVersion} pathSize=${rebuiltPath.size} " +
                            "currentFoot=${formatVec3(currentFootWorld)} target=${formatVec3(targetGround)}"
                    )
                    // Timing view of the rebuild against the step markers and the prealign lock.
                    PredictIkReleaseDiagnostics.record(
                        entity,
                        "step_path_build_marker_timing",
                        "physics=${updateContext.physicsTick} effector=${effectorId.value} rebuild=$effectiveRebuildReason " +
                            "authorityPhase=${authoritySnapshot.phase.name.lowercase()} phaseRawInSwing=$rawInSwing rawInSwing=$planarTargetInSwing " +
                            "resolvedSwingSide=${effectiveRawSwingDecision.swingSide ?: "null"} " +
                            "leftFootPlanted=${formatFloat(effectiveRawSwingDecision.leftFootPlanted)} " +
                            "rightFootPlanted=${formatFloat(effectiveRawSwingDecision.rightFootPlanted)} " +
                            "leftNextStep=${formatFloat(effectiveRawSwingDecision.leftNextStepTimeSec)} " +
                            "rightNextStep=${formatFloat(effectiveRawSwingDecision.rightNextStepTimeSec)} " +
                            "contactForceGrounded=${landingContact.forceGrounded} contactFresh=${landingContact.freshContact} " +
                            "contactHold=${formatFloat(landingContact.holdRemainingSec)} contactGap=${formatDouble(landingContact.verticalGap)} " +
                            "contactPlanarGap=${formatDouble(landingContact.planarGap)} contactGround=${formatVec3(landingContact.referenceGround)} " +
                            "wasInSwing=$wasInSwing footPlanted=${formatFloat(effectiveRawSwingDecision.currentFootPlanted)} " +
                            "otherFootPlanted=${formatFloat(effectiveRawSwingDecision.otherFootPlanted)} " +
                            "nextStep=${formatFloat(nextStepTimeSec)} remainingSwing=${formatFloat(remainingSwingSec)} " +
                            "swingTotal=${formatFloat(markerTimingSwingTotalSec)} " +
                            "syncMarkerLeadRatio=${formatDouble(buildSyncMarkerLeadRatio)} " +
                            "prealignActive=$prealignActive prealignReason=${prealignReason ?: "null"} " +
                            "genericStairFootPathSuppressed=$genericStairFootPathSuppressed prealignLockFoot=${prealignLockFoot ?: "null"} " +
                            "prealignLockRemaining=${formatDouble(prealignLockRemainingSec)} " +
                            "prealignLockInitial=${formatDouble(prealignLockInitialSec)} " +
                            "prealignMatchesEffector=${prealignLockFoot?.equals(effectorId.value, ignoreCase = true) == true} " +
                            "prealignSyncMarkerError=${formatDouble(prealignSyncMarkerErrorSec)} " +
                            "pathVersion=${runtime.pathVersion} pathSize=${rebuiltPath.size}"
                    )
                    // Summarizes which authority reason, swing source and rebuild reason produced
                    // this build.
                    PredictIkReleaseDiagnostics.recordPathBuildChoice(
                        entity = entity,
                        effectorId = effectorId.value,
                        authorityReason = effectiveSupportGateReason,
                        rawSwingSource = effectiveRawSwingSource,
                        rebuildReason = effectiveRebuildReason,
                        supportId = support?.supportId
                    )
                } else {
                    // Feeds the blocked-reason resolver. Because the old runtime path was kept,
                    // that resolver returns null if one exists.
                    rebuildReturnedNull = true
                }
            }
        }
        // On entering the SWING phase, the current remaining time becomes the swing total and
        // progress restarts at 0, overriding any progress set by the rebuild above.
        if (!wasInSwing && planarTargetInSwing) {
            runtime.swingTotalSecAnim = remainingSwingSec.coerceAtLeast(0.001f)
            runtime.stepProgress = 0f
            logSwingTransition(entity, "enter", updateContext.physicsTick, effectorId, nextStepTimeSec, remainingSwingSec, runtime.stepProgress, runtime.pathVersion, runtime.lastProjectedProgress, runtime.lastRemapProgress, effectiveRebuildReason)
        } else if (planarTargetInSwing) {
            // During a swing the total only grows, so a shrinking remaining time never lowers it.
            runtime.swingTotalSecAnim = max(runtime.swingTotalSecAnim, remainingSwingSec.coerceAtLeast(0.001f))
        }
        // Stored so the next tick can tell whether it was in swing and count down from here.
        runtime.unlockNextStepTime = if (effectivePlannerInSwing) remainingSwingSec else 0f
        // When not effectively swinging, the swing total is cleared. The path and progress survive
        // only while root motion takeover is active and no landing lock holds.
        if (!effectivePlannerInSwing) {
            runtime.swingTotalSecAnim = 0f
            if (landingContactPathLockActive || !rootMotionTakeoverActive) {
                runtime.path = emptyList()
                runtime.stepProgress = 0f
                runtime.lastProjectedProgress = 0f
                runtime.lastRemapProgress = 0f
            }
        }
        // Progress is tracked only against a non-empty path during an effective swing.
        val activePath = if (effectivePlannerInSwing) {
            runtime.path.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        if (activePath != null) {
            // The plain projection is stored even when takeover progress overrides it, for
            // diagnostics and the swing logs.
            val normalProjectedProgress = PredictIkSampleReplica.projectProgress(activePath, currentFootWorld)
            runtime.lastProjectedProgress = normalProjectedProgress
            val projectedProgress = rootMotionTakeoverProgress ?: normalProjectedProgress
            // Progress never moves backwards while the path is active, and it stays within 0..1.
            runtime.stepProgress = max(runtime.stepProgress, projectedProgress).coerceIn(0f, 1f)
        } else {
            // A path kept for root motion takeover keeps its last projections, but progress still
            // drops to 0 without an active path.
            if (runtime.path.isEmpty()) {
                runtime.lastProjectedProgress = 0f
                runtime.lastRemapProgress = 0f
            }
            runtime.stepProgress = 0f
        }
        // Logs the transition from an active swing to not swinging.
        if (wasInSwing && !effectivePlannerInSwing) {
            logSwingTransition(entity, "exit", updateContext.physicsTick, effectorId, nextStepTimeSec, remainingSwingSec, runtime.stepProgress, runtime.pathVersion, runtime.lastProjectedProgress, runtime.lastRemapProgress, effectiveRebuildReason)
        }

        // Null whenever a path exists; otherwise it explains why none was built.
        val blockedPathReason = resolvePredictIkPathBuildBlockedReason(
            rawInSwing = planarTargetInSwing,
            wasInSwing = wasInSwing,
            effectiveInSwing = effectivePlannerInSwing,
            effectiveTargetGround = effectiveTargetGround,
            support = support,
            predictPathBlockedReason = pathBlockedReason,
            effectiveRebuildReason = effectiveRebuildReason,
            buildReturnedNull = rebuildReturnedNull,
            hasRuntimePath = runtime.path.isNotEmpty()
        )
        // Logged only when the target height allows planning and the target is within the start
        // distance.
        if (
            blockedPathReason != null &&
            shouldLogPredictIkRaisedPathBlockedNearStart(
                hasRaisedTarget = predictPathHeightDeltaAllowsPlanner,
                targetDistance = targetDistance,
                maxDistance = pathStartDistance
            )
        ) {
            PredictIkReleaseDiagnostics.record(
                entity,
                "step_path_start_blocked",
                "physics=${updateContext.physicsTick} effector=${effectorId.value} " +
                    "reason=$blockedPathReason targetDistance=${formatDouble(targetDistance)} " +
                    "pathStartDistance=${formatDouble(pathStartDistance)} rawInSwing=$planarTargetInSwing " +
                    "wasInSwing=$wasInSwing effectiveInSwing=$effectivePlannerInSwing heightDelta=${formatDouble(predictPathHeightDelta)} " +
                    "heightAllows=$predictPathHeightDeltaAllowsPlanner committedStepLock=$committedStepAssignmentActive " +
                    "releaseGateDisabled=true distanceGateDisabled=false distanceGateBlocked=${!startGateAllowsPlanner} " +
                    "support=${support?.supportId ?: "null"} target=${formatVec3(effectiveTargetGround)} " +
                    "rebuild=${effectiveRebuildReason ?: "null"} buildReturnedNull=$rebuildReturnedNull " +
                    "pathSize=${runtime.path.size} currentFoot=${formatVec3(currentFootWorld)}"
            )
        }
        // Per-tick record of every input, gate and result.
        PredictIkReleaseDiagnostics.record(
            entity,
            "step_path",
            "physics=${updateContext.physicsTick} effector=${effectorId.value} " +
                "phaseRawInSwing=$rawInSwing rawInSwing=$planarTargetInSwing authorityPhase=${authoritySnapshot.phase.name.lowercase()} authorityReason=$effectiveSupportGateReason " +
                "rawSwingSource=$effectiveRawSwingSource resolvedSwingSide=${effectiveRawSwingDecision.swingSide ?: "null"} " +
                "leftFootPlanted=${formatFloat(effectiveRawSwingDecision.leftFootPlanted)} rightFootPlanted=${formatFloat(effectiveRawSwingDecision.rightFootPlanted)} " +
                "leftNextStep=${formatFloat(effectiveRawSwingDecision.leftNextStepTimeSec)} rightNextStep=${formatFloat(effectiveRawSwingDecision.rightNextStepTimeSec)} " +
                "footPlanted=${formatFloat(effectiveRawSwingDecision.currentFootPlanted)} otherFootPlanted=${formatFloat(effectiveRawSwingDecision.otherFootPlanted)} " +
                "contactForceGrounded=${landingContact.forceGrounded} contactFresh=${landingContact.freshContact} " +
                "contactHold=${formatFloat(landingContact.holdRemainingSec)} contactGap=${formatDouble(landingContact.verticalGap)} " +
                "contactPlanarGap=${formatDouble(landingContact.planarGap)} contactGround=${formatVec3(landingContact.referenceGround)} " +
                "landingPathSuppressed=$landingContactPathLockActive " +
                "wasInSwing=$wasInSwing effectiveInSwing=$effectivePlannerInSwing " +
                "heightDelta=${formatDouble(predictPathHeightDelta)} predictPathEnabled=$predictPathEnabled " +
                "rawSupportAnchor=${formatVec3(supportGroundAnchor)} supportAnchor=${formatVec3(predictPathSupportAnchor)} " +
                "launchStart=${formatVec3(launchStartWorld)} directHeightDelta=${formatDouble(directPredictPathHeightDelta)} " +
                "raisedProbe=${raisedLandingProbe != null} stickyRaisedTarget=${raisedLandingProbe == null && !shouldEnablePredictPathChain(directPredictPathHeightDelta, config) && effectiveTargetGround == raisedPredictPathTargetGround && raisedPredictPathTargetGround != null} " +
                "heightAllows=$predictPathHeightDeltaAllowsPlanner rawInputMagnitude=${formatFloat(rawInputMagnitude)} " +
                "takeoverActive=$rootMotionTakeoverActive chainBlocked=${!predictPathEnabled} committedStepLock=$committedStepAssignmentActive " +
                "releaseGateDisabled=true distanceGateDisabled=false " +
                "distanceGateBlocked=${!startGateAllowsPlanner} " +
                "pathStartDistance=${formatDouble(pathStartDistance)} entityTargetDistance=${formatDouble(targetDistance)} " +
                "nextStep=${formatFloat(nextStepTimeSec)} remainingSwing=${formatFloat(remainingSwingSec)} " +
                "takeoverRemaining=${formatFloat(rootMotionTakeoverRemainingSec)} swingTotal=${formatFloat(runtime.swingTotalSecAnim)} " +
                "pathVersion=${runtime.pathVersion} pathSize=${runtime.path.size} activePathSize=${activePath?.size ?: 0} movementWindow=${activePath != null && runtime.unlockNextStepTime > 0.001f} " +
                "rebuild=${effectiveRebuildReason ?: "null"} suppressedRebuild=${suppressedPredictIkTakeoverRebuildReason ?: "null"} lastRebuild=${runtime.lastRebuildReason ?: "null"} " +
                "progress=${formatFloat(runtime.stepProgress)} takeoverProgress=${formatFloat(rootMotionTakeoverProgress)} " +
                "projectedProgress=${formatFloat(runtime.lastProjectedProgress)} remapProgress=${formatFloat(runtime.lastRemapProgress)} " +
                "prealignActive=$prealignActive prealignSide=${prealignSide ?: "null"} prealignReason=${prealignReason ?: "null"} " +
                "prealignLockFoot=${prealignLockFoot ?: "null"} " +
                "genericStairFootPathSuppressed=$genericStairFootPathSuppressed " +
                "prealignLockRemaining=${formatDouble(prealignLockRemainingSec)} " +
                "prealignLockInitial=${formatDouble(prealignLockInitialSec)} " +
                "prealignLockOffset=${formatDouble(prealignLockOffsetSec)} " +
                "prealignLockOffsetRatio=${formatDouble(prealignLockOffsetRatio)} " +
                "support=${support?.supportId ?: "null"} target=${formatVec3(effectiveTargetGround)} " +
                "currentFoot=${formatVec3(currentFootWorld)} pathBlocked=${pathBlockedReason ?: "null"}"
        )
        // Publishes the gating values as graph parameters under this effector's lowercase id.
        publishOverlayDiagnostics(
            updateContext = updateContext,
            effectorId = effectorId,
            predictPathEnabled = predictPathEnabled,
            pathBlockedReason = pathBlockedReason,
            targetDistance = targetDistance,
            pathStartDistance = pathStartDistance,
            heightDelta = predictPathHeightDelta,
            directHeightDelta = directPredictPathHeightDelta,
            raisedProbe = raisedLandingProbe != null
        )
        // Staged after every write of this tick and before the output is built; none of the early
        // returns above reach here.
        writeRuntime(updateContext, plannerKey, runtime)

        // Without an active path, the published path is empty and the lengths are zero, while
        // debug_path still shows any stored path, such as one kept for takeover. The start and end
        // fall back from the last built values to the step record and then to this tick's launch
        // and target.
        if (activePath == null) {
            return NodeOutput.fromAny(
                linkedMapOf(
                    "support_ground_anchor" to predictPathSupportAnchor,
                    "launch_start_ground" to launchStartWorld,
                    "start_ground" to (runtime.lastPathStartWorld ?: runtime.step.startWorld ?: launchStartWorld),
                    "end_ground" to (runtime.lastEndGroundWorld ?: runtime.step.endWorld ?: effectiveTargetGround),
                    "total_length" to 0.0,
                    "planar_total_length" to 0.0,
                    "path" to emptyList<Map<String, Any?>>(),
                    "debug_path" to runtime.path.map(::toPathPointMap),
                    "step_progress" to runtime.stepProgress,
                    "swing_total_sec_anim" to runtime.swingTotalSecAnim,
                    "remaining_swing_sec_anim" to runtime.unlockNextStepTime,
                    "movement_window_active" to false,
                    "path_version" to runtime.pathVersion,
                    "rebuild_reason" to effectiveRebuildReason,
                    "last_rebuild_reason" to runtime.lastRebuildReason
                )
            )
        }
        // Publishes the active path with its lengths and this tick's rebuild reason.
        return NodeOutput.fromAny(toPathMap(runtime, effectiveRebuildReason))
    }

    /**
     * Looks at the input, then the node parameter, then the profile's support_ground_anchor, then
     * its anchor_ground.
     */
    private fun resolveSupportGroundAnchor(context: GraphContext, profile: Map<String, Any?>): Vec3? {
        return UpdateNodeSupport.coerceVec3OrNull(UpdateNodeSupport.readAny(getInputOrNull("support_ground_anchor"))
            ?: getParameter("support_ground_anchor", context))
            ?: UpdateNodeSupport.coerceVec3OrNull(profile["support_ground_anchor"])
            ?: UpdateNodeSupport.coerceVec3OrNull(profile["anchor_ground"])
    }

    /**
     * Reads start_ground from the input or node parameter; it serves as the launch point and as a
     * fallback foot position.
     */
    private fun resolveLaunchStartWorld(context: GraphContext): Vec3? {
        return UpdateNodeSupport.coerceVec3OrNull(UpdateNodeSupport.readAny(getInputOrNull("start_ground"))
            ?: getParameter("start_ground", context))
    }

    private fun resolveCurrentFootWorld(context: GraphContext): Vec3? {
        return UpdateNodeSupport.coerceVec3OrNull(UpdateNodeSupport.readAny(getInputOrNull("current_foot_world"))
            ?: getParameter("current_foot_world", context))
    }

    /**
     * Reads a per-effector flag; for example, effector "Left" reads
     * spark.predict_ik.left.root_motion_takeover_active. It is false when absent.
     */
    private fun resolveRootMotionTakeoverActive(context: GraphContext, effectorId: EffectorId): Boolean {
        val suffix = effectorId.value.lowercase()
        return UpdateNodeSupport.coerceBoolean(
            context.getGraphParameter("spark.predict_ik.${suffix}.root_motion_takeover_active"),
            false
        )
    }

    /**
     * For example, effector "right" reads spark_force_foot_lock_right.
     */
    private fun resolveForcedFootLockActive(context: GraphContext, effectorId: EffectorId): Boolean {
        val suffix = effectorId.value.lowercase()
        return UpdateNodeSupport.coerceBoolean(
            context.getGraphParameter("spark_force_foot_lock_$suffix"),
            false
        )
    }

    /**
     * Null unless takeover is active for this effector. It accepts numbers or numeric strings and
     * clamps them to 0..1.
     */
    private fun resolveRootMotionTakeoverProgress(context: GraphContext, effectorId: EffectorId): Float? {
        if (!resolveRootMotionTakeoverActive(context, effectorId)) {
            return null
        }
        val suffix = effectorId.value.lowercase()
        val rawValue = context.getGraphParameter("spark.predict_ik.${suffix}.root_motion_step_progress")
        return when (rawValue) {
            is Number -> rawValue.toFloat()
            is String -> rawValue.toFloatOrNull()
            else -> null
        }?.coerceIn(0f, 1f)
    }

    /**
     * The remaining-time key is shared by both effectors but is read only while this effector's
     * takeover flag is on; negative values become 0.
     */
    private fun resolveRootMotionTakeoverRemainingSec(context: GraphContext, effectorId: EffectorId): Float? {
        if (!resolveRootMotionTakeoverActive(context, effectorId)) {
            return null
        }
        val rawValue = context.getGraphParameter("spark.predict_ik.root_motion_takeover.remaining_time")
        return when (rawValue) {
            is Number -> rawValue.toFloat()
            is String -> rawValue.toFloatOrNull()
            else -> null
        }?.coerceAtLeast(0f)
    }

    /**
     * Uses the magnitude parameter when it is a finite number or numeric string, clamped to at
     * least 0. Otherwise it combines the forward and left axes; for example, 0.6 and 0.8 give 1.0.
     */
    private fun resolveRawInputMagnitude(context: GraphContext): Float {
        when (val rawInputMagnitude = context.getGraphParameter("spark.predict_ik.raw_input_magnitude")) {
            is Number -> rawInputMagnitude.toFloat().takeIf { it.isFinite() }?.let {
                return it.coerceAtLeast(0f)
            }
            is String -> rawInputMagnitude.toFloatOrNull()?.takeIf { it.isFinite() }?.let {
                return it.coerceAtLeast(0f)
            }
        }

        val forward = when (val rawForward = context.getGraphParameter("spark.predict_ik.raw_input_forward")) {
            is Number -> rawForward.toFloat()
            is String -> rawForward.toFloatOrNull()
            else -> null
        } ?: 0f
        val left = when (val rawLeft = context.getGraphParameter("spark.predict_ik.raw_input_left")) {
            is Number -> rawLeft.toFloat()
            is String -> rawLeft.toFloatOrNull()
            else -> null
        } ?: 0f
        return sqrt(forward * forward + left * left).takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    }

    /**
     * Returns the target's y minus the start's y. A missing target or a non-finite difference
     * counts as flat (0.0), which never clears the raised threshold.
     */
    private fun resolveLandingHeightDelta(startGround: Vec3, targetGround: Vec3?): Double {
        return targetGround?.y?.minus(startGround.y)?.takeIf { it.isFinite() } ?: 0.0
    }

    /**
     * Each value is emitted as a separate WriteParameter command on the command sink.
     */
    private fun publishOverlayDiagnostics(
        updateContext: UpdateContext,
        effectorId: EffectorId,
        predictPathEnabled: Boolean,
        pathBlockedReason: String?,
        targetDistance: Double?,
        pathStartDistance: Double,
        heightDelta: Double,
        directHeightDelta: Double,
        raisedProbe: Boolean
    ) {
        val suffix = effectorId.value.lowercase()
        updateContext.commandSink.emit(
            GraphCommand.WriteParameter("spark.predict_ik.${suffix}.predict_path_enabled", predictPathEnabled)
        )
        updateContext.commandSink.emit(
            GraphCommand.WriteParameter("spark.predict_ik.${suffix}.path_blocked_reason", pathBlockedReason)
        )
        // Written as null when there is no finite target distance.
        updateContext.commandSink.emit(
            GraphCommand.WriteParameter(
                "spark.predict_ik.${suffix}.target_distance",
                targetDistance?.takeIf { it.isFinite() }?.toFloat()
            )
        )
        updateContext.commandSink.emit(
            GraphCommand.WriteParameter("spark.predict_ik.${suffix}.path_start_distance", pathStartDistance.toFloat())
        )
        updateContext.commandSink.emit(
            GraphCommand.WriteParameter("spark.predict_ik.${suffix}.height_delta", heightDelta.toFloat())
        )
        updateContext.commandSink.emit(
            GraphCommand.WriteParameter("spark.predict_ik.${suffix}.direct_height_delta", directHeightDelta.toFloat())
        )
        updateContext.commandSink.emit(
            GraphCommand.WriteParameter("spark.predict_ik.${suffix}.raised_probe", raisedProbe)
        )
    }

    /**
     * Reads the namespaced parameter, then predict_ik_path_start_distance. Negative values become
     * 0, and anything non-numeric or non-finite gives DEFAULT_PATH_START_DISTANCE.
     */
    private fun resolvePathStartDistance(context: GraphContext): Double {
        val rawDistance = context.getGraphParameter("spark.predict_ik.path_start_distance")
            ?: context.getGraphParameter("predict_ik_path_start_distance")
        return when (rawDistance) {
            is Number -> rawDistance.toDouble()
            is String -> rawDistance.toDoubleOrNull()
            else -> null
        }
            ?.takeIf { it.isFinite() }
            ?.coerceAtLeast(0.0)
            ?: DEFAULT_PATH_START_DISTANCE
    }

    /**
     * Runs a second world query with no target, so the planner can find a landing on its own. It
     * is used when the direct target looks flat or only slightly raised.
     */
    private fun resolveRaisedLandingProbe(
        worldQueryService: GraphWorldQueryService,
        entity: LivingEntity,
        supportGroundAnchor: Vec3,
        launchWorld: Vec3,
        forwardDirWorld: Vec3,
        targetGround: Vec3?,
        config: Config,
        rawInSwing: Boolean,
        wasInSwing: Boolean,
        rootMotionTakeoverActive: Boolean,
        directHeightDelta: Double
    ): PredictIkStepPathResult? {
        // Runs only while swinging by the authority or on the previous tick.
        if (!rawInSwing && !wasInSwing) {
            return null
        }
        // Skips when the target is missing, lower than the anchor, or already high enough to count
        // as a raised path.
        if (!shouldAttemptPredictIkRaisedLandingProbe(targetGround, directHeightDelta, config.minStepRise.toDouble(), FLAT_GROUND_EPSILON)) {
            return null
        }
        // Once root motion takeover owns a swing already in progress, no new probe is made.
        if (rootMotionTakeoverActive && wasInSwing) {
            return null
        }
        // A null targetGround leaves the landing choice to the world query service.
        val probePath = worldQueryService.buildPredictIkStepPath(
            PredictIkStepPathRequest(
                entity = entity,
                anchorGround = supportGroundAnchor,
                launchWorld = launchWorld,
                forwardDirWorld = forwardDirWorld,
                targetGround = null,
                config = config
            )
        ) ?: return null
        // Kept only if its landing clears the raised threshold. With an anchor y of 64.0 and
        // minStepRise 0.08, an end at 64.5 is kept, while one at 64.05 gives null.
        return probePath.takeIf {
            shouldEnablePredictPathChain(
                heightDelta = resolveLandingHeightDelta(supportGroundAnchor, it.endGround),
                config = config
            )
        }
    }

    /**
     * Delegates to shouldEnablePredictIkRaisedPath with this config's minStepRise and
     * FLAT_GROUND_EPSILON.
     */
    private fun shouldEnablePredictPathChain(heightDelta: Double, config: Config): Boolean {
        return shouldEnablePredictIkRaisedPath(heightDelta, config.minStepRise.toDouble(), FLAT_GROUND_EPSILON)
    }

    /**
     * An explicit value above SWING_EPSILON wins. Otherwise left and right effectors read their
     * next-step curve, and any other effector returns the explicit value, which is then at most
     * SWING_EPSILON.
     */
    private fun resolveNextStepTime(context: GraphContext, effectorId: EffectorId): Float {
        val raw = UpdateNodeSupport.readAny(getInputOrNull("next_step_time"))
            ?: getParameter("next_step_time", context)
        val explicit = UpdateNodeSupport.coerceFloat(raw, 0f).coerceAtLeast(0f)
        if (explicit > SWING_EPSILON) {
            return explicit
        }
        val curveName = when (effectorId.value.lowercase()) {
            "left" -> NextStepTimeCurveProvider.leftCurveName
            "right" -> NextStepTimeCurveProvider.rightCurveName
            else -> null
        } ?: return explicit
        return (context.curves[curveName] ?: 0f).coerceAtLeast(0f)
    }

    /**
     * The look-direction fallback drops the vertical component without renormalizing.
     */
    private fun resolveForwardDirWorld(context: GraphContext, profile: Map<String, Any?>): Vec3? {
        return UpdateNodeSupport.coerceVec3OrNull(UpdateNodeSupport.readAny(getInputOrNull("forward_dir_world"))
            ?: getParameter("forward_dir_world", context))
            ?: UpdateNodeSupport.coerceVec3OrNull(profile["forward_dir_world"])
            ?: context.entityLookDirection
                ?.let { Vec3(it.x, 0.0, it.z) }
    }

    /**
     * Resolution order: an explicit target_ground input or parameter, then the selection's target,
     * then a point computed on the support. It returns null if the support, the profile's
     * anchor_ground or forward_dir_world, or the support's center is missing.
     */
    private fun resolveTargetGround(
        context: GraphContext,
        profile: Map<String, Any?>,
        selection: Map<String, Any?>,
        support: SupportSegment?,
        startGround: Vec3,
        preferredDistance: Double?
    ): Vec3? {
        UpdateNodeSupport.coerceVec3OrNull(UpdateNodeSupport.readAny(getInputOrNull("target_ground"))
            ?: getParameter("target_ground", context))?.let { return it }
        UpdateNodeSupport.coerceVec3OrNull(selection["target_ground"] ?: selection["targetGround"])?.let { return it }

        // A support map from the input or parameter wins; otherwise the already-coerced support is
        // turned back into a map.
        val supportMap = (UpdateNodeSupport.readAny(getInputOrNull("support"))
            ?: getParameter("support", context)) as? Map<String, Any?>
            ?: support?.let(::toSupportValueMap)
            ?: return null
        val anchorGround = UpdateNodeSupport.coerceVec3OrNull(profile["anchor_ground"]) ?: return null
        val forwardDirWorld = UpdateNodeSupport.coerceVec3OrNull(profile["forward_dir_world"]) ?: return null
        // Rebuilt from only the id, span, height and center; this local shadows the support
        // parameter.
        val support = SupportSegment(
            supportId = UpdateNodeSupport.coerceString(supportMap["support_id"] ?: supportMap["supportId"]),
            startS = UpdateNodeSupport.coerceDouble(supportMap["start_s"] ?: supportMap["startS"]),
            endS = UpdateNodeSupport.coerceDouble(supportMap["end_s"] ?: supportMap["endS"]),
            supportY = UpdateNodeSupport.coerceDouble(supportMap["support_y"] ?: supportMap["supportY"]),
            centerGround = UpdateNodeSupport.coerceVec3OrNull(supportMap["center_ground"] ?: supportMap["centerGround"]) ?: return null
        )
        // targetS is a distance along the forward direction from the profile anchor.
        val targetS = resolvePredictIkSupportTargetS(
            anchorGround = anchorGround,
            startGround = startGround,
            forwardDirWorld = forwardDirWorld,
            support = support,
            preferredForwardDistance = preferredDistance
        )
        // The horizontal position is the anchor plus forward times targetS, and the height comes
        // from the support. For example, anchor (10, 64, 5), forward (0, 0, 1), targetS 0.7 and
        // supportY 64.5 give (10, 64.5, 5.7).
        return Vec3(
            anchorGround.x + forwardDirWorld.x * targetS,
            support.supportY,
            anchorGround.z + forwardDirWorld.z * targetS
        )
    }

    /**
     * The input or parameter support wins over the selection's selected_support.
     */
    private fun resolveSupport(context: GraphContext, selection: Map<String, Any?>): SupportSegment? {
        return coerceSupport(UpdateNodeSupport.readAny(getInputOrNull("support"))
            ?: getParameter("support", context))
            ?: coerceSupport(selection["selected_support"] ?: selection["selectedSupport"])
    }

    /**
     * Returns null for a non-map value, a blank id or a missing center. Clearance is taken only
     * when it is a Number, and lane_mask defaults to Int.MAX_VALUE.
     */
    private fun coerceSupport(value: Any?): SupportSegment? {
        val map = value as? Map<String, Any?> ?: return null
        val supportId = UpdateNodeSupport.coerceString(map["support_id"] ?: map["supportId"])
        if (supportId.isBlank()) {
            return null
        }
        return SupportSegment(
            supportId = supportId,
            startS = UpdateNodeSupport.coerceDouble(map["start_s"] ?: map["startS"]),
            endS = UpdateNodeSupport.coerceDouble(map["end_s"] ?: map["endS"]),
            supportY = UpdateNodeSupport.coerceDouble(map["support_y"] ?: map["supportY"]),
            centerGround = UpdateNodeSupport.coerceVec3OrNull(map["center_ground"] ?: map["centerGround"]) ?: return null,
            normalWorld = UpdateNodeSupport.coerceVec3OrNull(map["normal_world"] ?: map["normalWorld"]),
            clearance = (map["clearance"] as? Number)?.toDouble(),
            laneMask = UpdateNodeSupport.coerceInt(map["lane_mask"] ?: map["laneMask"], Int.MAX_VALUE)
        )
    }

    /**
     * The selection's preferred_forward_distance wins, then the preferred_distance input or
     * parameter, then a distance derived from the animation and the next-step time. NaN defaults
     * make absent values fall through.
     */
    private fun resolvePreferredDistance(
        context: GraphContext,
        selection: Map<String, Any?>,
        effectorId: EffectorId,
        nextStepTimeSec: Float
    ): Double? {
        val selectionPreferredDistance = UpdateNodeSupport.coerceDouble(
            selection["preferred_forward_distance"] ?: selection["preferredForwardDistance"],
            Double.NaN
        ).takeIf { it.isFinite() }
        if (selectionPreferredDistance != null) {
            return selectionPreferredDistance
        }
        val explicitDistance = UpdateNodeSupport.coerceDouble(UpdateNodeSupport.readAny(getInputOrNull("preferred_distance"))
            ?: getParameter("preferred_distance", context), Double.NaN).takeIf { it.isFinite() }
        return explicitDistance ?: resolvePredictIkAnimatedStepDistance(
            context = context,
            effectorId = effectorId,
            explicitNextStepTimeSec = nextStepTimeSec
        )
    }

    /**
     * Checks the input, then the parameter, then the selection, then the profile, and falls back
     * to "predict_ik.default".
     */
    private fun resolvePlannerKey(context: GraphContext, profile: Map<String, Any?>, selection: Map<String, Any?>): String {
        return UpdateNodeSupport.coerceString(
            UpdateNodeSupport.readAny(getInputOrNull("planner_key"))
                ?: getParameter("planner_key", context)
                ?: selection["planner_key"]
                ?: profile["planner_key"],
            "predict_ik.default"
        )
    }

    /**
     * Falls back to this node's id when nothing is given or the value is blank.
     */
    private fun resolveEffectorId(context: GraphContext, selection: Map<String, Any?>): String {
        return UpdateNodeSupport.coerceString(
            UpdateNodeSupport.readAny(getInputOrNull("effector_id"))
                ?: getParameter("effector_id", context)
                ?: selection["effector_id"],
            id
        ).ifBlank { id }
    }

    /**
     * The selection's value wins over the profile's; non-numeric values fall back to the planner's
     * stored profile version.
     */
    private fun resolvePlannerProfileVersion(
        profile: Map<String, Any?>,
        selection: Map<String, Any?>,
        planner: PredictIkPlannerRuntime
    ): Long {
        return when (val rawValue = selection["planner_profile_version"] ?: profile["planner_profile_version"]) {
            is Number -> rawValue.toLong()
            is String -> rawValue.toLongOrNull()
            else -> null
        } ?: planner.profileVersion
    }

    /**
     * Unset parameters get the listed defaults, for example a step length of 1.3 and a minimum
     * step rise of 0.08.
     */
    private fun resolveConfig(context: GraphContext): Config {
        return Config(
            stepLength = getFloatParameter("step_length", 1.3f, context),
            stepHeight = getFloatParameter("step_height", 0.60f, context),
            minStepRise = getFloatParameter("min_step_rise", 0.08f, context),
            downTrace = getFloatParameter("down_trace", 2.4f, context),
            endProbeRadius = getFloatParameter("end_probe_radius", 0.05f, context),
            obstacleRadius = getFloatParameter("obstacle_radius", 0.06f, context),
            heightMargin = getFloatParameter("height_margin", 0.05f, context),
            supportSampleStep = getFloatParameter("support_sample_step", 0.08f, context),
            supportMinSpan = getFloatParameter("support_min_span", 0.08f, context),
            supportMergeGap = getFloatParameter("support_merge_gap", 0.10f, context)
        )
    }

    /**
     * Keys the planner entry by plannerKey alone, so all effectors under one key share it; a
     * missing entry yields a new planner.
     */
    private fun readPlanner(updateContext: UpdateContext, plannerKey: String): PredictIkPlannerRuntime {
        return updateContext.memoryStore.read(plannerMemoryKey(plannerKey)) as PredictIkPlannerRuntime?
            ?: PredictIkPlannerRuntime()
    }

    /**
     * Keyed by plannerKey and effector id; a missing entry yields a new runtime from a spec with
     * only the effector id set.
     */
    private fun readRuntime(
        updateContext: UpdateContext,
        plannerKey: String,
        effectorId: EffectorId
    ): PredictIkEffectorRuntime {
        return updateContext.memoryStore.read(runtimeMemoryKey(plannerKey, effectorId)) as PredictIkEffectorRuntime?
            ?: PredictIkEffectorRuntime(PredictIkEffectorSpec(effectorId = effectorId))
    }

    /**
     * Stages under the key built from the runtime's own effector id.
     */
    private fun writeRuntime(updateContext: UpdateContext, plannerKey: String, runtime: PredictIkEffectorRuntime) {
        updateContext.memoryStore.stage(runtimeMemoryKey(plannerKey, runtime.effectorId), runtime)
    }

    /**
     * Reads the three pause flags and passes them, with the update mode, to the freeze-reason
     * resolver.
     */
    private fun resolvePredictIkStepPathFreezeReason(
        context: GraphContext,
        updateContext: UpdateContext
    ): String? {
        val updateMode = updateContext.updateMode
        val meshRecoveryRepressHold = context.readBooleanParam(arrayOf("spark.mesh_recovery.wait_repress"))
        val interruptionPauseHold = context.readBooleanParam(arrayOf("spark.predict_ik.interruption_pause.active"))
        val globalPauseControllerHold = context.readBooleanParam(arrayOf("spark.locomotion.pause.active"))
        return resolvePredictIkStepPathPauseFreezeReason(
            updateMode,
            meshRecoveryRepressHold,
            interruptionPauseHold,
            globalPauseControllerHold
        )
    }

    /**
     * For example, "predict_ik.planner.predict_ik.default" for the default key.
     */
    private fun plannerMemoryKey(plannerKey: String): String = "predict_ik.planner.$plannerKey"

    /**
     * For example, "predict_ik.runtime.predict_ik.default.left".
     */
    private fun runtimeMemoryKey(plannerKey: String, effectorId: EffectorId): String {
        return "predict_ik.runtime.$plannerKey.${effectorId.value}"
    }

    /**
     * Lengths are measured from the stored path. movement_window_active needs a non-empty path and
     * more than 0.001 s of remaining swing.
     */
    private fun toPathMap(runtime: PredictIkEffectorRuntime, rebuildReason: String?): Map<String, Any?> {
        return linkedMapOf(
            "support_ground_anchor" to runtime.supportGroundAnchorWorld,
            "launch_start_ground" to runtime.pathLaunchWorld,
            "start_ground" to (runtime.lastPathStartWorld ?: runtime.step.startWorld),
            "end_ground" to (runtime.lastEndGroundWorld ?: runtime.step.endWorld),
            "total_length" to PredictIkSampleReplica.measurePathLength(runtime.path),
            "planar_total_length" to PredictIkSampleReplica.measurePlanarPathLength(runtime.path),
            "path" to runtime.path.map(::toPathPointMap),
            "debug_path" to runtime.path.map(::toPathPointMap),
            "step_progress" to runtime.stepProgress,
            "swing_total_sec_anim" to runtime.swingTotalSecAnim,
            "remaining_swing_sec_anim" to runtime.unlockNextStepTime,
            "movement_window_active" to (runtime.path.isNotEmpty() && runtime.unlockNextStepTime > 0.001f),
            "path_version" to runtime.pathVersion,
            "rebuild_reason" to rebuildReason,
            "last_rebuild_reason" to runtime.lastRebuildReason
        )
    }

    /**
     * Gives the t, world position and normal of each point.
     */
    private fun toPathPointMap(point: FootPathPoint): Map<String, Any?> {
        return linkedMapOf(
            "t" to point.t,
            "point_world" to point.pointWorld,
            "normal_world" to point.normalWorld
        )
    }

    /**
     * Uses the same snake_case keys that coerceSupport and resolveTargetGround read.
     */
    private fun toSupportValueMap(support: SupportSegment): Map<String, Any?> {
        return linkedMapOf(
            "support_id" to support.supportId,
            "start_s" to support.startS,
            "end_s" to support.endS,
            "support_y" to support.supportY,
            "center_ground" to support.centerGround,
            "normal_world" to support.normalWorld,
            "clearance" to support.clearance,
            "lane_mask" to support.laneMask
        )
    }

    /**
     * Maps each point through copy with the same vectors, so the runtime holds a list separate
     * from the result's.
     */
    private fun copyPath(points: List<FootPathPoint>): List<FootPathPoint> {
        return points.map {
            it.copy(
                pointWorld = it.pointWorld,
                normalWorld = it.normalWorld
            )
        }
    }

    /**
     * Passes SWING_EPSILON as the swing threshold.
     */
    private fun resolveRemainingSwingSec(
        observedRemainingSwingSec: Float,
        takeoverRemainingSwingSec: Float?,
        previousRemainingSwingSec: Float,
        deltaTimeSec: Float
    ): Float {
        return resolvePredictIkRemainingSwingSec(
            observedRemainingSwingSec = observedRemainingSwingSec,
            takeoverRemainingSwingSec = takeoverRemainingSwingSec,
            previousRemainingSwingSec = previousRemainingSwingSec,
            deltaTimeSec = deltaTimeSec,
            swingEpsilon = SWING_EPSILON
        )
    }

    /**
     * Writes a step_path_swing record. The last two progress arguments receive the runtime's
     * lastProjectedProgress and lastRemapProgress, logged as lastProjected and lastRemap.
     */
    private fun logSwingTransition(
        entity: LivingEntity,
        transition: String,
        physicsTick: Long,
        effectorId: EffectorId,
        nextStepTimeSec: Float,
        remainingSwingSec: Float,
        stepProgress: Float,
        pathVersion: Long,
        projectedProgress: Float,
        rawProjectedProgress: Float,
        rebuildReason: String?
    ) {
        PredictIkReleaseDiagnostics.record(
            entity,
            "step_path_swing",
            "physics=$physicsTick effector=${effectorId.value} phase=$transition pathVersion=$pathVersion " +
                "nextStep=${formatFloat(nextStepTimeSec)} remainingSwing=${formatFloat(remainingSwingSec)} " +
                "progress=${formatFloat(stepProgress)} lastProjected=${formatFloat(projectedProgress)} " +
                "lastRemap=${formatFloat(rawProjectedProgress)} rebuild=${rebuildReason ?: "null"}"
        )
    }

    private fun formatVec3(value: Vec3?): String = PredictIkReleaseDiagnostics.formatVec3(value)

    private fun formatFloat(value: Number?): String = PredictIkReleaseDiagnostics.formatFloat(value)

    /**
     * Doubles go through the same formatter as floats.
     */
    private fun formatDouble(value: Double?): String = PredictIkReleaseDiagnostics.formatFloat(value)

    /**
     * Horizontal distance ignoring y; null if either point is missing or the result is not finite.
     */
    private fun planarDistance(start: Vec3?, end: Vec3?): Double? {
        if (start == null || end == null) {
            return null
        }
        val dx = end.x - start.x
        val dz = end.z - start.z
        return sqrt(dx * dx + dz * dz).takeIf { it.isFinite() }
    }

    companion object {
        /**
         * Height tolerance: a drop of at least this much counts as lower, and it is the floor of
         * the raised threshold.
         */
        private const val FLAT_GROUND_EPSILON = 0.001
        /**
         * A remaining time above this counts as a swing.
         */
        private const val SWING_EPSILON = 0.001f
        private const val RAW_INPUT_EPSILON = 0.05f
        /**
         * The start distance used when no parameter supplies one.
         */
        private const val DEFAULT_PATH_START_DISTANCE = 0.6

        /**
         * Every port is optional. Apart from profile and selection, each one has a node parameter
         * of the same name as its fallback.
         */
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("profile", DataType.ANY, false),
            PortDefinition("selection", DataType.ANY, false),
            PortDefinition("support", DataType.ANY, false),
            PortDefinition("support_ground_anchor", DataType.ANY, false),
            PortDefinition("start_ground", DataType.ANY, false),
            PortDefinition("current_foot_world", DataType.ANY, false),
            PortDefinition("next_step_time", DataType.FLOAT, false),
            PortDefinition("forward_dir_world", DataType.ANY, false),
            PortDefinition("target_ground", DataType.ANY, false),
            PortDefinition("preferred_distance", DataType.ANY, false)
        )
        /**
         * The single output carries the path map built in the update pass.
         */
        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("path_result", DataType.ANY, false)
        )
    }
}

/**
 * With a phase that calls for the swing launch snapshot, returns the launch world saved at the
 * last rebuild, if one exists. With no phase, another phase or no saved world, it returns the
 * given current foot.
 */
internal fun resolvePredictIkStablePathLaunchWorld(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase?,
    wasInSwing: Boolean,
    currentFootWorld: Vec3
): Vec3 {
    if (authorityPhase == null) return currentFootWorld
    if (!shouldUsePredictIkSwingLaunchSnapshot(authorityPhase, wasInSwing)) return currentFootWorld
    return runtime.pathLaunchWorld ?: currentFootWorld
}

/**
 * 更严格的 sticky 抬脚目标：
 * - 若当前支撑脚已经有一个合法的向前/原地落点，就必须优先采用它，避免时序上错误回退到上一步 sticky raised target；
 * - sticky 仅用于“当前支撑脚还没找到新落点，但正处于刚进入/刚离地”的窗口内临时补位。
 */
internal fun resolvePredictIkStickyRaisedTargetGround(
    startGround: Vec3,
    directTargetGround: Vec3?,
    raisedProbeEndGround: Vec3?,
    lastRaisedEndGroundWorld: Vec3?,
    rootMotionTakeoverActive: Boolean,
    effectiveSwingWindow: Boolean,
    minStepRise: Double,
    flatGroundEpsilon: Double
): Vec3? {
    // Follows the same threshold rule as shouldEnablePredictIkRaisedPath: minStepRise 0.08 gives
    // 0.08, and 0.0005 gives 0.001.
    val raisedThreshold = if (minStepRise.isFinite()) {
        minStepRise.coerceAtLeast(flatGroundEpsilon)
    } else {
        flatGroundEpsilon
    }
    val lowersBelowStart = lowersBelowStart(startGround, flatGroundEpsilon, directTargetGround)
    // A found probe landing wins unless the direct target drops below the start.
    if (!lowersBelowStart && raisedProbeEndGround != null) {
        return raisedProbeEndGround
    }
    // With a start y of 64.0 and a threshold of 0.08, a direct target at 64.3 is used as is. A
    // target at 63.5 lowers and is also used as is, even when a sticky landing exists.
    val directAllowsRaised = heightAllows(startGround, raisedThreshold, directTargetGround)
    if (directAllowsRaised) return directTargetGround
    if (lowersBelowStart) return directTargetGround
    // Sticky applies only in the takeover or swing window, and only if the last raised landing is
    // still raised. For example, a direct target of 64.02 with a last raised landing of 64.5
    // returns 64.5 inside the window and 64.02 outside it.
    val allowStickyRaisedTarget = (rootMotionTakeoverActive || effectiveSwingWindow) &&
        !lowersBelowStart &&
        heightAllows(startGround, raisedThreshold, lastRaisedEndGroundWorld)
    return when {
        allowStickyRaisedTarget -> lastRaisedEndGroundWorld
        else -> directTargetGround
    }
}

/**
 * False for a missing target or a non-finite difference; the threshold is inclusive.
 */
private fun heightAllows(startGround: Vec3, threshold: Double, targetGround: Vec3?): Boolean {
    val target = targetGround ?: return false
    val delta = target.y - startGround.y
    return delta.isFinite() && delta >= threshold
}

/**
 * Inclusive at the epsilon: a start of 64.0 and a target of 63.999 with epsilon 0.001 count as
 * lower.
 */
private fun lowersBelowStart(startGround: Vec3, flatGroundEpsilon: Double, targetGround: Vec3?): Boolean {
    val target = targetGround ?: return false
    val delta = target.y - startGround.y
    return delta.isFinite() && delta <= -flatGroundEpsilon
}

/**
 * 是否允许规划真正的“抬脚进入更高台阶”的 raised path。
 *
 * 阈值取 `minStepRise` 与 `flatGroundEpsilon` 中较大者（`minStepRise` 非有限值时仅用 `flatGroundEpsilon`）。
 */
internal fun shouldEnablePredictIkRaisedPath(
    heightDelta: Double,
    minStepRise: Double,
    flatGroundEpsilon: Double
): Boolean {
    val threshold = if (minStepRise.isFinite()) {
        minStepRise.coerceAtLeast(flatGroundEpsilon)
    } else {
        flatGroundEpsilon
    }
    // With minStepRise 0.08, a rise of exactly 0.08 is enabled and 0.079 is not; a NaN rise is
    // never enabled.
    return heightDelta.isFinite() && heightDelta >= threshold
}

/**
 * raised landing probe 触发判定。
 *
 * 仅当存在目标落点、高度差有限、目标不低于起点，且直接目标尚未达到 raised path 阈值时，才返回 `true`。
 */
internal fun shouldAttemptPredictIkRaisedLandingProbe(
    targetGround: Vec3?,
    directHeightDelta: Double,
    minStepRise: Double,
    flatGroundEpsilon: Double
): Boolean {
    if (targetGround == null) return false
    if (!directHeightDelta.isFinite()) return false
    if (directHeightDelta <= -flatGroundEpsilon) return false
    // So the probe window is -epsilon < delta < threshold. With minStepRise 0.08, a delta of 0.0
    // or 0.05 tries the probe, and 0.08 or -0.5 does not.
    return !shouldEnablePredictIkRaisedPath(
        heightDelta = directHeightDelta,
        minStepRise = minStepRise,
        flatGroundEpsilon = flatGroundEpsilon
    )
}

/**
 * 仅当真的已经到了“几乎抬不动脚”的距离时，才把 `blocked_raised_path_target` 记作近 start 异常。
 */
internal fun shouldLogPredictIkRaisedPathBlockedNearStart(
    hasRaisedTarget: Boolean,
    targetDistance: Double?,
    maxDistance: Double = 0.6
): Boolean {
    if (!hasRaisedTarget) return false
    // A missing or non-finite distance never logs, and negative values clamp to 0. The 1.0e-6
    // tolerance lets a target at exactly 0.6 count as near when the maximum is 0.6.
    val distance = targetDistance?.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: return false
    val threshold = maxDistance.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: return false
    return distance <= threshold + 1.0e-6
}

/**
 * An existing path, which callers may widen to include a committed assignment, is never blocked; a
 * fresh path defers to the shared distance check.
 */
internal fun shouldBlockPredictIkFreshPathByDistance(
    hasRuntimePath: Boolean,
    targetDistance: Double?,
    pathStartDistance: Double
): Boolean {
    if (hasRuntimePath) return false
    return shouldBlockPredictIkFreshStartByDistance(targetDistance, pathStartDistance)
}

/**
 * Returns null whenever a path exists. Otherwise it returns the first matching cause, in this
 * order: an upstream block, a missing target (split by support), not effectively swinging (split
 * by raw or previous swing), a failed build, no rebuild requested (split by support), and finally
 * "unknown".
 */
internal fun resolvePredictIkPathBuildBlockedReason(
    rawInSwing: Boolean,
    wasInSwing: Boolean,
    effectiveInSwing: Boolean,
    effectiveTargetGround: Vec3?,
    support: SupportSegment?,
    predictPathBlockedReason: String?,
    effectiveRebuildReason: String?,
    buildReturnedNull: Boolean,
    hasRuntimePath: Boolean
): String? {
    if (hasRuntimePath) return null
    if (predictPathBlockedReason != null) return predictPathBlockedReason
    if (effectiveTargetGround == null) {
        return if (support == null) "missing_support_and_target" else "missing_target"
    }
    if (!effectiveInSwing) {
        return if (rawInSwing || wasInSwing) "swing_not_effective" else "not_in_swing"
    }
    if (buildReturnedNull) return "build_returned_null"
    if (effectiveRebuildReason == null) {
        return if (support == null) "missing_support" else "no_rebuild_requested"
    }
    return "unknown"
}

/**
 * True when the latched start is at least minVerticalDrop above the raw start and within
 * maxPlanarShift horizontally. For example, latched (0, 65.0, 0) and raw (0.05, 64.9, 0) give a
 * drop of 0.1 and a shift of 0.05, so the result is true.
 */
internal fun shouldPreservePredictIkLatchedStartGround(
    latchedStartGround: Vec3?,
    rawStartGround: Vec3?,
    minVerticalDrop: Double = 0.08,
    maxPlanarShift: Double = 0.08
): Boolean {
    val latched = latchedStartGround ?: return false
    val raw = rawStartGround ?: return false
    val verticalDrop = latched.y - raw.y
    if (!verticalDrop.isFinite() || verticalDrop < minVerticalDrop) return false

    val planarShift = sqrt(
        (latched.x - raw.x) * (latched.x - raw.x) +
            (latched.z - raw.z) * (latched.z - raw.z)
    )
    return planarShift.isFinite() && planarShift <= maxPlanarShift
}

/**
 * True only for "missing_support" with an existing path under root motion takeover.
 */
internal fun shouldPreservePredictIkTakeoverPath(
    rebuildReason: String?,
    rootMotionTakeoverActive: Boolean,
    hasRuntimePath: Boolean
): Boolean {
    return rootMotionTakeoverActive &&
        hasRuntimePath &&
        rebuildReason == "missing_support"
}

/**
 * stair 预对齐激活时，或 generic stair effector 正在接管脚路径时，抑制 step 脚路径。
 */
internal fun shouldSuppressPredictIkStepFootPathForGenericStair(
    prealignActive: Boolean,
    prealignSide: String?,
    bodyPathActive: Boolean = false,
    bodyTakeoverActive: Boolean = false,
    bodyHoldActive: Boolean = false,
    bodyRecoveryStateActive: Boolean = false,
    stairPathActive: Boolean = false,
    stairTakeoverActive: Boolean = false,
    stairHoldActive: Boolean = false,
    stairDescentPending: Boolean = false,
    bodyPathHasPoints: Boolean = false,
    stairPathHasPoints: Boolean = false
): Boolean {
    // Compared ignoring case; a null side never matches.
    if (prealignActive && prealignSide.equals("stair", true)) return true
    // Otherwise the generic stair rule decides from the body and stair path states.
    return shouldSuppressGenericStairEffectorFootPaths(
        bodyPathActive = bodyPathActive,
        bodyTakeoverActive = bodyTakeoverActive,
        bodyHoldActive = bodyHoldActive,
        bodyRecoveryStateActive = bodyRecoveryStateActive,
        stairPathActive = stairPathActive,
        stairTakeoverActive = stairTakeoverActive,
        stairHoldActive = stairHoldActive,
        stairDescentPending = stairDescentPending,
        bodyPathHasPoints = bodyPathHasPoints,
        stairPathHasPoints = stairPathHasPoints
    )
}

/**
 * The first match wins: reuse mode, then the mesh recovery wait, then the interruption pause, then
 * the locomotion pause.
 */
internal fun resolvePredictIkStepPathPauseFreezeReason(
    updateMode: GraphUpdateMode,
    meshRecoveryWaitRepress: Boolean,
    interruptionPauseActive: Boolean,
    locomotionPauseActive: Boolean
): String? = when {
    updateMode == GraphUpdateMode.REUSE -> "reuse"
    meshRecoveryWaitRepress -> "mesh_recovery_wait_repress"
    interruptionPauseActive -> "interruption_pause"
    locomotionPauseActive -> "locomotion_pause"
    else -> null
}

/**
 * Order: no reason outside an effective swing, then an upstream block passed through, then swing
 * entry, then recovery of a committed step whose path is missing, then a changed assignment.
 * Long.MIN_VALUE marks that there is no assignment.
 */
internal fun resolvePredictIkPathRebuildReason(
    effectiveInSwing: Boolean,
    predictPathBlockedReason: String?,
    wasInSwing: Boolean,
    committedStepLockActive: Boolean,
    assignmentGeneration: Long,
    lastBuiltAssignmentGeneration: Long,
    hasRuntimePath: Boolean,
    hasSupport: Boolean,
    predictPathEnabled: Boolean
): String? {
    if (!effectiveInSwing) return null
    if (predictPathBlockedReason != null) return predictPathBlockedReason
    if (!wasInSwing) return "swing_entered"
    // Both later reasons need the planner enabled and no current path, so once the last tick was
    // swinging, an existing path is never rebuilt.
    if (committedStepLockActive && predictPathEnabled && !hasRuntimePath) {
        return "current_step_recover"
    }
    if (
        hasSupport &&
        predictPathEnabled &&
        !hasRuntimePath &&
        assignmentGeneration != Long.MIN_VALUE &&
        assignmentGeneration != lastBuiltAssignmentGeneration
    ) {
        return "assignment_changed"
    }
    return null
}

internal fun resolvePredictIkRemainingSwingSec(
    observedRemainingSwingSec: Float,
    takeoverRemainingSwingSec: Float?,
    previousRemainingSwingSec: Float,
    deltaTimeSec: Float,
    swingEpsilon: Float = 1.0e-3f
): Float {
    // Non-finite or negative observed values count as 0, and an observed time above the epsilon is
    // returned directly.
    val observedRemaining = observedRemainingSwingSec.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    if (observedRemaining > swingEpsilon) {
        return observedRemaining
    }

    val previousRemaining = previousRemainingSwingSec.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    val deltaSec = deltaTimeSec.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    // For example, an observed time of 0, a previous time of 0.2, a deltaTime of 0.05 and a
    // takeover time of 0.3 give 0.15. With the previous countdown exhausted, the takeover 0.3 is
    // used as is.
    val advancedPreviousRemaining = (previousRemaining - deltaSec).coerceAtLeast(0f)
    val takeoverRemaining = takeoverRemainingSwingSec?.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    val advancedTakeoverRemaining = when {
        takeoverRemaining <= swingEpsilon -> 0f
        advancedPreviousRemaining <= swingEpsilon -> takeoverRemaining
        else -> takeoverRemaining.coerceAtMost(advancedPreviousRemaining)
    }

    // Only a takeover time above the epsilon keeps the swing going; the previous countdown alone
    // never does, so without takeover the result is 0.
    if (advancedTakeoverRemaining > swingEpsilon) {
        return advancedTakeoverRemaining
    }
    return 0f
}
