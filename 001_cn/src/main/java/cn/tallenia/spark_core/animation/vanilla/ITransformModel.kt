/*
 * Lets a model expose a flag, with a getter and setter, for whether it should be transformed.
 */
package cn.tallenia.spark_core.animation.vanilla

interface ITransformModel {
    fun shouldTransform(): Boolean
    fun setShouldTransform(transform: Boolean)
}
