/*
 * Selects, on each update, a support segment and a ground target for one foot effector of a
 * predictive IK planner, and records that choice in shared memory. The node reads the planner
 * state and this effector's runtime from the update memory store under keys built from the planner
 * key. It then resolves the anchor, foot position and forward direction, and builds an authority
 * snapshot that classifies the foot as PLANTED, SWING or TAKEOVER. While a swing continues, the
 * top-level helpers below lock the support, target and preferred distance to a snapshot taken at
 * launch, so the planner's per-frame choice cannot move a step already under way. Finally the node
 * preserves, assigns or clears the planner reservation, stages the planner and runtime back, logs
 * a diagnostics line and returns the selection as a map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.PredictIkReleaseDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.predictik.EffectorId
import cn.tallenia.spark_core.animation.predictik.LegSide
import cn.tallenia.spark_core.animation.predictik.PredictIkAuthorityPhase
import cn.tallenia.spark_core.animation.predictik.PredictIkAuthoritySnapshot
import cn.tallenia.spark_core.animation.predictik.shouldSelectPredictIkForwardSupport
import cn.tallenia.spark_core.animation.predictik.shouldSuppressPredictIkPathAuthorityAfterLanding
import cn.tallenia.spark_core.animation.predictik.PredictIkEffectorRuntime
import cn.tallenia.spark_core.animation.predictik.PredictIkPlanner
import cn.tallenia.spark_core.animation.predictik.PredictIkPlannerFrameInput
import cn.tallenia.spark_core.animation.predictik.PredictIkPlannerRuntime
import cn.tallenia.spark_core.animation.predictik.PredictIkSupportSelection
import cn.tallenia.spark_core.animation.predictik.SupportSegment
import cn.tallenia.spark_core.animation.predictik.assignPlannerSupport
import cn.tallenia.spark_core.animation.predictik.clearPlannerReservation
import cn.tallenia.spark_core.animation.predictik.resolvePredictIkAuthoritySnapshot
import cn.tallenia.spark_core.animation.predictik.resolvePredictIkSupportTargetS
import cn.tallenia.spark_core.animation.predictik.shouldSelectPredictIkForwardSupport
import cn.tallenia.spark_core.animation.predictik.shouldSuppressPredictIkPathAuthorityAfterLanding
import cn.tallenia.spark_core.animation.predictik.projectForwardDistance
import net.minecraft.world.phys.Vec3

/**
 * Has no fields beyond its capability set. All state persists through the update memory store, so
 * each update rebuilds the planner and runtime objects from there.
 */
class PredictIkSupportSelectNode : NodeInstance() {

    /**
     * Marks the node as stateful in updates. This matches onUpdateEvaluate, which reads and stages
     * memory-store state.
     */
    override val capabilities: Set<cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability> = setOf(cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability.UPDATE_STATEFUL)

