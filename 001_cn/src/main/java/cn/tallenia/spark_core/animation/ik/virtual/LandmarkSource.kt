/*
 * Five fieldless constants; each LandmarkSpec must set one as its required source.
 */
package cn.tallenia.spark_core.animation.ik.virtual

/**
 * 地标来源：用于把模型的结构映射为可计算的局部空间点。
 */
enum class LandmarkSource {
    BONE_PIVOT,
    LOCAL_POINT,
    CUBE_AXIS_ENDPOINT,
    CUBE_CENTER,
    LOCATOR_BONE
}
