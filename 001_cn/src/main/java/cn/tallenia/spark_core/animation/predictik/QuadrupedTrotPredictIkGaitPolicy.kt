/*
 * Gait policy named quadruped_trot that orders effectors with the base phaseOrder, passing the
 * preferred lead through, and allows a lift only while hasAdjacentLiftInProgress returns false.
 */
package cn.tallenia.spark_core.animation.predictik

object QuadrupedTrotPredictIkGaitPolicy : BasePredictIkGaitPolicy("quadruped_trot") {
    override fun orderEffectors(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: EffectorId?
    ): List<PredictIkEffectorRuntime> = phaseOrder(effectors, preferredLeadEffectorId)

    override fun canLift(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>
    ): Boolean = !hasAdjacentLiftInProgress(planner, runtime, effectors)
}
