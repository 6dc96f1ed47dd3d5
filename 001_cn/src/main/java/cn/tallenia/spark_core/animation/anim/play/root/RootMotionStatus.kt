/*
 * Mutable source flags; group cleanup removes any source whose markedForRemoval is true.
 */
package cn.tallenia.spark_core.animation.anim.play.root

data class RootMotionStatus(
    var finished: Boolean = false,
    var markedForRemoval: Boolean = false,
)
