/*
 * Stair assignment result: a required front effector, an optional rear one, a generation number
 * and a reason.
 */
package cn.tallenia.spark_core.animation.predictik

data class PredictIkStairEffectorAssignment(
    val frontEffectorId: EffectorId,
    val rearEffectorId: EffectorId?,
    val assignmentGeneration: Long,
    val reason: String,
)
