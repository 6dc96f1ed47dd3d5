/*
 * Optional IK settings: pole target bone, pole angle in degrees, and joint constraints keyed by
 * bone name.
 */
package cn.tallenia.spark_core.animation.ik

data class IKComponentType(
    val poleTargetBoneName: String? = null,        // 极向量目标骨骼名
    val poleAngleDegrees: Float? = null,           // 极角（degrees）
    val jointConstraints: Map<String, JointConstraint> = emptyMap(), // 关节约束（key=骨骼名）
)
