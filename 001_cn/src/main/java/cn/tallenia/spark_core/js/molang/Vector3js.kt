package cn.tallenia.spark_core.js.molang

import cn.tallenia.spark_core.animation.anim.AnimInstance
import org.joml.Vector3f

/** A keyframe vector whose three components are Molang/JS values. */
data class Vector3js(
    val x: JSMolangValue,
    val y: JSMolangValue,
    val z: JSMolangValue,
) {
    /**
     * Each axis is read on its own. A plain number such as "1.5" becomes 1.5f without calling the
     * engine; an expression is evaluated against anim.
     */
    fun eval(anim: AnimInstance): Vector3f = Vector3f(x.num(anim), y.num(anim), z.num(anim))

    /** A plain number is read as it is (as `evalStatic` does); only an expression goes to the script engine. */
    private fun JSMolangValue.num(anim: AnimInstance) = value.trim().toFloatOrNull() ?: eval(anim).asDouble().toFloat()
}
