/*
 * Phases a foot effector's authority snapshot can report to IK planning.
 */
package cn.tallenia.spark_core.animation.predictik

enum class PredictIkAuthorityPhase {
    PLANTED,
    SWING,
    TAKEOVER,
}
