/*
 * Gait strategy contract: implementations must order effectors and report blocked support ids,
 * while the lift check, target reservation and landing hook have defaults a policy may override.
 */
package cn.tallenia.spark_core.animation.predictik

interface PredictIkGaitPolicy {
    val id: String

    fun orderEffectors(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: EffectorId? = null
    ): List<PredictIkEffectorRuntime>

    /**
     * Default allows every lift.
     */
    fun canLift(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>
    ): Boolean = true

    fun blockedSupportIds(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>
    ): Set<String>

    /**
     * Default passes the assignments through unchanged.
     */
    fun reserveTargets(
        planner: PredictIkPlannerRuntime,
        assignments: Map<EffectorId, SupportSegment>
    ): Map<EffectorId, SupportSegment> = assignments

    /**
     * Default does nothing on landing.
     */
    fun onLanding(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>
    ) = Unit
}
