/*
 * Three stability levels an evaluation reports: stable, marginal, unstable.
 */
package cn.tallenia.spark_core.animation.predictik

enum class PredictIkStabilityState {
    STABLE,
    MARGINAL,
    UNSTABLE,
}
