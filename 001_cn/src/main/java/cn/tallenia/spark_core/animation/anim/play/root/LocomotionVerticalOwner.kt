/*
 * Which side drives vertical movement: program code or root motion.
 */
package cn.tallenia.spark_core.animation.anim.play.root

enum class LocomotionVerticalOwner {
    PROGRAM,
    ROOT_MOTION
}
