/*
 * Describes a joint limit as either a hinge about an axis with clockwise and anticlockwise degree
 * limits, or a ball-socket cone angle.
 */
package cn.tallenia.spark_core.animation.ik

import au.edu.federation.utils.Vec3f

sealed class JointConstraint {
    data class Hinge(
        val rotationAxis: Vec3f,
        val cwLimitDegs: Float,
        val acwLimitDegs: Float,
        val referenceAxis: Vec3f
    ) : JointConstraint()

    data class BallSocket(
        val constraintAngleDegs: Float
    ) : JointConstraint()
}
