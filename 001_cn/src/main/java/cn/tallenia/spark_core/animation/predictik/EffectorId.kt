package cn.tallenia.spark_core.animation.predictik

/**
 * Names one IK effector (a foot or hand), e.g. "left" or "right".
 */
data class EffectorId(val value: String)
