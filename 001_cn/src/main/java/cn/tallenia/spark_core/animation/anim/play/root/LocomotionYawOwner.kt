/*
 * Yaw owner; only PROGRAM and CURVE allow turn-system yaw writes.
 */
package cn.tallenia.spark_core.animation.anim.play.root

enum class LocomotionYawOwner {
    PROGRAM,
    ROOT_MOTION,
    CURVE,
    HOLD
}
