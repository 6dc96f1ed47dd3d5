package cn.tallenia.spark_core.animation.ik.virtual

/**
 * Write-back 选项。
 * @property defaultPolicy 默认写回策略。
 * @property ikWeight IK 写回混合权重。
 * @property maxResidualError 最大残差误差阈值。
 */
data class VirtualIkWriteBackOptions(
    val defaultPolicy: WriteBackPolicy = WriteBackPolicy.ROTATION_ONLY,
    val ikWeight: Float = 1f,
    val maxResidualError: Float = 0.05f
)
