package cn.tallenia.spark_core.animation.anim.play.root

/**
 * 更新上下文数据类
 * @property previousPosition 上一帧时间位置
 * @property currentPosition 当前帧时间位置
 * @property weight 融合权重
 * @property playRate 播放速率
 * @property deltaSeconds 秒级 deltaTime
 */
data class RootMotionUpdateContext(
    val previousPosition: Float,
    val currentPosition: Float,
    val weight: Float,
    val playRate: Float,
    val deltaSeconds: Float,
)
