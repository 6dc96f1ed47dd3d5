package cn.tallenia.spark_core.animation.parallel_graph.nodes

/**
 * 候选过滤节点（list_filter 语义）。
 */
class FilterCandidatesNode : ListFilterNode()
