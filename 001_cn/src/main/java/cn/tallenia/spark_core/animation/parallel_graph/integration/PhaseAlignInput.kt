package cn.tallenia.spark_core.animation.parallel_graph.integration

/**
 * 核心输入参数
 *
 * @property currentPhase 当前相位
 * @property cycleDuration 循环周期时长
 * @property remainingDistance 剩余距离
 * @property currentSpeed 当前速度
 * @property kp 比例系数
 * @property playRateMin 播放速率下限
 * @property playRateMax 播放速率上限
 * @property deadzone 死区阈值
 * @property minSpeed 最小速度阈值
 */
data class PhaseAlignInput(
    val currentPhase: Double,
    val cycleDuration: Double,
    val remainingDistance: Double,
    val currentSpeed: Double,
    val kp: Double,
    val playRateMin: Float,
    val playRateMax: Float,
    val deadzone: Float,
    val minSpeed: Double
)
