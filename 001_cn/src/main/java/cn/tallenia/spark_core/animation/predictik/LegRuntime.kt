/*
 * Effector runtime tagged with a leg side; spec defaults from that side.
 */
package cn.tallenia.spark_core.animation.predictik

class LegRuntime(
    private val legSide: LegSide,
    spec: PredictIkEffectorSpec = defaultPredictIkLegSpec(legSide)
) : PredictIkEffectorRuntime(spec) {

    val side: LegSide
        get() = legSide
}
