/*
 * Gait keyed "hexapod_ripple": effectors are ordered by phase group, and a leg may lift only when
 * no adjacent leg and no leg in its phase group is lifting.
 */
package cn.tallenia.spark_core.animation.predictik

object HexapodRipplePredictIkGaitPolicy : BasePredictIkGaitPolicy("hexapod_ripple") {

    override fun orderEffectors(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: EffectorId?
    ): List<PredictIkEffectorRuntime> = phaseOrder(effectors, preferredLeadEffectorId)

    override fun canLift(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        effectors: Collection<PredictIkEffectorRuntime>
    ): Boolean {
        // Both checks must pass; a leg with a lifting neighbour stays down even when its phase
        // group is idle.
        return !hasAdjacentLiftInProgress(planner, runtime, effectors)
            && !hasSamePhaseLiftInProgress(runtime, effectors)
    }

}
