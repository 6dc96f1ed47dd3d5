/*
 * Which side drives horizontal movement: program code or root motion.
 */
package cn.tallenia.spark_core.animation.anim.play.root

enum class LocomotionPlanarOwner {
    PROGRAM,
    ROOT_MOTION
}
