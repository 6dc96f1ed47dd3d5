package cn.tallenia.spark_core.js.molang

import cn.tallenia.spark_core.animation.anim.AnimInstance
import org.joml.Vector3f

/** A keyframe vector whose three components are Molang/JS values. */
data class Vector3js(
    val x: JSMolangValue,
    val y: JSMolangValue,
    val z: JSMolangValue,
) {
    fun eval(anim: AnimInstance): Vector3f = Vector3f(
        x.eval(anim).asDouble().toFloat(),
        y.eval(anim).asDouble().toFloat(),
        z.eval(anim).asDouble().toFloat(),
    )
}
