/*
 * Why RootMotionSourceGroup removed a source; stored in each removal record.
 */
package cn.tallenia.spark_core.animation.anim.play.root

enum class RootMotionSourceRemovalReason {
    FINISHED,
    MARKED_FOR_REMOVAL,
    EXPLICIT,
    CLEARED,
}
