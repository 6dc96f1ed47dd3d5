/*
 * Holds the shared ordering and blocking rules that concrete gait policies build on, reading
 * effector runtimes and the planner without keeping any state of their own. A planner can ask
 * which supports other effectors already hold so it can avoid them. Subclasses pick either the
 * plain priority sequence or the phase-grouped one for processing effectors. They can also veto a
 * lift while a graph neighbour or a same-phase peer is mid-step.
 */
package cn.tallenia.spark_core.animation.predictik

abstract class BasePredictIkGaitPolicy(
    final override val id: String
) : PredictIkGaitPolicy {

    override fun blockedSupportIds(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>
    ): Set<String> {
        // Each support id appears once, even if one effector has it both assigned and reserved, or
        // several effectors share it.
        return buildSet {
            effectors.forEach { other ->
                if (other.effectorId == runtime.effectorId) {
                    // The asking effector's own supports are never reported as blocked to itself.
                    return@forEach
                }
                other.assignedSupportId?.let { add(it) }
                // A pending planner reservation blocks a support just as a current assignment
                // does.
                planner.reservationFor(other.effectorId).supportId?.let { add(it) }
            }
        }
    }

    protected fun priorityOrder(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: EffectorId?
    ): List<PredictIkEffectorRuntime> {
        val ordered = effectors.toList()
        if (ordered.isEmpty()) {
            return emptyList()
        }
        // If the preferred id matches no effector, lead stays null and every entry gets key 1, so
        // the order falls to priority alone.
        val lead = preferredLeadEffectorId?.let { leadId ->
            ordered.firstOrNull { it.effectorId == leadId }
        }
        // The preferred lead effector goes first, then by priority and id
        return ordered.sortedWith(
            compareBy<PredictIkEffectorRuntime> {
                // E.g. lead B, A with priority 0 and B with priority 2: B still sorts first;
                // otherwise lower priority values come first and ids break ties.
                if (lead != null && it.effectorId == lead.effectorId) 0 else 1
            }.thenBy { it.spec.priority }.thenBy { it.effectorId.value }
        )
    }

    /**
     * Groups by phase group first (missing group sorts as an empty string, ahead of named ones);
     * the lead goes first inside its group, then by priority and id.
     */
    protected fun phaseOrder(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: EffectorId?
    ): List<PredictIkEffectorRuntime> {
        // The re-sort below repeats every key with the phase group in front, so the group becomes
        // the primary key.
        val base = priorityOrder(effectors, preferredLeadEffectorId)
        return base.sortedWith(
            compareBy<PredictIkEffectorRuntime> { it.spec.phaseGroup.orEmpty() }
                .thenBy { if (preferredLeadEffectorId != null && it.effectorId == preferredLeadEffectorId) 0 else 1 }
                .thenBy { it.spec.priority }
                .thenBy { it.effectorId.value }
        )
    }

    protected fun hasAdjacentLiftInProgress(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>
    ): Boolean {
        // An effector with no neighbours in the graph is never blocked by this check.
        val neighbors = planner.adjacencyGraph().neighbors(runtime.effectorId)
        if (neighbors.isEmpty()) {
            return false
        }
        // A neighbour counts as lifting while its unlockNextStepTime exceeds GAIT_SWING_EPSILON.
        return effectors.any {
            neighbors.contains(it.effectorId)
                && it.effectorId != runtime.effectorId
                && it.unlockNextStepTime > GAIT_SWING_EPSILON
        }
    }

    protected fun hasSamePhaseLiftInProgress(
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>
    ): Boolean {
        // Null or blank groups return false, so ungrouped effectors never block each other here.
        val phaseGroup = runtime.spec.phaseGroup?.takeIf { it.isNotBlank() } ?: return false
        return effectors.any {
            it.effectorId != runtime.effectorId
                && it.spec.phaseGroup == phaseGroup
                && it.unlockNextStepTime > GAIT_SWING_EPSILON
        }
    }

    companion object {
        /**
         * Keeps a near-zero unlockNextStepTime from counting as a lift in progress.
         */
        private const val GAIT_SWING_EPSILON = 0.001f
    }
}
