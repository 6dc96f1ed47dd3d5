/*
 * Gait policy named quadruped_walk that orders effectors with the base phaseOrder, passing the
 * preferred lead through.
 */
package cn.tallenia.spark_core.animation.predictik

object QuadrupedWalkPredictIkGaitPolicy : BasePredictIkGaitPolicy("quadruped_walk") {
    override fun orderEffectors(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: EffectorId?
    ): List<PredictIkEffectorRuntime> = phaseOrder(effectors, preferredLeadEffectorId)

    /**
     * Unlike trot, a lift is also refused while a same-phase lift is in progress.
     */
    override fun canLift(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>
    ): Boolean = !hasAdjacentLiftInProgress(planner, runtime, effectors) &&
        !hasSamePhaseLiftInProgress(runtime, effectors)
}
