/*
 * Five fieldless constants; LandmarkSpec.endpoint holds one of them, or null by default.
 */
package cn.tallenia.spark_core.animation.ik.virtual

/**
 * cube 端点选择：支持“朝向对侧/离对侧最远”等由运行时决定的策略。
 */
enum class CubeEndpoint {
    AXIS_START,
    AXIS_END,
    AXIS_NEAR_OTHER,
    AXIS_FAR_FROM_OTHER,
    EXPLICIT_LOCAL
}