    /**
     * The plain evaluation path yields an empty map, because all the work needs the UpdateContext
     * with its delta time and memory store.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // The profile map is the last fallback for the planner key, support anchor and forward
        // direction. resolveTargetGround also reads anchor_ground from it.
        val plannerProfile = UpdateNodeSupport.asMap(getInputOrNull("planner_profile"))
        val plannerKey = resolvePlannerKey(context, plannerProfile)
        // The gait_policy parameter overrides the stored policy id, and the stored id is the
        // default when the parameter is absent. The planner is mutated in place and is only staged
        // back by writePlanner near the end.
        val planner = readPlanner(updateContext, plannerKey).apply {
            activeGaitPolicyId = getStringParameter("gait_policy", activeGaitPolicyId, context)
        }
        // Falls back to the node's own id when neither the input nor the parameter gives a
        // non-blank value.
        val effectorId = EffectorId(resolveEffectorId(context))
        // A missing runtime is created from the planner's effector spec, with node parameters
        // layered on top (see resolveEffectorSpec).
        val runtime = readRuntime(context, updateContext, plannerKey, planner, effectorId)
        // Without any anchor the node returns an empty map before anything is staged or logged.
        // That frame then writes neither planner nor runtime back.
        val rawSupportGroundAnchor = resolveSupportGroundAnchor(context, plannerProfile) ?: return NodeOutput.fromAny(emptyMap<String, Any>())
        // May return the anchor latched in the runtime from an earlier frame instead of this
        // frame's raw value (see resolvePredictIkSupportGroundAnchor).
        val supportGroundAnchor = resolvePredictIkSupportGroundAnchor(runtime, rawSupportGroundAnchor)
        // The foot position prefers the explicit input, then start_ground, then the resolved
        // anchor, so it is never null past this point.
        val currentFootWorld = resolveVec3(context, "current_foot_world")
            ?: resolveVec3(context, "start_ground")
            ?: supportGroundAnchor
        // The forward direction comes from the input or parameter first, then from the profile.
        // With none of them, the node returns an empty output like the missing-anchor case.
        val forwardDirWorld = resolveVec3(context, "forward_dir_world") ?: UpdateNodeSupport.coerceVec3OrNull(plannerProfile["forward_dir_world"])
            ?: return NodeOutput.fromAny(emptyMap<String, Any>())

        val nextStepTimeSec = resolveNextStepTime(context)
        // Read from the runtime before this frame's authority is resolved, so it reflects the
        // swing state stored at the start of the frame. Any unlock time above 0.001 counts as
        // swinging.
        val wasInSwing = runtime.unlockNextStepTime > SWING_EPSILON
        // The landing contact test uses the planned target when there is one, otherwise the last
        // step's end ground.
        val provisionalLandingGround = runtime.plannedTargetGround ?: runtime.lastEndGroundWorld
        // The snapshot combines per-side animation curves, the node's own next-step time, foot and
        // landing positions, the previous contact hold, and the takeover and foot-lock graph
        // parameters.
        val authority = resolveAuthoritySnapshot(
            context = context,
            effectorId = effectorId,
            runtime = runtime,
            fallbackNextStepTimeSec = nextStepTimeSec,
            currentFootWorld = currentFootWorld,
            landingGround = provisionalLandingGround,
            deltaTimeSec = updateContext.deltaTime,
        )
        // Stored so the next frame passes it back in as previousHoldRemainingSec.
        runtime.landingContactHoldSec = authority.landingContact.holdRemainingSec
        // When this is true, the selection becomes null with reason landing_contact_suppressed.
        // The target is null, the four launch-snapshot fields are wiped, and the reservation is
        // cleared further down.
        val landingPathSuppressed = shouldSuppressPredictIkPathAuthorityAfterLanding(authority)
        // A finite explicit distance wins; otherwise the animated step distance is used, which may
        // be null.
        val livePreferredDistance = resolvePreferredDistance(context, effectorId, nextStepTimeSec)
        // Must run before the distance and selection are resolved. A snapshot whose target was
        // passed or whose path finished is cleared here, so it cannot lock this frame's choice.
        invalidatePredictIkConsumedSwingLaunchSnapshot(
            runtime = runtime,
            authorityPhase = authority.phase,
            wasInSwing = wasInSwing,
            currentFootWorld = currentFootWorld,
            forwardDirWorld = forwardDirWorld,
        )
        // During a continuing swing, this swaps in the distance recorded at launch, so planner
        // input stays stable across the step.
        val preferredDistance = resolvePredictIkSwingStablePreferredDistance(
            runtime = runtime,
            authorityPhase = authority.phase,
            wasInSwing = wasInSwing,
            preferredDistance = livePreferredDistance
        )
        // The planner is only stepped when the authority allows forward support; otherwise there
        // is no frame result and the authority reason becomes the conflict reason.
        val rawPlannerFrameResult = if (shouldSelectPredictIkForwardSupport(authority)) {
            // The keepAlive flag is raised only in TAKEOVER.
            val effectiveRootMotionTakeoverActive =
                authority.phase == cn.tallenia.spark_core.animation.predictik.PredictIkAuthorityPhase.TAKEOVER
            // wantsSwing is true in both SWING and TAKEOVER. The mode maps PLANTED to HOLD, SWING
            // to LOCOMOTION and TAKEOVER to TAKEOVER. The other runtimes are those of every other
            // effector holding a reservation in this planner.
            PredictIkPlanner(planner).step(
                PredictIkPlannerFrameInput(
                    runtime = runtime,
                    startGround = supportGroundAnchor,
                    currentFootWorld = currentFootWorld,
                    forwardDirWorld = forwardDirWorld,
                    preferredForwardDistance = preferredDistance,
                    wantsSwing = authority.phase != cn.tallenia.spark_core.animation.predictik.PredictIkAuthorityPhase.PLANTED,
                    keepAlive = effectiveRootMotionTakeoverActive,
                    otherRuntimes = otherRuntimes(planner, updateContext, plannerKey, effectorId),
                    preferredLeadEffectorId = effectorId,
                    mode = when (authority.phase) {
                        cn.tallenia.spark_core.animation.predictik.PredictIkAuthorityPhase.PLANTED -> cn.tallenia.spark_core.animation.predictik.PredictIkPlannerMode.HOLD
                        cn.tallenia.spark_core.animation.predictik.PredictIkAuthorityPhase.SWING -> cn.tallenia.spark_core.animation.predictik.PredictIkPlannerMode.LOCOMOTION
                        cn.tallenia.spark_core.animation.predictik.PredictIkAuthorityPhase.TAKEOVER -> cn.tallenia.spark_core.animation.predictik.PredictIkPlannerMode.TAKEOVER
                    },
                ),
            )
        } else {
            null
        }
        // When the planner was not stepped, or returned no selection, this becomes an empty
        // selection that carries the authority's reason.
        val liveSelection = rawPlannerFrameResult?.selection
            ?: cn.tallenia.spark_core.animation.predictik.PredictIkSupportSelection(
                selectedSupport = null,
                conflictResolutionReason = authority.reason,
            )
        // Built on every frame, but used only when the landing path is suppressed.
        val suppressedSelection = cn.tallenia.spark_core.animation.predictik.PredictIkSupportSelection(
            selectedSupport = null,
            conflictResolutionReason = "landing_contact_suppressed",
        )
        val selection = if (landingPathSuppressed) {
            suppressedSelection
        } else {
            // During a continuing swing, the live choice may be replaced by the support recorded
            // at launch, as long as the planner still lists it.
            resolvePredictIkSwingLockedSupportSelection(
                planner = planner,
                runtime = runtime,
                authorityPhase = authority.phase,
                wasInSwing = wasInSwing,
                liveSelection = liveSelection,
            )
        }
        // The target comes from the first of these that applies. First, the launch target, when
        // the selected support is the launch support. Next, the planner's own frame target, but
        // only when the frame chose that same support; a support swapped in by the lock discards
        // the planner target. Last, a fresh target projected along this frame's forward direction.
        val provisionalTargetGround = if (landingPathSuppressed) {
            null
        } else {
            resolvePredictIkSwingLockedTargetGround(
            runtime = runtime,
            authorityPhase = authority.phase,
            wasInSwing = wasInSwing,
            selectedSupport = selection.selectedSupport,
        ) ?: selection.selectedSupport?.let { selected ->
            val frameResult = rawPlannerFrameResult?.takeIf { it.support == selected }
            frameResult?.targetGround ?: resolveTargetGround(
                planner = planner,
                plannerProfile = plannerProfile + ("forward_dir_world" to forwardDirWorld),
                startGround = supportGroundAnchor,
                support = selected,
                preferredDistance = preferredDistance,
            )
        }
        }
        // Clears only the four launch fields. Path and step progress are left as they are.
        if (landingPathSuppressed) {
            runtime.pathLaunchWorld = null
            runtime.swingLaunchTargetGroundWorld = null
            runtime.swingLaunchSupportId = null
            runtime.swingLaunchPreferredForwardDistance = null
        } else {
            // Records a new launch snapshot on the first swinging frame, or clears it when planted
            // (see syncPredictIkSwingLaunchSnapshot).
            syncPredictIkSwingLaunchSnapshot(
                runtime = runtime,
                authorityPhase = authority.phase,
                wasInSwing = wasInSwing,
                support = selection.selectedSupport,
                targetGround = provisionalTargetGround,
                preferredDistance = preferredDistance,
            )
        }
        // Evaluated after the sync, so a snapshot written on this frame already counts toward the
        // lock.
        val committedStepLockActive =
            !landingPathSuppressed &&
                shouldPreservePredictIkCommittedStepAssignment(
                    runtime = runtime,
                    authorityPhase = authority.phase,
                    wasInSwing = wasInSwing,
                )
        // A committed swing keeps its reservation even when this frame's selection differs.
        // Otherwise a support with a target is assigned, and anything else clears the reservation.
        if (committedStepLockActive) {
            preservePredictIkCommittedPlannerReservation(
                planner = planner,
                runtime = runtime,
                preferredDistance = preferredDistance,
            )
        } else if (selection.selectedSupport != null && provisionalTargetGround != null) {
            assignPlannerSupport(
                planner = planner,
                runtime = runtime,
                support = selection.selectedSupport,
                targetGroundWorld = provisionalTargetGround,
                preferredForwardDistance = preferredDistance,
            )
        } else {
            clearPlannerReservation(planner = planner, runtime = runtime)
        }
        // Both are staged under the plannerKey used to read them, so the next frame and the
        // otherRuntimes lookups of sibling effectors find them under the same keys.
        writePlanner(updateContext, plannerKey, planner)
        writeRuntime(updateContext, plannerKey, runtime)
        // The diagnostics line reports the authority inputs, the contact state, the selection
        // counts and the resulting reservation. launchStart re-reads start_ground and falls back
        // to the current foot.
        PredictIkReleaseDiagnostics.record(
            entity = currentLivingEntity(context),
            stage = "support_select",
            details = buildString {
                append("physics=").append(updateContext.physicsTick)
                append(" plannerKey=").append(plannerKey)
                append(" effector=").append(effectorId.value)
                append(" nextStep=").append(PredictIkReleaseDiagnostics.formatFloat(nextStepTimeSec))
                append(" authorityPhase=").append(authority.phase.name.lowercase())
                append(" phaseRawInSwing=").append(authority.phaseRawInSwing)
                append(" supportGate=").append(authority.reason)
                append(" rawSwingSource=").append(authority.rawSwingDecision.source)
                append(" resolvedSwingSide=").append(authority.rawSwingDecision.swingSide ?: "null")
                append(" leftFootPlanted=").append(PredictIkReleaseDiagnostics.formatFloat(authority.rawSwingDecision.leftFootPlanted))
                append(" rightFootPlanted=").append(PredictIkReleaseDiagnostics.formatFloat(authority.rawSwingDecision.rightFootPlanted))
                append(" leftNextStep=").append(PredictIkReleaseDiagnostics.formatFloat(authority.rawSwingDecision.leftNextStepTimeSec))
                append(" rightNextStep=").append(PredictIkReleaseDiagnostics.formatFloat(authority.rawSwingDecision.rightNextStepTimeSec))
                append(" contactForceGrounded=").append(authority.landingContact.forceGrounded)
                append(" contactFresh=").append(authority.landingContact.freshContact)
                append(" contactHold=").append(PredictIkReleaseDiagnostics.formatFloat(authority.landingContact.holdRemainingSec))
                append(" contactGap=").append(PredictIkReleaseDiagnostics.formatFloat(authority.landingContact.verticalGap?.toFloat()))
                append(" contactPlanarGap=").append(PredictIkReleaseDiagnostics.formatFloat(authority.landingContact.planarGap?.toFloat()))
                append(" contactGround=").append(PredictIkReleaseDiagnostics.formatVec3(authority.landingContact.referenceGround))
                append(" landingPathSuppressed=").append(landingPathSuppressed)
                append(" preferredDistance=").append(PredictIkReleaseDiagnostics.formatFloat(preferredDistance))
                append(" support=").append(selection.selectedSupport?.supportId ?: "null")
                append(" committedStepLock=").append(committedStepLockActive)
                append(" committedSupport=").append(runtime.swingLaunchSupportId ?: "null")
                append(" assignedSupport=").append(runtime.assignedSupportId ?: "null")
                append(" assignmentGeneration=").append(runtime.assignmentGeneration)
                append(" blocked=").append(selection.blockedSupportIds.size)
                append(" forwardCandidates=").append(selection.forwardCandidates.size)
                append(" unblockedCandidates=").append(selection.unblockedForwardCandidates.size)
                append(" conflict=").append(selection.conflictResolutionReason ?: "null")
                append(" supportAnchor=").append(PredictIkReleaseDiagnostics.formatVec3(supportGroundAnchor))
                append(" launchStart=").append(PredictIkReleaseDiagnostics.formatVec3(resolveVec3(context, "start_ground") ?: currentFootWorld))
                append(" currentFoot=").append(PredictIkReleaseDiagnostics.formatVec3(currentFootWorld))
                append(" forwardDir=").append(PredictIkReleaseDiagnostics.formatVec3(forwardDirWorld))
                append(" target=").append(PredictIkReleaseDiagnostics.formatVec3(provisionalTargetGround))
            },
        )
        // The key order is kept by linkedMapOf. Supports are flattened through toSupportMap, and
        // blocked ids become a list.
        return NodeOutput.fromAny(
            linkedMapOf(
                "planner_key" to plannerKey,
                "effector_id" to effectorId.value,
                "selected_support" to selection.selectedSupport?.toSupportMap(),
                "target_ground" to provisionalTargetGround,
                "blocked_support_ids" to selection.blockedSupportIds.toList(),
                "forward_candidates" to selection.forwardCandidates.map { it.toSupportMap() },
                "unblocked_forward_candidates" to selection.unblockedForwardCandidates.map { it.toSupportMap() },
                "conflict_resolution_reason" to selection.conflictResolutionReason,
                "planner_profile_version" to planner.profileVersion,
                "assignment_generation" to runtime.assignmentGeneration,
                "assigned_support_id" to runtime.assignedSupportId,
                "preferred_forward_distance" to preferredDistance,
                "support_gate_reason" to authority.reason,
                "raw_swing_source" to authority.rawSwingDecision.source,
                "authority" to authority.toSelectionMap(),
            ),
        )
    }

    /**
     * Missing planted curves are passed as null, while missing next-step curves become 0. The left
     * and right next-step times are read through fixed effector ids "left" and "right", whatever
     * this node's own effector is.
     */
    private fun resolveAuthoritySnapshot(
        context: GraphContext,
        effectorId: EffectorId,
        runtime: PredictIkEffectorRuntime,
        fallbackNextStepTimeSec: Float,
        currentFootWorld: net.minecraft.world.phys.Vec3,
        landingGround: net.minecraft.world.phys.Vec3?,
        deltaTimeSec: Float,
    ): PredictIkAuthoritySnapshot {
        return resolvePredictIkAuthoritySnapshot(
            effectorId = effectorId,
            leftFootPlanted = context.curves["spark_foot_planted_left"]?.toFloat(),
            rightFootPlanted = context.curves["spark_foot_planted_right"]?.toFloat(),
            leftNextStepTimeSec = resolvePredictIkCurveNextStepTime(context, EffectorId("left"))?.toFloat() ?: 0f,
            rightNextStepTimeSec = resolvePredictIkCurveNextStepTime(context, EffectorId("right"))?.toFloat() ?: 0f,
            fallbackNextStepTimeSec = fallbackNextStepTimeSec,
            currentFootWorld = currentFootWorld,
            landingGround = landingGround,
            previousHoldRemainingSec = runtime.landingContactHoldSec,
            deltaTimeSec = deltaTimeSec,
            rootMotionTakeoverActive = resolveRootMotionTakeoverActive(context, effectorId),
            forcedFootLockActive = resolveForcedFootLockActive(context, effectorId),
        )
    }

