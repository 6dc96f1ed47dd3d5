package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * PRE_POSE 调试钩子
 */
interface PrePoseObservableDebugHook : DebugHook
