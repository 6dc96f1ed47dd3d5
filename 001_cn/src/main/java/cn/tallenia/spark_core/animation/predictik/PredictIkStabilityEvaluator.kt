/*
 * A fun interface, so a lambda can supply the single check mapping grounded contacts and a center
 * of mass to an evaluation.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

fun interface PredictIkStabilityEvaluator {
    fun evaluate(
        groundedContacts: Collection<PredictIkSupportContact>,
        candidateLiftedEffectorId: EffectorId?,
        bodyCenterOfMassWorld: Vec3,
    ): PredictIkStabilityEvaluation
}
