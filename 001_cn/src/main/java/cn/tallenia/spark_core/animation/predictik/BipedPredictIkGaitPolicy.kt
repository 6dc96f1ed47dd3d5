/*
 * Biped gait: effectors run lead first, then by priority and id, with no phase grouping.
 */
package cn.tallenia.spark_core.animation.predictik

object BipedPredictIkGaitPolicy : BasePredictIkGaitPolicy("biped") {

    override fun orderEffectors(
        effectors: Collection<PredictIkEffectorRuntime>,
        preferredLeadEffectorId: EffectorId?
    ): List<PredictIkEffectorRuntime> = priorityOrder(effectors, preferredLeadEffectorId)

}
