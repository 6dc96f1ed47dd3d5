package cn.tallenia.spark_core.animation.parallel_graph.data

/**
 * 距离匹配输出数据
 * 包含所有距离匹配相关的输出信息
 * 
 * @property matchedTime 匹配后的时间
 * @property matchedPlayRate 匹配后播放速度
 * @property remainingDistance 剩余距离
 * @property valid 是否有效
 * @property reason 错误信息（无效时）
 */
data class DistanceMatchResultData(
    val matchedTime: Float = 0f,
    val matchedPlayRate: Float = 1f,
    val remainingDistance: Float = 0f,
    val valid: Boolean = false,
    val reason: String = ""
)