    /**
     * The key comes from the input, then the parameter, then the profile, and defaults to
     * "predict_ik.default". The same key prefixes both memory keys below.
     */
    private fun resolvePlannerKey(context: GraphContext, plannerProfile: Map<String, Any?>): String =
        UpdateNodeSupport.coerceString(
            UpdateNodeSupport.readAny(getInputOrNull("planner_key")) ?: getParameter("planner_key", context) ?: plannerProfile["planner_key"],
            "predict_ik.default",
        )

    /**
     * coerceString already defaults to the node id, and ifBlank also covers a present but blank
     * value.
     */
    private fun resolveEffectorId(context: GraphContext): String =
        UpdateNodeSupport.coerceString(
            UpdateNodeSupport.readAny(getInputOrNull("effector_id")) ?: getParameter("effector_id", context),
            id,
        ).ifBlank { id }

    /**
     * An input value takes precedence over a parameter of the same name. The result is null when
     * neither coerces to a vector.
     */
    private fun resolveVec3(context: GraphContext, name: String): net.minecraft.world.phys.Vec3? =
        UpdateNodeSupport.coerceVec3OrNull(UpdateNodeSupport.readAny(getInputOrNull(name)) ?: getParameter(name, context))

    /**
     * The anchor comes from an explicit support_ground_anchor, then start_ground, then the
     * profile's support_ground_anchor.
     */
    private fun resolveSupportGroundAnchor(
        context: GraphContext,
        plannerProfile: Map<String, Any?>,
    ): net.minecraft.world.phys.Vec3? =
        resolveVec3(context, "support_ground_anchor")
            ?: resolveVec3(context, "start_ground")
            ?: UpdateNodeSupport.coerceVec3OrNull(plannerProfile["support_ground_anchor"])

