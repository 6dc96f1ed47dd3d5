package cn.tallenia.spark_core.animation.rotation

/**
 * 枚举类型，定义角色如何自行调整朝向。
 */
enum class RotationMode {
    /** 将角色旋转到运动速度方向。 */
    VELOCITY_DIRECTION,

    /** 将角色旋转到摄像机/视线方向。 */
    VIEW_DIRECTION,

    /** 瞄准模式。 */
    AIMING
}
