package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 调试采集配置
 */
data class DebugCollectorConfig(
    /** 采样率 (每N帧采集一次) */
    val samplingRate: Int = 1,

    /** 是否采集节点输出 */
    val collectNodeOutputs: Boolean = false,

    /** 是否启用每骨骼调试 */
    val enablePerBoneDebug: Boolean = false,

    /** 是否启用异步事件分发 */
    val asyncEventDispatch: Boolean = true,

    val collectGasSnapshot: Boolean = true,

    val collectWarpTargets: Boolean = true,

    val collectTurnSystemData: Boolean = true,

    val collectSpaceTransform: Boolean = true,

    val collectCurves: Boolean = true
)
