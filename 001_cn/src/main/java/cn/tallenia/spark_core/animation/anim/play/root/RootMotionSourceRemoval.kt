/*
 * Record of one removed source: its id, class simple name and the group's removal reason.
 */
package cn.tallenia.spark_core.animation.anim.play.root

data class RootMotionSourceRemoval(
    val id: Int,
    val type: String,
    val reason: RootMotionSourceRemovalReason,
)