    /**
     * A missing value coerces to NaN, and any non-finite value, NaN or infinite, is rejected. The
     * animated step distance is used in that case.
     */
    private fun resolvePreferredDistance(
        context: GraphContext,
        effectorId: EffectorId,
        nextStepTimeSec: Float,
    ): Double? =
        UpdateNodeSupport.coerceDouble(
            UpdateNodeSupport.readAny(getInputOrNull("preferred_distance")) ?: getParameter("preferred_distance", context),
            Double.NaN,
        )
            .takeIf { it.isFinite() }
            ?: resolvePredictIkAnimatedStepDistance(context, effectorId, nextStepTimeSec)

    /**
     * Delegates to the top-level function of the same name. The package qualification is needed
     * because an unqualified call inside the class would resolve to this member and recurse.
     */
    private fun resolvePredictIkSwingLockedSupportSelection(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        authorityPhase: PredictIkAuthorityPhase,
        wasInSwing: Boolean,
        liveSelection: PredictIkSupportSelection,
    ): PredictIkSupportSelection {
        return cn.tallenia.spark_core.animation.parallel_graph.nodes.resolvePredictIkSwingLockedSupportSelection(
            planner,
            runtime,
            authorityPhase,
            wasInSwing,
            liveSelection,
        )
    }

    /**
     * Delegates to the top-level function through the same package qualification, for the same
     * reason.
     */
    private fun resolvePredictIkSwingLockedTargetGround(
        runtime: PredictIkEffectorRuntime,
        authorityPhase: PredictIkAuthorityPhase,
        wasInSwing: Boolean,
        selectedSupport: SupportSegment?,
    ): net.minecraft.world.phys.Vec3? {
        return cn.tallenia.spark_core.animation.parallel_graph.nodes.resolvePredictIkSwingLockedTargetGround(
            runtime,
            authorityPhase,
            wasInSwing,
            selectedSupport,
        )
    }

