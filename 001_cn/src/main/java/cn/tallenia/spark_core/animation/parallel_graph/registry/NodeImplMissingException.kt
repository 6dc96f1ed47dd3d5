package cn.tallenia.spark_core.animation.parallel_graph.registry

/**
 * 节点实现缺失异常。
 */
class NodeImplMissingException(val implId: String) : Exception("Node implementation not found: $implId")
