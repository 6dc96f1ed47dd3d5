/*
 * Four fieldless constants; PoleSpec.fallback uses BIND_POSE_THEN_PREVIOUS unless another is
 * given.
 */
package cn.tallenia.spark_core.animation.ik.virtual

/**
 * 极向量 fallback 策略：当极向量退化或无法求解时使用。
 */
enum class PoleFallback {
    BIND_POSE_THEN_PREVIOUS,
    PREVIOUS_THEN_BIND_POSE,
    ROOT_LOCAL_UP,
    ERROR
}
