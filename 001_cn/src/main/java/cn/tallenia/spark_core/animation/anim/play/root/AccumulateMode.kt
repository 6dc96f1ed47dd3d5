package cn.tallenia.spark_core.animation.anim.play.root

/**
 * 根运动累加模式
 */
enum class AccumulateMode {
    /** 覆盖当前状态 */
    OVERRIDE,
    /** 累加偏移到当前状态之上 */
    ADDITIVE
}
