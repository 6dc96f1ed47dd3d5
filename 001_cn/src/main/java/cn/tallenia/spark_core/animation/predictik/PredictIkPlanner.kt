/*
 * Plans one animation frame of foot placement for a set of IK effectors: it decides whether each
 * may lift, picks the support segment it should step onto and computes a ground target on it. step
 * merges the frame's effector inputs, lets the active gait policy order them, then walks that
 * order so that earlier effectors claim supports first through a per-frame reserved set. Each
 * effector passes gait and stability gating, live support selection, gait reservation and frame
 * conflict filtering before its result is recorded. A primary effector's result is then lifted
 * into the frame-level result, which also carries the full per-effector map.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

class PredictIkPlanner(private val planner: PredictIkPlannerRuntime) {
    fun step(frameInput: PredictIkPlannerFrameInput): PredictIkPlannerFrameResult {
        if (frameInput.mode == PredictIkPlannerMode.DISABLED) return disabledResult(frameInput)
        // The gait policy is looked up on every step call, so a change to the planner's active
        // policy id applies from the next frame.
        val gaitPolicy = resolvePredictIkGaitPolicy(planner.activeGaitPolicyId)
        val effectorInputs = effectorInputs(frameInput)
        // The body plan is applied before ordering and selection so that both see this frame's
        // configuration.
        frameInput.bodyPlan?.let { planner.configureBodyPlan(it) }
        // Effectors are deduplicated by id so the gait policy and selection see each effector
        // once.
        val effectors = effectorInputs.values.map { it.runtime }.distinctBy { it.effectorId }
        val orderedEffectors = gaitPolicy.orderEffectors(effectors, frameInput.preferredLeadEffectorId)
        val orderedEffectorIds = orderedEffectors.map { it.effectorId }
        val resultsByEffector = linkedMapOf<EffectorId, PredictIkPlannerEffectorFrameResult>()
        // Holds support ids already granted earlier in this frame, so the gait order decides who
        // wins a shared support.
        val reservedSupportIds = linkedSetOf<String>()

        orderedEffectors.forEach { runtime ->
            val effectorInput = effectorInputs[runtime.effectorId] ?: return@forEach
            val stability = evaluateStability(frameInput, effectorInputs, effectorInput)
            // An effector counts as mid-swing while unlockNextStepTime exceeds SWING_EPSILON, for
            // example 0.05 against 0.001.
            val alreadySwinging = effectorInput.runtime.unlockNextStepTime > SWING_EPSILON
            // An effector that does not want to swing always passes the gait check.
            val gaitCanLift = !effectorInput.wantsSwing || gaitPolicy.canLift(planner, effectorInput.runtime, effectors)
            // Stability can block only a fresh lift: an effector that is already swinging, has no
            // stability result, or does not want to swing skips that check. The gait check still
            // applies while swinging.
            val canLift = gaitCanLift && (!effectorInput.wantsSwing || alreadySwinging || stability == null || stability.canLift)
            if (!canLift) {
                resultsByEffector[runtime.effectorId] = blockedResult(
                    effectorInput = effectorInput,
                    mode = frameInput.mode,
                    reason = when {
                        !gaitCanLift -> "gait_lift_blocked"
                        stability != null -> stability.reason ?: "stability_lift_blocked"
                        else -> "stability_lift_blocked"
                    },
                    stability = stability,
                )
                return@forEach
            }

            val liveSelection = evaluateSharedPredictIkSupportSelection(
                planner = planner,
                startGround = effectorInput.startGround,
                forwardDirWorld = frameInput.forwardDirWorld,
                runtime = effectorInput.runtime,
                otherRuntimes = effectors.filter { it.effectorId != effectorInput.runtime.effectorId },
                preferredForwardDistance = effectorInput.preferredForwardDistance,
                gaitPolicy = gaitPolicy,
                reservedSupportIds = reservedSupportIds,
            )

            // The gait policy gets a one-entry map. If it returns an entry for this effector, that
            // value replaces the live pick, even when it is null. Otherwise the live pick stands.
            val reservedAssignments = gaitPolicy.reserveTargets(
                planner = planner,
                assignments = listOfNotNull(liveSelection.selectedSupport?.let { effectorInput.runtime.effectorId to it }).toMap(),
            )
            val reservedCandidate = if (reservedAssignments.containsKey(effectorInput.runtime.effectorId)) {
                reservedAssignments[effectorInput.runtime.effectorId]
            } else {
                liveSelection.selectedSupport
            }

            val currentSupportId = effectorInput.runtime.assignedSupportId
            // A support matching either the effector's current assignment or its standing planner
            // reservation may be kept even if it is already in the frame's reserved set.
            val selectedSupportStillOwnedByCurrentGeneration =
                reservedCandidate?.supportId == currentSupportId ||
                    reservedCandidate?.supportId == planner.reservationFor(effectorInput.runtime.effectorId).supportId
            // Drop a support already taken by another effector earlier in this frame, unless this effector owns it.
            val selectedSupport = reservedCandidate?.takeUnless {
                reservedSupportIds.contains(it.supportId) && selectedSupportStillOwnedByCurrentGeneration.not()
            }
            // The live selection is reused unchanged when the final support equals it. Otherwise a
            // copy records the new support and, only when a candidate was dropped, the frame
            // conflict reason.
            val selection = if (selectedSupport == liveSelection.selectedSupport) {
                liveSelection
            } else {
                liveSelection.copy(
                    selectedSupport = selectedSupport,
                    conflictResolutionReason = if (selectedSupport == null && reservedCandidate != null) {
                        "frame_reserved_support_conflict"
                    } else {
                        liveSelection.conflictResolutionReason
                    },
                )
            }

            val targetGround = selectedSupport?.let { resolveTargetGround(frameInput, effectorInput, it) }
            // Only a support that survived the conflict filter is added to the frame's reserved
            // set, so later effectors in the order cannot take it.
            selectedSupport?.supportId?.let(reservedSupportIds::add)

            resultsByEffector[runtime.effectorId] = PredictIkPlannerEffectorFrameResult(
                effectorId = effectorInput.runtime.effectorId,
                support = selectedSupport,
                targetGround = targetGround,
                rebuildReason = resolveRebuildReason(frameInput, effectorInput, selectedSupport, targetGround),
                blockedSupportIds = selection.blockedSupportIds,
                selection = selection,
                canLift = true,
                stability = stability,
                assignmentGeneration = effectorInput.runtime.assignmentGeneration,
                pathVersion = effectorInput.runtime.pathVersion,
                mode = frameInput.mode,
            )
        }

        return frameResult(
            primaryEffectorId = primaryEffectorId(frameInput, orderedEffectorIds),
            orderedEffectorIds = orderedEffectorIds,
            resultsByEffector = resultsByEffector,
            mode = frameInput.mode,
        )
    }

    /**
     * Builds the per-effector inputs in three layers. The frame's own runtime comes first,
     * explicit effector entries overwrite by id, and otherRuntimes fill only ids still missing.
     * Insertion order puts the frame runtime first.
     */
    private fun effectorInputs(frameInput: PredictIkPlannerFrameInput): LinkedHashMap<EffectorId, PredictIkPlannerEffectorFrameInput> {
        val result = linkedMapOf<EffectorId, PredictIkPlannerEffectorFrameInput>()
        frameInput.runtime?.let { runtime ->
            val startGround = frameInput.startGround ?: runtime.lastLiveSupportPoint ?: runtime.step.startWorld ?: Vec3.ZERO
            result[runtime.effectorId] = PredictIkPlannerEffectorFrameInput(
                runtime = runtime,
                startGround = startGround,
                currentFootWorld = frameInput.currentFootWorld ?: startGround,
                liveSupportWorld = runtime.lastLiveSupportPoint,
                preferredForwardDistance = frameInput.preferredForwardDistance,
                wantsSwing = frameInput.wantsSwing,
                keepAlive = frameInput.keepAlive,
            )
        }
        frameInput.effectors.forEach { (effectorId, input) -> result[effectorId] = input }
        frameInput.otherRuntimes.forEach { runtime ->
            result.putIfAbsent(
                runtime.effectorId,
                PredictIkPlannerEffectorFrameInput(
                    runtime = runtime,
                    startGround = runtime.lastLiveSupportPoint ?: runtime.step.startWorld ?: Vec3.ZERO,
                    currentFootWorld = runtime.step.startWorld ?: runtime.lastLiveSupportPoint ?: Vec3.ZERO,
                    liveSupportWorld = runtime.lastLiveSupportPoint,
                    preferredForwardDistance = runtime.lastRequestedForwardDistance,
                ),
            )
        }
        return result
    }

    /**
     * With no anchor the target is the support's center. Otherwise it is the anchor moved along
     * the horizontal forward direction by targetS, with the height taken from the support. For
     * example, anchor (0, 64, 0), forward (1, 0, 0), targetS 0.5 and supportY 65 give (0.5, 65,
     * 0).
     */
    private fun resolveTargetGround(
        frameInput: PredictIkPlannerFrameInput,
        effectorInput: PredictIkPlannerEffectorFrameInput,
        support: SupportSegment,
    ): Vec3 {
        val anchorGround = planner.anchorGround ?: return support.centerGround
        val targetS = resolvePredictIkSupportTargetS(
            anchorGround = anchorGround,
            startGround = effectorInput.startGround,
            forwardDirWorld = frameInput.forwardDirWorld,
            support = support,
            preferredForwardDistance = effectorInput.preferredForwardDistance,
        )
        return Vec3(
            anchorGround.x + frameInput.forwardDirWorld.x * targetS,
            support.supportY,
            anchorGround.z + frameInput.forwardDirWorld.z * targetS,
        )
    }

    /**
     * Prefers the live support point over the start ground as the live start. Claims are checked
     * against the planner's standing reservations of other effectors, not the frame's reserved
     * set, and a missing support never counts as claimed.
     */
    private fun resolveRebuildReason(
        frameInput: PredictIkPlannerFrameInput,
        effectorInput: PredictIkPlannerEffectorFrameInput,
        support: SupportSegment?,
        targetGround: Vec3?,
    ): String? = resolveStairReplicaPathRebuildReason(
        runtime = effectorInput.runtime,
        liveStartGround = effectorInput.liveSupportWorld ?: effectorInput.startGround,
        currentFootWorld = effectorInput.currentFootWorld,
        forwardDirWorld = frameInput.forwardDirWorld,
        plannerProfileVersion = planner.profileVersion,
        support = support,
        targetGround = targetGround,
        preferredForwardDistance = effectorInput.preferredForwardDistance,
        supportClaimedByOther = support?.supportId in reservedSupportIdsFor(effectorInput.runtime.effectorId),
    )

    /**
     * Collects the support ids reserved by every effector except the given one, skipping
     * reservations that have no support id.
     */
    private fun reservedSupportIdsFor(effectorId: EffectorId): Set<String> =
        planner.reservations
            .filterKeys { it != effectorId }
            .values
            .mapNotNullTo(linkedSetOf(), PlannedFootstep::supportId)

    /**
     * A blocked result carries no support or target, and it reuses the block reason as both the
     * rebuild reason and the selection's conflict reason.
     */
    private fun blockedResult(
        effectorInput: PredictIkPlannerEffectorFrameInput,
        mode: PredictIkPlannerMode,
        reason: String = "gait_lift_blocked",
        stability: PredictIkStabilityEvaluation? = null,
    ): PredictIkPlannerEffectorFrameResult =
        PredictIkPlannerEffectorFrameResult(
            effectorId = effectorInput.runtime.effectorId,
            support = null,
            targetGround = null,
            rebuildReason = reason,
            selection = PredictIkSupportSelection(selectedSupport = null, conflictResolutionReason = reason),
            canLift = false,
            stability = stability,
            assignmentGeneration = effectorInput.runtime.assignmentGeneration,
            pathVersion = effectorInput.runtime.pathVersion,
            mode = mode,
        )

    /**
     * Returns null when there is neither a center of mass nor a root position, or when no effector
     * yields a contact point. The candidate stays in the grounded contacts, and the evaluator is
     * told which one would lift.
     */
    private fun evaluateStability(
        frameInput: PredictIkPlannerFrameInput,
        effectorInputs: Map<EffectorId, PredictIkPlannerEffectorFrameInput>,
        candidate: PredictIkPlannerEffectorFrameInput,
    ): PredictIkStabilityEvaluation? {
        val centerOfMass = frameInput.bodyCenterOfMassWorld ?: frameInput.rootWorld ?: return null
        // Each contact point falls back through the frame's reported contact, the live support,
        // the runtime's last live point, its ground anchor and the current foot position.
        val contacts = effectorInputs.values.mapNotNull { input ->
            val point = frameInput.supportContactsWorld[input.runtime.effectorId]
                ?: input.liveSupportWorld
                ?: input.runtime.lastLiveSupportPoint
                ?: input.runtime.supportGroundAnchorWorld
                ?: input.currentFootWorld
            point?.let { PredictIkSupportContact(input.runtime.effectorId, point) }
        }
        if (contacts.isEmpty()) return null
        return planner.stabilityEvaluator.evaluate(
            groundedContacts = contacts,
            candidateLiftedEffectorId = candidate.runtime.effectorId,
            bodyCenterOfMassWorld = centerOfMass,
        )
    }

    private fun frameResult(
        primaryEffectorId: EffectorId,
        orderedEffectorIds: List<EffectorId>,
        resultsByEffector: Map<EffectorId, PredictIkPlannerEffectorFrameResult>,
        mode: PredictIkPlannerMode,
    ): PredictIkPlannerFrameResult {
        // If the primary id has no result, the first result in map order is used instead. With an
        // empty map the frame reports canLift false and Long.MIN_VALUE versions.
        val primary = resultsByEffector[primaryEffectorId] ?: resultsByEffector.values.firstOrNull()
        return PredictIkPlannerFrameResult(
            effectorId = primary?.effectorId ?: primaryEffectorId,
            support = primary?.support,
            targetGround = primary?.targetGround,
            rebuildReason = primary?.rebuildReason,
            blockedSupportIds = primary?.blockedSupportIds ?: emptySet(),
            selection = primary?.selection,
            orderedEffectorIds = orderedEffectorIds,
            canLift = primary?.canLift ?: false,
            stability = primary?.stability,
            assignmentGeneration = primary?.assignmentGeneration ?: Long.MIN_VALUE,
            pathVersion = primary?.pathVersion ?: Long.MIN_VALUE,
            mode = mode,
            resultsByEffector = resultsByEffector,
        )
    }

    /**
     * The frame's own runtime always wins. The preferred lead counts only if it was actually
     * ordered, then the first ordered id, then the first explicit effector key, and finally an
     * EffectorId built from an empty string.
     */
    private fun primaryEffectorId(
        frameInput: PredictIkPlannerFrameInput,
        orderedEffectorIds: List<EffectorId>,
    ): EffectorId =
        frameInput.runtime?.effectorId
            ?: frameInput.preferredLeadEffectorId?.takeIf(orderedEffectorIds::contains)
            ?: orderedEffectorIds.firstOrNull()
            ?: frameInput.effectors.keys.firstOrNull()
            ?: EffectorId("")

    /**
     * Every merged effector gets a non-lifting "planner_disabled" result with no stability. The
     * order is the input map's insertion order, because the gait policy is not consulted.
     */
    private fun disabledResult(frameInput: PredictIkPlannerFrameInput): PredictIkPlannerFrameResult {
        val inputs = effectorInputs(frameInput).mapValues { (_, input) ->
            PredictIkPlannerEffectorFrameResult(
                effectorId = input.runtime.effectorId,
                support = null,
                targetGround = null,
                rebuildReason = "planner_disabled",
                selection = PredictIkSupportSelection(selectedSupport = null, conflictResolutionReason = "planner_disabled"),
                canLift = false,
                stability = null,
                assignmentGeneration = input.runtime.assignmentGeneration,
                pathVersion = input.runtime.pathVersion,
                mode = frameInput.mode,
            )
        }
        val orderedEffectorIds = inputs.keys.toList()
        return frameResult(
            primaryEffectorId = primaryEffectorId(frameInput, orderedEffectorIds),
            orderedEffectorIds = orderedEffectorIds,
            resultsByEffector = inputs,
            mode = frameInput.mode,
        )
    }

    private companion object {
        /**
         * Threshold on unlockNextStepTime above which an effector is treated as already swinging.
         */
        private const val SWING_EPSILON = 0.001f
    }
}
