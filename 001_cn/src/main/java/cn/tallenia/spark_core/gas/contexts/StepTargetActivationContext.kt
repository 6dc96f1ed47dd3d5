package cn.tallenia.spark_core.gas.contexts

import cn.tallenia.spark_core.gas.ActivationContext

/** The horizontal step target the step-target ability walks to. */
data class StepTargetActivationContext(
    val x: Double,
    val y: Double,
    val z: Double,
    val alignEnabled: Boolean,
) : ActivationContext()
