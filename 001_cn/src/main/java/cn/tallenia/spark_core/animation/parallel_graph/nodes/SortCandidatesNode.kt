/*
 * Reuses ListSortNode's sorting unchanged under a separate node type.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

class SortCandidatesNode : ListSortNode()
