package cn.tallenia.spark_core.animation.parallel_graph.registry

/**
 * 节点实例化异常。
 */
class NodeInstantiationException(message: String, cause: Throwable) : Exception(message, cause)