    /**
     * Delegates to the top-level function through the same package qualification, for the same
     * reason.
     */
    private fun syncPredictIkSwingLaunchSnapshot(
        runtime: PredictIkEffectorRuntime,
        authorityPhase: PredictIkAuthorityPhase,
        wasInSwing: Boolean,
        support: SupportSegment?,
        targetGround: net.minecraft.world.phys.Vec3?,
        preferredDistance: Double?,
    ) {
        cn.tallenia.spark_core.animation.parallel_graph.nodes.syncPredictIkSwingLaunchSnapshot(
            runtime,
            authorityPhase,
            wasInSwing,
            support,
            targetGround,
            preferredDistance,
        )
    }

    /**
     * Missing or unparsable values become 0, and negative values are clamped to 0.
     */
    private fun resolveNextStepTime(context: GraphContext): Float =
        UpdateNodeSupport.coerceFloat(
            UpdateNodeSupport.readAny(getInputOrNull("next_step_time")) ?: getParameter("next_step_time", context),
            0f,
        ).coerceAtLeast(0f)

    /**
     * The parameter name uses the lowercased effector id, so effector "Left" reads
     * spark.predict_ik.left.root_motion_takeover_active. Absent values mean false.
     */
    private fun resolveRootMotionTakeoverActive(context: GraphContext, effectorId: EffectorId): Boolean {
        val side = effectorId.value.lowercase()
        return UpdateNodeSupport.coerceBoolean(
            context.getGraphParameter("spark.predict_ik.$side.root_motion_takeover_active"),
            false,
        )
    }

    /**
     * For example, effector "right" reads spark_force_foot_lock_right, with false when absent.
     */
    private fun resolveForcedFootLockActive(context: GraphContext, effectorId: EffectorId): Boolean {
        val side = effectorId.value.lowercase()
        return UpdateNodeSupport.coerceBoolean(
            context.getGraphParameter("spark_force_foot_lock_$side"),
            false,
        )
    }

    /**
     * A missing planner is created empty. A stored value of another type would fail the cast with
     * an exception.
     */
    private fun readPlanner(updateContext: UpdateContext, plannerKey: String): PredictIkPlannerRuntime {
        return updateContext.memoryStore.read(plannerMemoryKey(plannerKey)) as PredictIkPlannerRuntime?
            ?: PredictIkPlannerRuntime()
    }

    private fun writePlanner(updateContext: UpdateContext, plannerKey: String, planner: PredictIkPlannerRuntime) {
        updateContext.memoryStore.stage(plannerMemoryKey(plannerKey), planner)
    }

    private fun readRuntime(
        context: GraphContext,
        updateContext: UpdateContext,
        plannerKey: String,
        planner: PredictIkPlannerRuntime,
        effectorId: EffectorId,
    ): PredictIkEffectorRuntime {
        // The spec is resolved only when the runtime is first created. Later changes to the side,
        // lane_mask or priority parameters do not reach an existing runtime.
        return updateContext.memoryStore.read(runtimeMemoryKey(plannerKey, effectorId)) as PredictIkEffectorRuntime?
            ?: PredictIkEffectorRuntime(spec = resolveEffectorSpec(context, planner, effectorId))
    }

