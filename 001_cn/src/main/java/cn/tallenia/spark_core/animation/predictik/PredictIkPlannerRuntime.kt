/*
 * Holds mutable planner state across frames: the active body plan with its adjacency graph,
 * per-effector footstep reservations, a support-segment profile, and counters for support ids and
 * assignment generations. configureBodyPlan swaps the plan and keeps reservations in step with its
 * effectors. clearProfile drops only the profile, while clear also resets counters, gait policy,
 * evaluator and reservations.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

/**
 * Planner runtime state for profile generation, reservations, and replan bookkeeping.
 */
class PredictIkPlannerRuntime {

    var bodyPlan: PredictIkBodyPlan = PredictIkBodyPlan.defaultBiped()
        private set
    private var adjacencyGraph: EffectorAdjacencyGraph = EffectorAdjacencyGraph.from(bodyPlan)
    var profileVersion: Long = 0L
    var lastProfileBuildTick: Long = Long.MIN_VALUE
    var nextSupportOrdinal: Long = 0L
    var nextAssignmentGeneration: Long = 0L
    var anchorGround: Vec3? = null
    var supportSegments: List<SupportSegment> = emptyList()
    var lastRebuildReason: String? = null
    var conflictResolutionReason: String? = null
    var activeGaitPolicyId: String = "biped"
    var stabilityEvaluator: PredictIkStabilityEvaluator = SupportPolygonStabilityEvaluator()

    val reservations = mutableMapOf<EffectorId, PlannedFootstep>()

    /**
     * Plans that are empty after de-duplication, or equal to the current one, are ignored, so
     * existing reservations survive an unchanged plan.
     */
    fun configureBodyPlan(nextBodyPlan: PredictIkBodyPlan) {
        val normalized = nextBodyPlan.withoutDuplicateEffectors()
        if (normalized.effectors.isEmpty()) {
            return
        }
        if (normalized == bodyPlan) {
            return
        }
        bodyPlan = normalized
        adjacencyGraph = EffectorAdjacencyGraph.from(normalized)
        val liveEffectorIds = normalized.effectorIds()
        // Reservations for effectors no longer in the plan are dropped, then reservationFor
        // creates default entries for any newly added effectors.
        reservations.keys.retainAll(liveEffectorIds)
        normalized.effectors.forEach { spec ->
            reservationFor(spec.effectorId)
        }
    }

    fun effectorSpec(effectorId: EffectorId): PredictIkEffectorSpec? {
        return bodyPlan.effectorSpec(effectorId)
    }

    fun adjacencyGraph(): EffectorAdjacencyGraph = adjacencyGraph

    fun reservationFor(effectorId: EffectorId): PlannedFootstep {
        return reservations.getOrPut(effectorId) {
            PlannedFootstep(effectorId = effectorId)
        }
    }

    fun allocateSupportId(): String {
        // Post-increment, so the first call yields "support_0", the next "support_1".
        return "support_${nextSupportOrdinal++}"
    }

    /**
     * Returns the current value then increments, giving 0, 1, 2 until clear resets it.
     */
    fun allocateAssignmentGeneration(): Long {
        return nextAssignmentGeneration++
    }

    fun clearProfile(reason: String? = null) {
        supportSegments = emptyList()
        anchorGround = null
        lastRebuildReason = reason
        conflictResolutionReason = null
    }

    /**
     * Resets everything except bodyPlan and adjacencyGraph, which keep their configured values;
     * reservations are emptied rather than recreated per effector.
     */
    fun clear(reason: String? = null) {
        clearProfile(reason)
        profileVersion = 0L
        lastProfileBuildTick = Long.MIN_VALUE
        nextSupportOrdinal = 0L
        nextAssignmentGeneration = 0L
        activeGaitPolicyId = "biped"
        stabilityEvaluator = SupportPolygonStabilityEvaluator()
        reservations.clear()
    }
}
