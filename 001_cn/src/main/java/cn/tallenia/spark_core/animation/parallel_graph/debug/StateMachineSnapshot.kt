package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 状态机快照
 */
data class StateMachineSnapshot(
    /** 当前主状态ID */
    val currentStateId: String?,
    
    /** 所有状态的权重 */
    val stateWeights: Map<String, Float>,
    
    /** 活跃的转换信息 */
    val activeTransitions: List<TransitionSnapshot>,
    
    /** 当前状态的已运行时长 */
    val stateElapsedTime: Float,
    
    /** 每个骨骼的过渡状态（骨骼名称 -> From/To ID） */
    val perBoneBlendData: Map<String, Map<String, Float>>? = null
)
