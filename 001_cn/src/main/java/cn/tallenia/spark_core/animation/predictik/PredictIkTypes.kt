/*
 * Builds the default foot spec for one biped leg, with effector id and IK target bone both set to
 * the lowercased side name.
 */
package cn.tallenia.spark_core.animation.predictik

fun defaultPredictIkLegSpec(legSide: LegSide): PredictIkEffectorSpec {
    val effectorId = EffectorId(legSide.name.lowercase())
    // Each leg names the opposite leg as its horizontal pair.
    val pairedLeg = when (legSide) {
        LegSide.LEFT -> EffectorId("right")
        LegSide.RIGHT -> EffectorId("left")
    }
    return PredictIkEffectorSpec(
        effectorId = effectorId,
        side = legSide,
        role = PredictIkEffectorRole.FOOT,
        priority = Int.MAX_VALUE,
        phaseGroup = if (legSide == LegSide.RIGHT) "0" else "1",
        pairGroup = "biped",
        ikTargetBone = effectorId.value,
        horizontalPairId = pairedLeg
    )
}
