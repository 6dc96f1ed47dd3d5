package cn.tallenia.spark_core.animation.parallel_graph.scheduler

/**
 * 动画调度异常
 */
class GraphSchedulingException(message: String) : Exception(message)