    private fun resolveEffectorSpec(
        context: GraphContext,
        planner: PredictIkPlannerRuntime,
        effectorId: EffectorId,
    ): cn.tallenia.spark_core.animation.predictik.PredictIkEffectorSpec {
        // Starts from the planner's spec for this effector, or a default spec. The node parameters
        // then override the side, lane mask and priority, and an unrecognised side keeps the base
        // side.
        val baseSpec = planner.effectorSpec(effectorId)
            ?: cn.tallenia.spark_core.animation.predictik.PredictIkEffectorSpec(effectorId = effectorId)
        return baseSpec.copy(
            side = resolveSide(getParameter("side", context)) ?: baseSpec.side,
            laneMask = UpdateNodeSupport.coerceInt(getParameter("lane_mask", context), baseSpec.laneMask),
            priority = UpdateNodeSupport.coerceInt(getParameter("priority", context), baseSpec.priority),
        )
    }

    private fun writeRuntime(updateContext: UpdateContext, plannerKey: String, runtime: PredictIkEffectorRuntime) {
        // Keyed by the runtime's own effector id rather than the id resolved this frame.
        updateContext.memoryStore.stage(runtimeMemoryKey(plannerKey, runtime.effectorId), runtime)
    }

    /**
     * Collects the runtime of every reserved effector except this one. Runtimes missing from
     * memory are built from the planner spec and are not staged.
     */
    private fun otherRuntimes(
        planner: PredictIkPlannerRuntime,
        updateContext: UpdateContext,
        plannerKey: String,
        currentEffectorId: EffectorId,
    ): List<PredictIkEffectorRuntime> =
        planner.reservations.keys
            .filterNot { it == currentEffectorId }
            .map { effectorId ->
                updateContext.memoryStore.read(runtimeMemoryKey(plannerKey, effectorId)) as PredictIkEffectorRuntime?
                    ?: PredictIkEffectorRuntime(
                        spec = planner.effectorSpec(effectorId)
                            ?: cn.tallenia.spark_core.animation.predictik.PredictIkEffectorSpec(effectorId = effectorId),
                    )
            }

    /**
     * The target lies on the line from the pivot anchor along the profile forward direction at
     * distance targetS, at the support's height. For example, an anchor at (0,64,0), a direction
     * of (1,0,0), targetS 1.5 and supportY 65 give (1.5,65,0). The pivot prefers the planner's
     * anchor and falls back to the profile anchor.
     */
    private fun resolveTargetGround(
        planner: PredictIkPlannerRuntime,
        plannerProfile: Map<String, Any?>,
        startGround: net.minecraft.world.phys.Vec3?,
        support: SupportSegment,
        preferredDistance: Double?,
    ): net.minecraft.world.phys.Vec3 {
        // The caller always puts forward_dir_world into the profile, so the direction here is this
        // frame's direction, not a stale profile value.
        val anchorGround = UpdateNodeSupport.coerceVec3(plannerProfile["anchor_ground"])
        val forwardDirWorld = UpdateNodeSupport.coerceVec3(plannerProfile["forward_dir_world"])
        val pivotGround = planner.anchorGround ?: anchorGround
        // Within this node startGround is always the resolved support anchor, so the pivot
        // fallback for startGround does not apply here.
        val targetS = resolvePredictIkSupportTargetS(
            anchorGround = pivotGround,
            startGround = startGround ?: pivotGround,
            forwardDirWorld = forwardDirWorld,
            support = support,
            preferredForwardDistance = preferredDistance,
        )
        // The direction's y component is ignored; height comes only from the support segment.
        return net.minecraft.world.phys.Vec3(
            pivotGround.x + forwardDirWorld.x * targetS,
            support.supportY,
            pivotGround.z + forwardDirWorld.z * targetS,
        )
    }

    /**
     * Matching ignores case, and anything other than left or right gives null.
     */
    private fun resolveSide(value: Any?): LegSide? =
        when (UpdateNodeSupport.coerceString(value).uppercase()) {
            "LEFT" -> LegSide.LEFT
            "RIGHT" -> LegSide.RIGHT
            else -> null
        }

    /**
     * For example, key "predict_ik.default" gives "predict_ik.planner.predict_ik.default".
     */
    private fun plannerMemoryKey(plannerKey: String): String = "predict_ik.planner.$plannerKey"

    /**
     * With key "predict_ik.default" and effector "left", this gives
     * "predict_ik.runtime.predict_ik.default.left".
     */
    private fun runtimeMemoryKey(plannerKey: String, effectorId: EffectorId): String =
        "predict_ik.runtime.$plannerKey.${effectorId.value}"

    /**
     * Flattens a segment into string-keyed fields for the node output, keeping insertion order.
     */
    private fun SupportSegment.toSupportMap(): Map<String, Any?> = linkedMapOf(
        "support_id" to supportId,
        "start_s" to startS,
        "end_s" to endS,
        "support_y" to supportY,
        "center_ground" to centerGround,
        "normal_world" to normalWorld,
        "clearance" to clearance,
        "lane_mask" to laneMask,
    )

