/*
 * Pairs a warning code with a message, both non-null strings.
 */
package cn.tallenia.spark_core.animation.ik.virtual

data class VirtualIkWarning(
    val code: String,
    val message: String
)
