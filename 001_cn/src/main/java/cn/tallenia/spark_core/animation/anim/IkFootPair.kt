/*
 * Holds the left and right foot hits of one group; either side may be null.
 */
package cn.tallenia.spark_core.animation.anim

data class IkFootPair(
    val leftFoot: FootHitInfo?,
    val rightFoot: FootHitInfo?
)
