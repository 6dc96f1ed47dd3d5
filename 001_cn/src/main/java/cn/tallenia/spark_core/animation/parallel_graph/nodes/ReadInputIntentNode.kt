package cn.tallenia.spark_core.animation.parallel_graph.nodes

/**
 * 读取解析后的输入意图。
 */
class ReadInputIntentNode : MoveIntentResolverNode()