    companion object {
        // Threshold for treating the runtime's unlock next-step time as an active swing.
        private const val SWING_EPSILON = 1.0e-3f

        // Every port is optional with type ANY; values are coerced by the resolve methods above.
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("planner_profile", DataType.ANY, false),
            PortDefinition("planner_key", DataType.ANY, false),
            PortDefinition("effector_id", DataType.ANY, false),
            PortDefinition("support_ground_anchor", DataType.ANY, false),
            PortDefinition("start_ground", DataType.ANY, false),
            PortDefinition("current_foot_world", DataType.ANY, false),
            PortDefinition("forward_dir_world", DataType.ANY, false),
            PortDefinition("preferred_distance", DataType.ANY, false),
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("selection", DataType.ANY, false),
        )
    }
}

/**
 * Latches the support anchor in the runtime so small changes do not move it. The 0.08 thresholds
 * are handed to shouldPreservePredictIkLatchedStartGround.
 */
internal fun resolvePredictIkSupportGroundAnchor(
    runtime: PredictIkEffectorRuntime,
    rawSupportGroundAnchor: Vec3,
    minVerticalDrop: Double = 0.08,
    maxPlanarShift: Double = 0.08
): Vec3 {
    val latched = runtime.supportGroundAnchorWorld
    return when {
        // The first frame with no latch stores the raw anchor and uses it.
        latched == null -> {
            runtime.supportGroundAnchorWorld = rawSupportGroundAnchor
            rawSupportGroundAnchor
        }
        shouldPreservePredictIkLatchedStartGround(
            latchedStartGround = latched,
            rawStartGround = rawSupportGroundAnchor,
            minVerticalDrop = minVerticalDrop,
            maxPlanarShift = maxPlanarShift
        ) -> latched
        else -> {
            // When the helper does not preserve the latch, the raw anchor replaces it and becomes
            // the new latch.
            runtime.supportGroundAnchorWorld = rawSupportGroundAnchor
            rawSupportGroundAnchor
        }
    }
}

/**
 * SWING 期间把 preferred distance 覆写为起步时记录的值；没有记录时沿用传入值。
 */
internal fun resolvePredictIkSwingStablePreferredDistance(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    preferredDistance: Double?
): Double? {
    // Outside a continuing swing, meaning planted or on the launch frame itself, the live distance
    // passes through.
    if (!shouldUsePredictIkSwingLaunchSnapshot(authorityPhase, wasInSwing)) return preferredDistance
    return runtime.swingLaunchPreferredForwardDistance ?: preferredDistance
}

/**
 * SWING 期间把支撑选择锁定到起步时的 support；planner 中找不到该 support 时保留原选择。
 */
internal fun resolvePredictIkSwingLockedSupportSelection(
    planner: PredictIkPlannerRuntime,
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    selection: PredictIkSupportSelection
): PredictIkSupportSelection {
    // The launch frame has wasInSwing false, so its live selection passes through here and is what
    // the sync later records.
    if (!shouldUsePredictIkSwingLaunchSnapshot(authorityPhase, wasInSwing)) return selection
    val lockedSupportId = runtime.swingLaunchSupportId ?: return selection
    // Already on the locked support, so the live selection is kept as it is, reason included.
    if (selection.selectedSupport?.supportId == lockedSupportId) return selection
    // Falls back to the live selection when the planner no longer lists the locked support id.
    val lockedSupport = planner.supportSegments.firstOrNull { it.supportId == lockedSupportId } ?: return selection
    // Only the support changes, while the live blocked and candidate lists stay. The lock reason
    // is used only when the live selection gave none.
    return selection.copy(
        selectedSupport = lockedSupport,
        conflictResolutionReason = selection.conflictResolutionReason ?: "swing_locked_support"
    )
}

internal fun resolvePredictIkSwingLockedTargetGround(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    selectedSupport: SupportSegment?
): Vec3? {
    // The stored launch target is reused only during a continuing swing, and only when the
    // selected support id equals the launch support id; otherwise the caller computes a target.
    if (!shouldUsePredictIkSwingLaunchSnapshot(authorityPhase, wasInSwing)) return null
    if (selectedSupport?.supportId != runtime.swingLaunchSupportId) return null
    return runtime.swingLaunchTargetGroundWorld
}

/**
 * SWING 中已有起步快照且步进尚未完成时，若当前分配已构建、已有路径或已有进度，
 * 则保留已提交的步进分配。
 */
internal fun shouldPreservePredictIkCommittedStepAssignment(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    progressEpsilon: Float = 0.001F,
    completionProgressEpsilon: Float = 0.999F
): Boolean {
    // Both launch fields must be present, and a step at or past 0.999 progress no longer counts as
    // committed.
    if (!shouldUsePredictIkSwingLaunchSnapshot(authorityPhase, wasInSwing)) return false
    if (runtime.swingLaunchSupportId == null || runtime.swingLaunchTargetGroundWorld == null) return false
    if (runtime.stepProgress >= completionProgressEpsilon) return false
    // Since && binds tighter than ||, any one of these suffices: a real generation equal to the
    // last built one, a non-empty path, or progress above 0.001. For example, generations 5 and 5
    // with an empty path and progress 0 still give true.
    return runtime.assignmentGeneration != Long.MIN_VALUE &&
        runtime.assignmentGeneration == runtime.lastBuiltAssignmentGeneration ||
        runtime.path.isNotEmpty() ||
        runtime.stepProgress > progressEpsilon
}

/**
 * 把已提交的 support、target 与 preferred distance 写回 runtime 和 planner reservation；
 * assignmentGeneration 尚未分配时由 planner 新分配一个。
 */
