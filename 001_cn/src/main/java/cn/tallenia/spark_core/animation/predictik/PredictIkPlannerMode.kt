/*
 * Lists the operating modes the IK planner can run in.
 */
package cn.tallenia.spark_core.animation.predictik

enum class PredictIkPlannerMode {
    LOCOMOTION,
    TAKEOVER,
    HOLD,
    RECOVERY,
    DISABLED
}
