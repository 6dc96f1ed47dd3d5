package cn.tallenia.spark_core.animation.ik

/**
 * IK 求解流程调试收集器接口。
 *
 * 用于采集 IK 求解流程的完整信息（求解前/求解后位置）。
 */
interface IkSolveDebugSink {
    /**
     * Receives one sample per solve; each field records a stage of that solve.
     */
    fun record(sample: IkSolveDebugSample)
}
