/*
 * Four fieldless constants, set in PoleSpec.mode, which is required and has no default.
 */
package cn.tallenia.spark_core.animation.ik.virtual

/**
 * 极向量来源：把“用哪个地标/方向/参考骨骼确定极向量”显式化。
 */
enum class PoleMode {
    FROM_POINT,
    FROM_MID,
    FROM_DIRECTION,
    FROM_CURRENT_ANIMATION
}