internal fun preservePredictIkCommittedPlannerReservation(
    planner: PredictIkPlannerRuntime,
    runtime: PredictIkEffectorRuntime,
    preferredDistance: Double?
) {
    // Falls back to the assigned support and the planned target, and makes no change when either
    // is missing.
    val committedSupportId = runtime.swingLaunchSupportId ?: runtime.assignedSupportId ?: return
    val committedTargetGround = runtime.swingLaunchTargetGroundWorld ?: runtime.plannedTargetGround ?: return
    // Long.MIN_VALUE marks a generation not yet assigned. In that case a new generation is
    // allocated from the planner and stored in the runtime.
    val assignmentGeneration = if (runtime.assignmentGeneration != Long.MIN_VALUE) {
        runtime.assignmentGeneration
    } else {
        planner.allocateAssignmentGeneration().also { runtime.assignmentGeneration = it }
    }
    // Prefers the launch distance, then the last requested distance, then this frame's value.
    val committedPreferredDistance = runtime.swingLaunchPreferredForwardDistance
        ?: runtime.lastRequestedForwardDistance
        ?: preferredDistance
    runtime.assignedSupportId = committedSupportId
    runtime.plannedTargetGround = committedTargetGround
    runtime.plannerProfileVersion = planner.profileVersion
    runtime.lastRequestedForwardDistance = committedPreferredDistance
    // The reservation is mutated in place, and the planner is staged later by the node.
    planner.reservationFor(runtime.effectorId).apply {
        supportId = committedSupportId
        targetGround = committedTargetGround
        profileVersion = planner.profileVersion
        this.assignmentGeneration = assignmentGeneration
        preferredForwardDistance = committedPreferredDistance
    }
}

internal fun syncPredictIkSwingLaunchSnapshot(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    support: SupportSegment?,
    targetGround: Vec3?,
    preferredDistance: Double?
) {
    // Planting always wipes the launch snapshot, so the next swing records a fresh one.
    if (authorityPhase == PredictIkAuthorityPhase.PLANTED) {
        runtime.pathLaunchWorld = null
        runtime.swingLaunchTargetGroundWorld = null
        runtime.swingLaunchSupportId = null
        runtime.swingLaunchPreferredForwardDistance = null
        return
    }
    // Without a support and target, any existing snapshot is left untouched.
    if (support == null || targetGround == null) return
    // A snapshot is written at launch (wasInSwing false), or mid-swing when none exists. An
    // existing snapshot is never overwritten while the swing continues.
    if (!wasInSwing || runtime.swingLaunchSupportId == null) {
        runtime.pathLaunchWorld = null
        runtime.swingLaunchTargetGroundWorld = targetGround
        runtime.swingLaunchSupportId = support.supportId
        runtime.swingLaunchPreferredForwardDistance = preferredDistance
    }
}

/**
 * 脚已越过起步目标或路径已走完时，清除起步快照和步进路径状态。
 */
internal fun invalidatePredictIkConsumedSwingLaunchSnapshot(
    runtime: PredictIkEffectorRuntime,
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean,
    currentFootWorld: Vec3,
    forwardDirWorld: Vec3,
    targetPassEpsilon: Double = 0.02,
    progressEpsilon: Float = 0.999F
) {
    // Only continuing swings that hold a launch target are checked.
    if (!shouldUsePredictIkSwingLaunchSnapshot(authorityPhase, wasInSwing)) return
    val launchTarget = runtime.swingLaunchTargetGroundWorld ?: return
    // The remaining forward distance from the foot to the target along the direction; null means
    // it does not count as passed.
    val remainingForward = projectForwardDistance(currentFootWorld, launchTarget, forwardDirWorld)
    // For example, a remaining distance of 0.015 is within 0.02, so the target counts as passed.
    val passedTarget = remainingForward != null && remainingForward <= targetPassEpsilon
    val consumedPath = runtime.stepProgress >= progressEpsilon
    // A path still being followed keeps the snapshot, even when the foot has already passed the
    // target.
    if (runtime.path.isNotEmpty() && !consumedPath) return
    // A snapshot that is neither passed nor consumed but is still committed returns early. Without
    // this check, control would reach the clearing block, which does nothing anyway in this case.
    if (!passedTarget && !consumedPath &&
        shouldPreservePredictIkCommittedStepAssignment(runtime, authorityPhase, wasInSwing)
    ) {
        return
    }
    // Clears the snapshot and resets the path and all progress trackers to zero, so the next
    // selection starts fresh.
    if (passedTarget || consumedPath) {
        runtime.pathLaunchWorld = null
        runtime.swingLaunchTargetGroundWorld = null
        runtime.swingLaunchSupportId = null
        runtime.swingLaunchPreferredForwardDistance = null
        runtime.path = emptyList()
        runtime.stepProgress = 0F
        runtime.lastProjectedProgress = 0F
        runtime.lastRemapProgress = 0F
    }
}

/**
 * Shared gate for every lock helper: true only when the authority is not PLANTED and the runtime
 * was already swinging at the start of the frame.
 */
internal fun shouldUsePredictIkSwingLaunchSnapshot(
    authorityPhase: PredictIkAuthorityPhase,
    wasInSwing: Boolean
): Boolean {
    return authorityPhase != PredictIkAuthorityPhase.PLANTED && wasInSwing
}
